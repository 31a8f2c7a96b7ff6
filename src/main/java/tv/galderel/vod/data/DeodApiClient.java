/*
 * Builds and holds one shared Retrofit service for the API, configured from static state: the base
 * URI, language and app key. The setters update that state and call initApiInterface, which
 * rebuilds the service through createRetrofit, createHttpClient and enableTls12, while
 * getApiInterface builds it lazily when none exists yet. Every request passes an interceptor that
 * adds app, language, auth and device headers and shows a translated dialog for 400 and 401
 * answers. handleError turns failures into a message for ErrorWarningDialogMgr, and
 * fetchCollectionAssets picks the endpoint for a collection by its slug.
 */
package tv.galderel.vod.data;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.MetaData;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;

public class DeodApiClient {

    private static final String logTag = DeodApiClient.class.getSimpleName();
    /**
     * Sent as the x-app-key header on every request by the interceptor in createHttpClient.
     */
    private static String appKey = "YOUR_APP_KEY";
    /**
     * Scheme and authority of apiBaseUri with a trailing slash, set only when the setters get a
     * valid URL; stays empty until then.
     */
    private static String baseHost = "";

    private static String language = "en";
    /**
     * Cached service, replaced each time initApiInterface succeeds; read through getApiInterface.
     */
    private static DeodApiInterface apiInterface;
    /**
     * Last message chosen by handleError, kept across calls because it is static.
     */
    private static String errorMessage = "";
    public static String apiBaseUri = "";

