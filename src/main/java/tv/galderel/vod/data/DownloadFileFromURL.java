/*
 * Fetches one URL in the background with HttpURLConnection, reads the whole body into memory and
 * decodes it as UTF-8. doInBackground fills the text field and a DownloadResult. onPostExecute
 * then runs on the main thread, hands the text to DataStore only when success is set, and calls
 * the callback. The text field is the only state the two steps share, and it is written before the
 * result is returned.
 */
package tv.galderel.vod.data;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.galderel.vod.data.models.tenant.DownloadResult;

/**
 * Downloads a text file (tenants.json) in the background. On success the text is stored with
 * {@code DataStore.setCategoryTitle}, where TenantMgr reads it, and the callback gets a
 * successful DownloadResult; otherwise the result carries the error message.
 */
public class DownloadFileFromURL extends AsyncTask<String, Void, DownloadResult> {
    private static final String TAG = DownloadFileFromURL.class.getSimpleName();
    private final TenantMgr.OnTaskCompleted callback;
    private String text;

    public DownloadFileFromURL(TenantMgr.OnTaskCompleted callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        DownloadResult result = new DownloadResult();
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used. An empty array throws here and is caught below, so a
            // failed result is still returned.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            // Any status other than 200, e.g. 404, gives "Download failed (HTTP 404)" and leaves
            // text unset; the finally block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                result.success = false;
                result.message = "Download failed (HTTP " + code + ")";
                return result;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
            result.success = true;
        } catch (Exception e) {
            // Every exception, whether a 15-second timeout, a malformed URL or a read error, gets
            // the same offline message; the real cause goes only to the log.
            Log.e(TAG, "Download failed: " + (urls.length > 0 ? urls[0] : null), e);
            result.success = false;
            result.message = "The internet connection appears to be offline.";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result.success) {
            // Skipped on failure, so a failed download leaves DataStore untouched.
            DataStore.getInstance().setCategoryTitle(text);
        }
        // A null callback is allowed; the text is still stored.
        if (callback != null) {
            callback.onTaskCompleted(result);
        }
    }
}
