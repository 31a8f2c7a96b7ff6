/*
 * Keeps the login state in static fields shared by the whole app and changes that state through
 * calls to the DeodApi server. The constructor loads the device token and any saved token from the
 * preferences, and initToken then refreshes the token. Login, social login, sign-up and profile
 * switch all end in onLoggedIn, which stores the new token and calls ScreenMgr.restart, while
 * clearToken and logout lead back to a fresh Token. replaceToken sets token, user and loggedIn
 * together. Every server call runs on an io thread and delivers its answer on the main thread,
 * except logout, which observes nothing on the main thread.
 */
package tv.galderel.vod.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.util.UUID;

import retrofit2.HttpException;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.ProgressDialogMgr;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Token;
import tv.galderel.vod.data.models.api.TransactionResult;
import tv.galderel.vod.data.models.api.User;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;

/**
 * Login state of the app. The token (access token, refresh token and user) is kept in the
 * preferences "tv.galderel.vod" under "Token", and DeodApiClient sends its access token as
 * "Authorization: Bearer". The device token is made once per installation and sent as
 * "x-device-token". The last constructed instance is the one getInstance returns.
 */
public class AuthMgr {

    private static final String TAG = "AuthMgr";
    private static final String PREFS = "tv.galderel.vod";
    private static final String PREF_TOKEN = "Token";
    private static final String PREF_DEVICE_TOKEN = "DeviceToken";

    /**
     * Set by every constructor call, so getInstance returns null until the first AuthMgr is built.
     */
    private static AuthMgr instance;

    /** Never null; an empty token means logged out. */
    private static Token token = new Token();
    /**
     * Follows token.user after each replaceToken, but setUser can change it on its own until the
     * next replaceToken.
     */
    private static User user;
    /**
     * Derived in replaceToken from a non-empty access token; setLoggedIn can override it until the
     * next replaceToken.
     */
    private static boolean loggedIn = false;
    /**
     * Loaded or created in the constructor, and null before any AuthMgr exists.
     */
    private static String deviceToken;

    /**
     * Used to reach the preferences, the keyboard service and the alert dialogs.
     */
    private final Activity activity;

    public interface OnTokenInitialized {
        void complete();
    }

    public interface OnSocialLoginCompleted {
        void onLoginResult(Boolean result);
    }

    public interface OnStartTransactionCompleted {
        void onTransactionCompleted(boolean isUserAuthenticated, String url);
    }

    /**
     * The callback runs only when the server's envelope carries a session.
     */
    public interface OnTaskCompleted {
        void onSessionInfo(SessionInfo sessionInfo);
    }

    public interface OnBookmarkCompleted {
        void onBookmarkCompleted(ApiResponse apiResponse);
    }

    /**
     * Restores the saved token, so the login state is known before initToken has refreshed it.
     */
    public AuthMgr(FragmentActivity activity) {
        instance = this;
        this.activity = activity;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceToken = prefs.getString(PREF_DEVICE_TOKEN, null);
        // A missing or empty saved value means a first start: a random UUID becomes the device
        // token and is written back, so later starts reuse the same value.
        if (Helper.isEmpty(deviceToken)) {
            deviceToken = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_TOKEN, deviceToken).apply();
        }

