/*
 * Loads startup data from the backend as a chain of three requests: API config, then the
 * application record, then resource strings. Each request runs on an IO thread and delivers to the
 * main thread, and each step starts the next only from its onCompleted. A failure at any step
 * dismisses the progress dialog and reports false to the stored listener, so the listener must be
 * set through load or initialize before the chain starts. The final step marks the DataStore
 * initialized and reports true only after AuthMgr finishes token setup.
 */
package tv.galderel.vod.data;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.broadpeak.smartlib.SmartLib;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.enums.FormFieldOption;
import tv.galderel.vod.data.enums.FormFieldType;
import tv.galderel.vod.data.models.api.ApiApplication;
import tv.galderel.vod.data.models.api.ApiConfig;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.BroadpeakOptions;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.LocaleHelper;

public class ApplicationMgr {

    private static final String TAG = "ApplicationMgr";
    /**
     * Holds the most recently constructed manager; getInstance returns null until a constructor
     * has run, and a second construction replaces the first.
     */
    private static ApplicationMgr instance;

    private DataStore dataStore;

    /**
     * Created lazily by setVersionInfo and holds only version, newVersion and forceUpdate; the
     * other sections of the fetched application are pushed into DataStore and the UI managers
     * instead of being kept here.
     */
    private ApiApplication application;

    private Activity activity;

    /**
     * Replaced on every load call, so an in-flight chain reports to whichever listener was stored
     * last.
     */
    private OnGetApplication listener;

    public interface OnGetApplication {
        void onResult(boolean success);
    }

    public ApplicationMgr(Activity activity) {
        instance = this;
        this.activity = activity;
        dataStore = DataStore.getInstance();
    }

    public static ApplicationMgr getInstance() {
        return instance;
    }

    /**
     * The throwable is already logged by each request's doOnError, so only the method name is
     * logged here before the failure is reported.
     */
    private void handleRetrofitError(String method, Throwable e) {
        Log.d(TAG, method + ": handleRetrofitError");
        ProgressDialogMgr.getInstance().dismiss();
        listener.onResult(false);
    }

    /**
     * Reuses the existing object when there is one, so a repeated load overwrites the three
     * version fields in place.
     */
    private void setVersionInfo(String version, String latestVersion, boolean forceUpdate) {
        if (application == null) {
            application = new ApiApplication();
        }
        application.version = version;
        application.newVersion = latestVersion;
        application.forceUpdate = forceUpdate;
    }

