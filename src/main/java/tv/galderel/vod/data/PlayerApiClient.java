/*
 * Sends keepalive requests for a playing media path off the calling thread. A KeepVideoAlive task
 * is handed to FireAndForgetExecutor, whose shared pool of five threads runs it and returns no
 * result.
 */
package tv.galderel.vod.data;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import tv.galderel.vod.utilities.Helper;

public class PlayerApiClient {

    private static final String TAG = PlayerApiClient.class.getSimpleName();

    public static class KeepVideoAlive implements Runnable {

        private final String mediaPath;

        /**
         * Each run builds its own client and sends GET mediaPath + "/keepalive".
         */
        public KeepVideoAlive(String mediaPath) {
            this.mediaPath = mediaPath;
        }

        @Override
        public void run() {
            try {
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

                // When Helper.isEnabled() is false, each request and its response status are
                // logged at BASIC level; otherwise logging is off.
                if (!Helper.isEnabled()) {
                    interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                } else {
                    interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
                }

                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                httpClient.readTimeout(10000L, TimeUnit.MILLISECONDS);
                httpClient.connectTimeout(15000L, TimeUnit.MILLISECONDS);
                httpClient.addInterceptor(interceptor);
                // The response is closed at once because only the request matters. Any failure,
                // including a 15 s connect timeout or a 10 s read timeout, is logged and dropped.
                httpClient.build().newCall(new Request.Builder().url(mediaPath + "/keepalive").get().build()).execute().close();
            } catch (Exception e) {
                Log.e(TAG, "Error in http connection " + e.toString());
            }
        }

    }

    public static class FireAndForgetExecutor {

        private static Executor executor = Executors.newFixedThreadPool(5);

        public static void execute(Runnable command) {
            executor.execute(command);
        }
    }
}