        // With no saved token the default "" is parsed, and Gson gives null for empty input, so
        // the current token is left unchanged.
        Token saved = new Gson().fromJson(prefs.getString(PREF_TOKEN, ""), Token.class);
        if (saved != null) {
            replaceToken(saved);
        }
    }

    public static AuthMgr getInstance() {
        return instance;
    }

    // ---- static state

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    public static User getUser() {
        return user;
    }

    public static void setUser(User value) {
        user = value;
    }

    /**
     * Returns 0 here, and an empty name in getUsername, when no user is set, so callers need no
     * null check.
     */
    public static int getUserId() {
        return user != null ? user.id : 0;
    }

    public static String getUsername() {
        return user != null ? user.username : "";
    }

    public static Token getToken() {
        return token;
    }

    /**
     * Makes the given token the current one (also used by scheduled downloads, which run with
     * the token saved with the download). The user and the login state follow it.
     */
    public static void replaceToken(Token newToken) {
        // A null argument becomes a new Token, so token is never null. The user follows the token,
        // and loggedIn is true only for a non-empty access token, so a token that holds only a
        // refresh token counts as logged out.
        token = newToken != null ? newToken : new Token();
        user = token.user;
        loggedIn = !Helper.isEmpty(token.accessToken);
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Writes the whole current token as JSON, user included; apply writes it in the background.
     */
    private void saveToken() {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_TOKEN, new Gson().toJson(token))
                .apply();
    }

    /**
     * Resets the in-memory state first and then removes the saved JSON, so the next constructor
     * finds nothing to restore.
     */
    private void clearToken() {
        replaceToken(null);
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(PREF_TOKEN)
                .apply();
    }

    // ---- token

    public void initialize(OnTokenInitialized callback) {
        // Same as initToken.
        initToken(callback);
    }

    /**
     * Refreshes the saved token with the server. A refused refresh token logs the user out; a
     * connection failure keeps the saved login. The callback runs once in every case.
     */
    public void initToken(final OnTokenInitialized callback) {
        // Without a refresh token there is nothing to refresh, so the callback runs at once, on
        // the calling thread, and no server call is made.
        if (Helper.isEmpty(token.refreshToken)) {
            callback.complete();
            return;
        }

        DeodApiClient.getApiInterface().refreshToken(token.refreshToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<Token>>() {
                    @Override
                    public void onNext(ApiResponse<Token> response) {
                        // A 200 envelope with a token replaces and saves the token. Any other
                        // envelope is treated as a refused refresh and logs the user out.
                        if (response.status == 200 && response.result != null) {
                            replaceToken(response.result);
                            saveToken();
                        } else {
                            clearToken();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "initToken: " + e.getMessage());
                        // An HttpException means the server answered with an error status, so the
                        // login is dropped. Other errors, such as no connection, keep the saved
                        // token.
                        if (e instanceof HttpException) {
                            clearToken();
                        }
                        callback.complete();
                    }

                    @Override
                    public void onCompleted() {
                        // After a delivered envelope the callback runs here and not in onNext, so
                        // it sees the token already replaced or cleared.
                        callback.complete();
                    }
                });
    }

    // ---- login, sign-up and password

    public void login(final View view, String username, String password) {
        // The loading dialog shown here is hidden by whichever of onLoggedIn, showError or
        // onApiError the answer reaches.
        showLoading();
        loginWith(view, DeodApiClient.getApiInterface().login(username, password), null);
    }

    public void socialLogin(final View view, String provider, String socialToken, final OnSocialLoginCompleted callback) {
        showLoading();
        loginWith(view, DeodApiClient.getApiInterface().socialLogin(provider, socialToken), callback);
    }

    /**
     * A new account that the server logs in at once is treated as a login; otherwise the account
     * still has to be activated, and the activation screen opens.
     */
    public void signUp(final View view, String firstName, String surname, String email, String mobile,
                       String username, String password, Integer age, String gender,
                       String address1, String address2, boolean campaigns) {
        showLoading();
        DeodApiClient.getApiInterface().signUp(firstName, surname, email, mobile, username, password,
                age, gender, address1, address2, campaigns)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<Token>>() {
                    @Override
                    public void onNext(ApiResponse<Token> response) {
                        // There are three outcomes: an error envelope shows its message, a 200
                        // with an access token logs in at once, and a 200 without one means the
                        // account still needs activation.
                        if (response.status != 200) {
                            showError(response);
                        } else if (response.result != null && !Helper.isEmpty(response.result.accessToken)) {
                            onLoggedIn(view, response.result);
                        } else {
                            hideLoading(view);
                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.ACTIVATION, null, true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onApiError("signUp", e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    public void sendActivationCode(final View view, String emailOrMobile) {
        showLoading();
        DeodApiClient.getApiInterface().sendActivationCode(emailOrMobile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<Object>>() {
                    @Override
                    public void onNext(ApiResponse<Object> response) {
                        if (response.status != 200) {
                            showError(response);
                            return;
                        }
                        // Back to the screen that asked for the code, with a note that it is sent.
                        hideLoading(view);
                        ScreenMgr.getInstance().goBack();
                        AccountMgr.getInstance().showResultDialog(
                                DataStore.getInstance().translate("_msg_activation_code_sent_"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        onApiError("sendActivationCode", e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    public void resetPassword(final View view, String emailOrMobile, String activationCode, String password, String confirmPassword) {
        showLoading();
        DeodApiClient.getApiInterface().resetPassword(emailOrMobile, activationCode, password, confirmPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<Object>>() {
                    @Override
                    public void onNext(ApiResponse<Object> response) {
                        if (response.status != 200) {
                            showError(response);
                            return;
                        }
                        hideLoading(view);
                        // Success only changes the screen; the token and the login state stay as
                        // they were.
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.RESET_PASS_SUCCESS, null, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onApiError("resetPassword", e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Switches to another profile of the account; the server answers with a token for it. The
     * app is then restarted, since the content depends on the profile.
     */
    public void switchSubProfile(long subProfileId, String password) {
        showLoading();
        DeodApiClient.getApiInterface().switchSubProfile(subProfileId, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<Token>>() {
                    @Override
                    public void onNext(ApiResponse<Token> response) {
                        // A 200 without a token is also shown as an error, since onLoggedIn needs
                        // the new token.
                        if (response.status != 200 || response.result == null) {
                            showError(response);
                            return;
                        }
                        // No view is passed, so hideLoading does not hide the keyboard.
                        onLoggedIn(null, response.result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onApiError("switchSubProfile", e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Forgets the login at once; the server is told to drop the refresh token in the background.
     */
    public void logout() {
        // Read before clearToken, which swaps in a new Token and so loses the refresh token the
        // server needs.
        String refreshToken = token.refreshToken;
        clearToken();

        if (!Helper.isEmpty(refreshToken)) {
            // Nothing is observed on the main thread, so these callbacks run on an io thread. They
            // only log, and the answer has no effect on the local logout, which has already
            // happened.
            DeodApiClient.getApiInterface().logout(refreshToken)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<ApiResponse<Object>>() {
                        @Override
                        public void onNext(ApiResponse<Object> response) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "logout: " + e.getMessage());
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }
    }

    // ---- purchases, sessions and bookmarks

    /**
     * Starts a purchase of the pay plan; the callback gets the payment page to open.
     */
    public void startTransaction(int assetId, int payPlanId, String location, final OnStartTransactionCompleted callback) {
        showLoading();
        DeodApiClient.getApiInterface().startTransaction(assetId, payPlanId, location)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<TransactionResult>>() {
                    @Override
                    public void onNext(ApiResponse<TransactionResult> response) {
                        // The loading dialog is hidden before the envelope is checked, so it is
                        // gone on both paths.
                        ProgressDialogMgr.getInstance().hide();
                        if (response.status != 200 || response.result == null) {
                            showError(response);
                            return;
                        }
                        callback.onTransactionCompleted(response.result.isUserAuthenticated, response.result.url);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onApiError("startTransaction", e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    public void getSessionInfo(int assetId, String videoRole, OnTaskCompleted callback) {
        getSessionInfoForProfile(assetId, videoRole, null, callback);
    }

    /**
     * The session of the current profile for one video of the asset (and one programme of a
     * channel when eventId is set).
     */
    public void getSessionInfoForProfile(int assetId, String videoRole, Integer eventId, final OnTaskCompleted callback) {
        // No loading dialog is shown and the status is not checked. The callback runs only when
        // the envelope carries a result and never on an error, so a failed lookup produces no call
        // at all.
        DeodApiClient.getApiInterface().getSessionInfo(assetId, videoRole, eventId, DataStore.getInstance().isSmartLibEnabled())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<SessionInfo>>() {
                    @Override
                    public void onNext(ApiResponse<SessionInfo> response) {
                        if (response.result != null) {
                            callback.onSessionInfo(response.result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "getSessionInfo: " + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Reports the play position of the session. event is one of "load", "play", "pause" and
     * "unload".
     */
    public void sendBookmark(SessionInfo sessionInfo, String event, final OnBookmarkCompleted callback) {
        // Without an assetVideo the bookmark is sent with asset id 0 and a null role. The position
        // sent is the session's seekTime.
        int assetId = sessionInfo.assetVideo != null ? sessionInfo.assetVideo.id : 0;
        String role = sessionInfo.assetVideo != null ? sessionInfo.assetVideo.videoRole : null;
        Observable<ApiResponse<Object>> call = DeodApiClient.getApiInterface()
                .setBookmark(sessionInfo.sessionId, assetId, role, sessionInfo.seekTime, event);
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<Object>>() {
                    @Override
                    public void onNext(ApiResponse<Object> response) {
                        // Every delivered envelope goes to the callback, error envelopes included,
                        // while a failed call only logs and never calls it.
                        callback.onBookmarkCompleted(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "sendBookmark: " + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Makes the same call as sendBookmark.
     */
    public void setBookmark(SessionInfo sessionInfo, String event, OnBookmarkCompleted callback) {
        sendBookmark(sessionInfo, event, callback);
    }

    // ---- helpers

    /**
     * Shared by login and social login: on success the token is kept and the app restarts logged
     * in; the social login callback hears the outcome either way.
     */
    private void loginWith(final View view, Observable<ApiResponse<Token>> call, final OnSocialLoginCompleted callback) {
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<Token>>() {
                    @Override
                    public void onNext(ApiResponse<Token> response) {
                        // Success needs a 200 status, a token and a non-empty access token. For
                        // example, a 200 envelope whose token has an empty access token counts as
                        // a failure and shows the envelope's error.
                        boolean success = response.status == 200 && response.result != null
                                && !Helper.isEmpty(response.result.accessToken);
                        // The social login callback hears the outcome before onLoggedIn restarts
                        // the screens.
                        if (callback != null) {
                            callback.onLoginResult(success);
                        }
                        if (success) {
                            onLoggedIn(view, response.result);
                        } else {
                            showError(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onApiError("login", e);
                        // On a failed call the callback is told false only after the loading
                        // dialog is hidden.
                        if (callback != null) {
                            callback.onLoginResult(false);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * The token is set and saved before the restart, so the restarted start-up sees the new login
     * and a later app start restores it.
     */
    private void onLoggedIn(View view, Token newToken) {
        replaceToken(newToken);
        saveToken();
        hideLoading(view);
        Log.d(TAG, "logged in: " + getUsername());
        ScreenMgr.getInstance().restart();
    }

    private void showLoading() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
    }

    private void hideLoading(View view) {
        ProgressDialogMgr.getInstance().hide();
        if (view != null) {
            // Hides any soft keyboard the form left open, using the window of the given view.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * An error envelope that came with HTTP 200. Errors sent with HTTP 400/401 are shown by
     * DeodApiClient, and reach onApiError.
     */
    private void showError(ApiResponse response) {
        ProgressDialogMgr.getInstance().hide();
        // The key comes from the envelope's error and is translated; an envelope with no error
        // object shows the translation of "_Error_".
        String key = response.error != null ? response.error.key : "_Error_";
        new CustomAlertDialog(activity).showAlert(DataStore.getInstance().translate(key), null);
    }

    /**
     * Only logs and hides the loading dialog; no alert is opened here.
     */
    private void onApiError(String method, Throwable e) {
        Log.d(TAG, method + ": handleRetrofitError " + e.getMessage());
        ProgressDialogMgr.getInstance().hide();
    }
}
