/*
 * Process-wide memory cache of album art, kept as an LruCache that maps each URL to a pair of [big
 * image, icon]. fetch answers from the cache when it can. Otherwise a single background thread
 * downloads the image, scales it to fit 800x480, derives an icon that fits 128x128, stores the
 * pair and posts the result or the error to the main looper. getCachedImage and getIconImage only
 * read the cache and never start a download, so callers that find null start one with fetch.
 */
package tv.galderel.vod.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.galderel.vod.mediaplayer.utils.LogHelper;

/**
 * Process-wide memory cache of album art: for each URL a big image (for the player background,
 * lock screen and Cast) and a small icon (for the notification). Images are downloaded off the
 * main thread; listeners are called on the main thread.
 */
public final class AlbumArtCache {
    private static final String TAG = LogHelper.makeLogTag(AlbumArtCache.class);

    private static final int MAX_ALBUM_ART_CACHE_SIZE = 12 * 1024 * 1024;  // 12 MB
    private static final int MAX_ART_WIDTH = 800;  // pixels
    private static final int MAX_ART_HEIGHT = 480;  // pixels
    private static final int MAX_ART_WIDTH_ICON = 128;  // pixels
    private static final int MAX_ART_HEIGHT_ICON = 128;  // pixels

    private static final int BIG_BITMAP_INDEX = 0;
    private static final int ICON_BITMAP_INDEX = 1;

    private static final AlbumArtCache instance = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> cache;
    /**
     * A single worker thread, so downloads run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AlbumArtCache getInstance() {
        return instance;
    }

    private AlbumArtCache() {
        // The budget in bytes is the smaller of 12 MB and a quarter of the heap limit. A 32 MB
        // heap gives 8 MB, and a 256 MB heap gives 64 MB, capped to 12 MB. The inner min keeps the
        // int cast in range.
        int maxSize = Math.min(MAX_ALBUM_ART_CACHE_SIZE,
                (int) (Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4)));
        cache = new LruCache<String, Bitmap[]>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                // The size counts both bitmaps. When the image is already small, scaleBitmap
                // returns the same object for both, and it is counted twice.
                return value[BIG_BITMAP_INDEX].getByteCount() + value[ICON_BITMAP_INDEX].getByteCount();
            }
        };
    }

    /**
     * The big image of this URL, or null when it is not cached.
     */
    public Bitmap getCachedImage(String artUrl) {
        Bitmap[] result = cache.get(artUrl);
        return result == null ? null : result[BIG_BITMAP_INDEX];
    }

    public Bitmap getIconImage(String artUrl) {
        Bitmap[] result = cache.get(artUrl);
        return result == null ? null : result[ICON_BITMAP_INDEX];
    }

    /**
     * Calls the listener with the images of this URL: at once when cached, else once downloaded.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        // On a hit the listener runs at once on the caller's thread, before fetch returns. A miss
        // reports later on the main thread.
        Bitmap[] cached = cache.get(artUrl);
        if (cached != null) {
            LogHelper.debug(TAG, "fetch(): image in cache: ", artUrl);
            listener.onFetched(artUrl, cached[BIG_BITMAP_INDEX], cached[ICON_BITMAP_INDEX]);
            return;
        }

        LogHelper.debug(TAG, "fetch(): starting download of ", artUrl);
        // Downloads in progress are not tracked, so two fetches of the same URL made before the
        // first one finishes both download it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap[] bitmaps = null;
                Exception error = null;
                try {
                    Bitmap bitmap = fetchAndRescaleBitmap(artUrl, MAX_ART_WIDTH, MAX_ART_HEIGHT);
                    if (bitmap != null) {
                        Bitmap icon = scaleBitmap(bitmap, MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);
                        bitmaps = new Bitmap[]{bitmap, icon};
                        // Stored from the worker thread; android.util.LruCache synchronizes its
                        // own access.
                        cache.put(artUrl, bitmaps);
                    }
                } catch (IOException | RuntimeException e) {
                    error = e;
                }

                final Bitmap[] result = bitmaps;
                // The error is the caught exception, or an IOException when the data could not be
                // decoded as a bitmap. It is null on success.
                final Exception failure = error != null ? error
                        : (bitmaps == null ? new IOException("Not an image: " + artUrl) : null);
                // Both outcomes are delivered on the main thread, so listeners may update views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onFetched(artUrl, result[BIG_BITMAP_INDEX], result[ICON_BITMAP_INDEX]);
                        } else {
                            listener.onError(artUrl, failure);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetchAndRescaleBitmap(String uri, int width, int height) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The stream is closed by try-with-resources, and the finally block disconnects even when
        // decoding throws.
        try (InputStream is = new BufferedInputStream(connection.getInputStream())) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return bitmap == null ? null : scaleBitmap(bitmap, width, height);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Shrinks the bitmap to fit into width x height, keeping its aspect ratio.
     */
    private static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        // The scale is the smaller of the two ratios, so the image fits both limits. For example,
        // 1600x1200 into 800x480 gives min(0.5, 0.4) = 0.4, so 640x480. The icon of that image
        // into 128x128 gives min(0.2, 0.267) = 0.2, so 128x96.
        double scaleFactor = Math.min(((double) maxWidth) / src.getWidth(),
                ((double) maxHeight) / src.getHeight());
        // Images that already fit are never enlarged; the same bitmap is returned.
        if (scaleFactor >= 1) {
            return src;
        }
        // Math.max keeps a very thin image at least 1 pixel wide or high; createScaledBitmap
        // rejects sizes of 0.
        return Bitmap.createScaledBitmap(src,
                Math.max(1, (int) (src.getWidth() * scaleFactor)),
                Math.max(1, (int) (src.getHeight() * scaleFactor)), false);
    }

    /**
     * Subclasses must handle onFetched. onError only logs unless overridden.
     */
    public static abstract class FetchListener {
        public abstract void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);

        public void onError(String artUrl, Exception e) {
            LogHelper.error(TAG, e, "AlbumArtFetchListener: error while downloading " + artUrl);
        }
    }
}
