/*
 * Fetches one image over HTTP on a background thread and shows the decoded bitmap in an ImageView
 * on the main thread. doInBackground downloads and decodes the first URL passed to execute.
 * onPostExecute then sets the result through a weak reference, so a pending download does not keep
 * a dismissed view alive.
 */
package tv.galderel.vod.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an image and shows it in an ImageView. */
public class DownloadImageFromURL extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadImageFromURL.class.getSimpleName();
    private final WeakReference<ImageView> imageViewRef;

    public DownloadImageFromURL(ImageView imageView) {
        this.imageViewRef = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; a missing or empty one yields null, which onPostExecute
        // ignores.
        if (urls == null || urls.length == 0 || urls[0] == null || urls[0].isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // 15000 ms to connect, then 15000 ms for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which also leaves the view
                // unchanged.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Image download failed: " + urls[0], e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        // The view may have been collected by now, and a null bitmap from any failure keeps the
        // view's current image.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
