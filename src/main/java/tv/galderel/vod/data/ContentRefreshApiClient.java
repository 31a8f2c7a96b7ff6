/*
 * Builds the Retrofit service for content-refresh calls and keeps it in static state. Either
 * setter stores a base URI and rebuilds the service. The rebuild joins a Gson converter, an RxJava
 * call adapter and an OkHttp client. The client logs requests and stamps each one with app key,
 * version, language and, when present, bearer and device tokens. apiInterface starts null, so a
 * setter must run before the service can be used.
 */
package tv.galderel.vod.data;

import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.utilities.Helper;

public class ContentRefreshApiClient {
    private static final String TAG = ContentRefreshApiClient.class.getSimpleName();

    private static DeodApiInterface apiInterface;
    private static String appKey = "YOUR_APP_KEY";
    public static String baseUri = "";
    private static String language = "en";

    /**
     * Failures such as a malformed or empty baseUri are caught and printed, and apiInterface keeps
     * whatever service it held before.
     */
    private static void rebuildApiInterface() {
        try {
            apiInterface = ContentRefreshApiClient.createRetrofit(baseUri).create(DeodApiInterface.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public static GsonConverterFactory createGsonConverterFactory() {
        return GsonConverterFactory.create();
    }

    @NonNull
    public static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30L, TimeUnit.SECONDS);

        // Request logging is switched off when Helper.isEnabled() is true
        HttpLoggingInterceptor httpLoggingInterceptor = new
                HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(!Helper.isEnabled() ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(httpLoggingInterceptor);
        // Header values are read on each request, so new AuthMgr tokens or a new language apply
        // without rebuilding the client.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder newRequest = chain.request().newBuilder();
                newRequest.addHeader("x-app-key", appKey);
                newRequest.addHeader("x-app-version", "1.0.6");
                newRequest.addHeader("Accept-Language", language);
                // The Authorization header is left off entirely while the access token is null,
                // rather than sent empty.
                if (AuthMgr.getToken().accessToken != null) {
                    newRequest.addHeader("Authorization", "Bearer " + AuthMgr.getToken().accessToken);
                }
                if (AuthMgr.getDeviceToken() != null) {
                    newRequest.addHeader("x-device-token", AuthMgr.getDeviceToken());
                }
                // The exception is printed and then rethrown, so callers still receive the
                // failure.
                try {
                    return chain.proceed(newRequest.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        });

        return builder.build();
    }

    @NonNull
    public static Retrofit createRetrofit(@NonNull String url) {

        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit throws here for a URL it cannot parse, and rebuildApiInterface catches that.
        builder.baseUrl(url);
        builder.client(createHttpClient());
        builder.addConverterFactory(createGsonConverterFactory());
        builder.addCallAdapterFactory(createRxJavaCallAdapterFactory());
        return builder.build();
    }

    @NonNull
    public static RxJavaCallAdapterFactory createRxJavaCallAdapterFactory() {
        return RxJavaCallAdapterFactory.create();
    }

    /**
     * baseUri is assigned before any check, so an invalid URL is stored even though the rebuild
     * then fails.
     */
    public static void setApiBaseUri(String url) {
        baseUri = url;
        if (URLUtil.isValidUrl(url)) {
            Uri uri = Uri.parse(url);
            String rootUri = uri.getScheme() + "://" + uri.getAuthority() + "/";
        }
        Log.d(TAG, "setApiBaseUri: " + baseUri);
        rebuildApiInterface();
    }

    public static void setTenantUri(String url) {
        // This logs the previous baseUri, because it runs before the assignment.
        Log.d(TAG, "setTenantUri: " + baseUri);
        baseUri = url;
        rebuildApiInterface();
    }
}