    // Forces TLS 1.2 sockets on API levels 16 to 21
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {
        // JELLY_BEAN is 16 and LOLLIPOP_MR1 is 22, so only API 16 to 21 enter this branch; other
        // levels get the builder back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp's sslSocketFactory overload needs exactly one X509TrustManager, so any
                // other default setup is rejected here and lands in the catch below.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), trustManager);
                // OkHttp tries connection specs in list order: first a modern spec limited to TLS
                // 1.2, then the compatible TLS spec, and cleartext last so plain http base URIs
                // still connect.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);


            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
                // A setup failure also goes to handleError, so the user gets a dialog, yet the
                // builder is still returned and used without the TLS changes.
                handleError(exc);
            }
        }
        return builder;
    }

    public static String getApiBaseUri() {
        return apiBaseUri;
    }

    public static String getServerUri() {
        return getApiBaseUri();
    }

    @NonNull
    public static DeodApiInterface getInstance() {
        return getApiInterface();
    }


    @NonNull
    public static DeodApiInterface getApiInterface() {
        // While apiInterface is null, each call retries creation; if createRetrofit throws,
        // initApiInterface only prints the exception and apiInterface stays null.
        if (apiInterface == null) {
            initApiInterface();
        }
        return apiInterface;

    }



    /**
     * Requests are routed by slug. The recommendation slugs go to getRecommendedAssets with no
     * event filters. Every other slug goes to getCollectionAssets by collection id. The arguments
     * are, in order: take, skip, genre, events, eventStartDate, eventEndDate, eventTake. The raw
     * Observable lets callers take it as Observable<ApiResponse> or as the typed list response.
     */
    public static Observable fetchCollectionAssets(Collection p, Integer page, Integer pageSize, String sortBy, Boolean isFeature, String mediaType, String source, Integer maxItems) {
        switch (p.slug) {
            case "recommendation-svod":
            case "recommendation-tvod":
                return getApiInterface().getRecommendedAssets(
                        p.slug,
                        page,
                        pageSize,
                        sortBy
                );
            case "recently-watched":
                // A 200 response with an empty result and empty metadata, so logged-out callers
                // get an empty list without any network request.
                ApiResponse ApiResponse = new ApiResponse();
                ApiResponse.status = 200;
                ApiResponse.result = new ArrayList<>();
                ApiResponse.metaData = new MetaData();

                // Only a logged-in user reaches getRecentlyWatched, which gets just page and
                // pageSize.
                if(AuthMgr.isLoggedIn())
                    return getApiInterface().getRecentlyWatched(
                            page,
                            pageSize
                    );
                else
                    return Observable.just(ApiResponse);
            default:
                // Any other slug is fetched by collection id with all the filter arguments passed
                // through unchanged.
                return getApiInterface().getCollectionAssets(
                        p.id,
                        page,
                        pageSize,
                        sortBy,
                        isFeature,
                        mediaType,
                        source,
                        maxItems
                );
        }
    }




    public static String getLanguage() {
        return language;
    }

    public static String getBaseHost() {
        return baseHost;
    }

    public static String getWebUrl() {
        return getBaseHost();
    }

    public static String getWebPath() {
        return getLanguage();
    }

    private static void handleError(Exception exc) {
        // The screen is told about the error before the message is worked out, whatever the
        // exception type.
        ScreenMgr.getInstance().onRequestError();

        try {

            if (exc instanceof HttpException) {

                Response response = ((HttpException) exc).response();

                // Only 400 and 401 bodies are parsed; the error key from the JSON body is looked
                // up through DataStore to get the shown text.
                if (response.code() == 400 || response.code() == 401) {

                    Log.d(logTag, "onResponse - Status : " + response.code());

                    Gson gson = new Gson();
                    TypeAdapter<ApiResponse> adapter = gson.getAdapter(ApiResponse.class);

                    if (response.errorBody() != null) {

                        ApiResponse myerrorMessage = adapter.fromJson(response.errorBody().string());

                        errorMessage = DataStore.getInstance().translate(myerrorMessage.error.key);
                    }
                }
            } else if (exc instanceof SocketTimeoutException) {
                errorMessage = "Connection error (40000)";
            } else if (exc instanceof SSLHandshakeException) {
                errorMessage = "Connection error (40004)";
            } else if (exc instanceof NullPointerException) {
                errorMessage = "Connection error (40005)";
            } else if (exc instanceof IOException) {
                errorMessage = "Connection error (40006)";
                Log.d(logTag, "ExceptionMsg: " + errorMessage);
                // IOException other than the two above returns here, so it is logged but no dialog
                // is shown.
                return;
            } else {
                errorMessage = "Connection error (40100)";
            }
        } catch (IOException e) {
            errorMessage = "Connection error (40006)";
        } catch (Exception e) {
            errorMessage = "Connection error (40100)";
        }

        Log.d(logTag, "ExceptionMsg: " + errorMessage);
        // Reached for every branch except the early IOException return.
        ErrorWarningDialogMgr.getInstance().handleError(errorMessage);
    }

    private static void initApiInterface() {
        try {
            Retrofit retrofit = createRetrofit(apiBaseUri);
            apiInterface = retrofit.create(DeodApiInterface.class);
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

        builder.followRedirects(true);
        builder.followSslRedirects(true);
        // With retries off, a failed connection goes straight to the interceptor's catch and to
        // handleError instead of being silently retried.
        builder.retryOnConnectionFailure(false);
        // Caching is off, so every request reaches the server.
        builder.cache(null);
        builder.connectTimeout(120, TimeUnit.SECONDS);
        builder.writeTimeout(120, TimeUnit.SECONDS);
        builder.readTimeout(120, TimeUnit.SECONDS);

        enableTls12(builder);

        final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Logs method, URL and status at BASIC when Helper.isEnabled() returns false, and nothing
        // otherwise.
        httpLoggingInterceptor.setLevel(!Helper.isEnabled() ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE);
        // Application interceptors run in the order added, so this logger sees each request before
        // the headers below are added.
        builder.addInterceptor(httpLoggingInterceptor);
        builder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();

                request.addHeader("x-app-key", appKey);
                request.addHeader("x-app-version", "1.0.6");
                // Read on each request, so setLanguage takes effect on the next call.
                request.addHeader("Accept-Language", language);

                // Token and device token are read again on each request, so login, logout or a new
                // device token applies without rebuilding the client; empty values add no header.
                if (!Helper.isEmpty(AuthMgr.getToken().accessToken))
                    request.addHeader("Authorization", "Bearer " + AuthMgr.getToken().accessToken);

                if (!Helper.isEmpty(AuthMgr.getDeviceToken()))
                    request.addHeader("x-device-token", AuthMgr.getDeviceToken());

                try {
                    okhttp3.Response response = null;

                    response = chain.proceed(request.build());

                    // The response is still returned to Retrofit after the dialog, so callers also
                    // see the 400 or 401 as an error.
                    if (response.code() == 400 || response.code() == 401) {

                        Log.d(logTag, "onResponse - Status : " + response.code());

                        Gson gson = new Gson();
                        TypeAdapter<ApiResponse> adapter = gson.getAdapter(ApiResponse.class);

                        if (response.body() != null) {

                            // peekBody leaves the body unread, so the caller still gets the response.
                            ApiResponse myerrorMessage = adapter.fromJson(response.peekBody(Long.MAX_VALUE).string());

                            if (myerrorMessage != null && myerrorMessage.error != null) {
                                String translation = DataStore.getInstance().translate(myerrorMessage.error.key);
                                ErrorWarningDialogMgr.getInstance().handleError(translation);
                            }
                        }
                    }

                    return response;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // handleError picks a message and shows the dialog, then the exception is
                    // rethrown so the caller's Observable still fails.
                    handleError(ex);
                    throw ex;
                }
            }
        });
        return builder.build();
    }


    @NonNull
    public static Retrofit createRetrofit(@NonNull String uri) {

        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit's baseUrl throws IllegalArgumentException for a string that isn't a valid http
        // or https URL or whose path doesn't end in a slash, for example an empty apiBaseUri.
        builder.baseUrl(uri);
        // Each Retrofit gets a new OkHttpClient, so the TLS setup and interceptors are rebuilt on
        // every initApiInterface call.
        builder.client(createHttpClient());
        builder.addConverterFactory(createGsonConverterFactory());
        builder.addCallAdapterFactory(createRxJavaCallAdapterFactory());
        Retrofit retrofit = builder.build();

        return retrofit;
    }

    @NonNull
    public static RxJavaCallAdapterFactory createRxJavaCallAdapterFactory() {
        return RxJavaCallAdapterFactory.create();
    }


    public static void setApiBaseUriWithTenant(String uri) {

        DeodApiClient.apiBaseUri = uri;

        if (URLUtil.isValidUrl(DeodApiClient.apiBaseUri)) {
            Uri myUri = Uri.parse(DeodApiClient.apiBaseUri);
            DeodApiClient.baseHost = myUri.getScheme() + "://" + myUri.getAuthority() + "/";
        }

        Log.d(logTag, "setApiBaseUri: " + apiBaseUri);

        // Only this setter saves the URI through TenantMgr before the service is rebuilt.
        TenantMgr.getInstance().saveApiUri(DeodApiClient.apiBaseUri);
        initApiInterface();
    }


    public static void setApiBaseUri(String uri) {

        DeodApiClient.apiBaseUri = uri;

        if (URLUtil.isValidUrl(DeodApiClient.apiBaseUri)) {
            Uri myUri = Uri.parse(DeodApiClient.apiBaseUri);
            DeodApiClient.baseHost = myUri.getScheme() + "://" + myUri.getAuthority() + "/";
        }

        Log.d(logTag, "setApiBaseUri: " + apiBaseUri);
        // Same as setApiBaseUriWithTenant without saving the URI.
        initApiInterface();
    }

    public static void setLanguage(String lang) {
        // Rebuilding isn't needed, since the interceptor reads language on each request.
        DeodApiClient.language = lang;
    }

    public static void setLocale(String lang) {
        setLanguage(lang);
    }

    public static void setTenantUri(String tenantUri) {

        Log.d(logTag, "setTenantUri: " + apiBaseUri);

        // Unlike the two setters above, baseHost and the saved URI are left as they were.
        DeodApiClient.apiBaseUri = tenantUri;
        initApiInterface();

    }

}