    // Loading runs as a chain: API config, then application, then resource strings.
    public void loadApiConfig() {
        // The locale is handed to the client before the first request of the chain is built.
        String localeId = LocaleHelper.getLocale(activity);
        DeodApiClient.setLocale(localeId);
        DeodApiClient.getInstance().getApiConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Log.d(TAG, "getAPIConfig: doOnError", e);
                    }
                }).subscribe(new Observer<ApiResponse>() {
            @Override
            public void onError(Throwable e) {
                handleRetrofitError("getAPIConfig", e);
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "getAPIConfig: onCompleted");
                Log.d(TAG, "serverUri: " + DeodApiClient.getServerUri());
                Log.d(TAG, "apiBaseUri: " + DeodApiClient.getApiBaseUri());
                // Starting the next step here rather than in onNext guarantees any new base URI
                // has already been applied.
                loadApplication();
            }

            @Override
            public void onNext(ApiResponse apiResponse) {
                Log.d(TAG, "apiBaseUri: " + ((ApiConfig) apiResponse.result).apiBaseUri);
                ApiConfig config = ((ApiConfig) apiResponse.result);
                // An empty apiBaseUri leaves both clients on their current base URI; when present,
                // both clients are switched together.
                if (!Helper.isEmpty(config.apiBaseUri)) {
                    DeodApiClient.setApiBaseUri(config.apiBaseUri);
                    ContentRefreshApiClient.setApiBaseUri(config.apiBaseUri);
                }
            }
        });
    }

    public ApiApplication getApplication() {
        return application;
    }

    public void loadApplication() {
        DeodApiClient.getInstance().getApplication()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Log.d(TAG, "getApplication: doOnError", e);
                    }
                }).subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        handleRetrofitError("getApplication", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getApplication: onCompleted");
                        loadResourceStrings();
                    }

                    @Override
                    public void onNext(ApiResponse apiResponse) {
                        Log.d(TAG, "Name: " + ((ApiApplication) apiResponse.result).name);
                        ApiApplication app = ((ApiApplication) apiResponse.result);
                        setVersionInfo(app.version, app.newVersion, app.forceUpdate);
                        // Each section below is skipped when empty, which leaves whatever
                        // DataStore already held for it unchanged.
                        if (!Helper.isEmpty(app.settings)) {
                            DataStore.getInstance().setApplicationSettings(app.settings);
                            DisplayMgr.getInstance().applySettings(app.settings);
                            UIConfigMgr.getInstance().applySettings(app.settings);
                        }
                        if (!Helper.isEmpty(app.registrationOptions)) {
                            DataStore.getInstance().setClientType(app.registrationOptions.method);
                            DataStore.getInstance().setCanSkipRegistration(app.registrationOptions.canSkip);

                            // Keys appear only for fields the server sent. For example, email
                            // "required" maps to FFO_REQUIRED, while "optional" or any other
                            // string maps to FFO_OPTIONAL. A null mobile adds no FFT_MOBILE key.
                            // The match is case-sensitive, so "Required" also maps to optional.
                            HashMap<FormFieldType, FormFieldOption> map = new HashMap<>();
                            String email = app.registrationOptions.email;
                            if (email != null) {
                                map.put(FormFieldType.FFT_EMAIL,
                                        (email.contentEquals("required")) ?
                                                FormFieldOption.FFO_REQUIRED : FormFieldOption.FFO_OPTIONAL);
                            }
                            String mobile = app.registrationOptions.mobile;
                            if (mobile != null) {
                                map.put(FormFieldType.FFT_MOBILE,
                                        (mobile.contentEquals("required")) ?
                                                FormFieldOption.FFO_REQUIRED : FormFieldOption.FFO_OPTIONAL);
                            }
                            DataStore.getInstance().setFormFieldOptions(map);
                        }
                        if (!Helper.isEmpty(app.broadpeakOptions)) {
                            BroadpeakOptions options = app.broadpeakOptions;
                            DataStore.getInstance().setBroadpeakOptions(options);
                            // SmartLib is initialized whenever broadpeak options are present; when
                            // smartLib is disabled, it gets empty server and domain values rather
                            // than being skipped.
                            if(options.smartLibEnabled) {
                                SmartLib.getInstance().init(activity,
                                        options.analyticsServer, "", options.domainNames);
                            }
                            else {
                                SmartLib.getInstance().init(activity, "", "", "");
                            }
                        }
                        // Racing options are stored as received, with no conversion here.
                        if (!Helper.isEmpty(app.racingOptions)) {
                            DataStore.getInstance().setRacingOptions(app.racingOptions);
                        }
                    }
                });
    }

    public void loadResourceStrings() {
        DeodApiClient.getInstance().getResourceStrings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Log.d(TAG, "getResourceStrings: doOnError", e);
                    }
                }).subscribe(new Observer<ApiResponse>() {
            @Override
            public void onError(Throwable e) {
                handleRetrofitError("getResourceStrings", e);
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "getResourceStrings: onCompleted");
                // The store is marked initialized before token setup, and success reaches the
                // listener only when AuthMgr calls complete.
                dataStore.markInitialized();
                AuthMgr.getInstance().initToken(new AuthMgr.OnTokenInitialized() {
                    @Override
                    public void complete() {
                        listener.onResult(true);
                    }
                });
            }

            @Override
            public void onNext(ApiResponse apiResponse) {
                // The strings must be stored before the translate call below, because the reminder
                // alert body is looked up from them.
                dataStore.setResourceStrings((ArrayList) apiResponse.result);
                UserDataMgr.getInstance().setReminderAlertBody(activity, dataStore.translate("_msg_reminder_altert_body_"));
            }
        });
    }

    /**
     * Storing the listener first matters because every later step, including error handling, calls
     * it directly.
     */
    public void load(OnGetApplication listener) {
        this.listener = listener;
        loadApiConfig();
    }

    /**
     * Same as load; it simply forwards the listener.
     */
    public void initialize(OnGetApplication listener) {
        load(listener);
    }
}
