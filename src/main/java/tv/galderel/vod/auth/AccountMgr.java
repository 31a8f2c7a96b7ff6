/*
 * Runs the account-area requests against the backend API and turns their results into stored data,
 * dialogs and screen changes. Most public methods show a translated loading dialog, then start one
 * RxJava request from DeodApiClient on the io scheduler and observe it on the Android main thread.
 * The observer stores results in DataStore or UserDataMgr. On completion it hides the dialog and
 * then either opens a ScreenMgr screen or reports to an OnTaskCompleted callback. Some methods
 * chain into another request: loadRatings into getParentalControl, setReminder and deleteReminder
 * into loadReminders, removeDevice into getDevices, and deleteSubProfile into loadSubProfiles. Two
 * setup methods build endless-scrolling lists, and both share the loadingPanel field as their
 * in-progress lock.
 */
package tv.galderel.vod.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.rvOperatorData.OperatorDataAdapter;
import tv.galderel.vod.components.rvPaymentHistory.PaymentHistoryAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.ErrorWarningDialogMgr;
import tv.galderel.vod.data.ProgressDialogMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.data.models.api.OperatorData;
import tv.galderel.vod.data.models.api.OperatorResult;
import tv.galderel.vod.data.models.api.ParentalControl;
import tv.galderel.vod.data.models.api.Profile;
import tv.galderel.vod.data.models.api.Rating;
import tv.galderel.vod.data.models.api.RedeemVoucherResult;
import tv.galderel.vod.data.models.api.Reminder;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.data.models.api.Transaction;
import tv.galderel.vod.data.models.api.WalletBalance;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class AccountMgr {
    private static final String TAG = "AccountMgr";

    /**
     * Holds the most recently constructed manager, because each constructor call overwrites it. It
     * stays null until the first construction, so getInstance callers, including the chained calls
     * in this class, depend on a manager having been created first.
     */
    private static AccountMgr instance;
    /**
     * Overwritten in onNext by redeemVoucher, setParentalControl, validatePassword and
     * changePassword with whatever response arrived, including non-200 ones. It therefore holds
     * the latest response from whichever of those ran last.
     */
    ApiResponse lastResponse;

    /**
     * Assigned by both setupOperatorDataView and setupPaymentHistoryView. The scroll listeners
     * read this field at scroll time, not a captured copy, so after both setups run, both
     * listeners use the panel from the most recent setup call.
     */
    RelativeLayout loadingPanel;

    /**
     * Holds the last string received by getCobiProfile. It is handed to the callback on success
     * and, on failure, whatever value it held before the failed request.
     */
    String cobiProfile = "";

    /**
     * Lets loadReminders report a failure only once: on an error, RxJava runs doOnError and then
     * the subscriber's onError with the same throwable, and this flag stops the second one. It is
     * reset at the start of every loadReminders call and only guards the failure path.
     */
    private boolean callbackSent = false;
    /**
     * Context captured at construction. It is used for the connectivity check, the result dialogs,
     * reminder storage in UserDataMgr and the input method service in editProfile.
     */
    Activity activity;

    /**
     * Position in the type list passed to getContainers. It is reset to 0 when that method starts
     * and advanced once per response, which maps each response to the container type it was
     * requested for.
     */
    int containerIndex = 0;

    /**
     * Completion signal for account operations. In methods that call it from both doOnError and
     * onError, a single transport failure reaches onResult(false) twice, and in some methods a
     * non-200 status still ends with onResult(true) from onCompleted.
     */
    public interface OnTaskCompleted {
        void onResult(boolean success);
    }

    /**
     * Like OnTaskCompleted, but it also carries the cobiProfile string: the newly received value
     * on success, or the previously held one on failure.
     */
    public interface OnGetCobiProfileCompleted {
        void onResult(boolean success, String cobiProfile);
    }

    /**
     * Shared failure handler. It logs only the API name, not the throwable, and hides the progress
     * dialog. Every caller wires it into both doOnError and onError, so one failure runs it twice.
     */
    private void onApiError(String apiName, Throwable e) {
        Log.d(TAG, apiName + ": " + "handleRetrofitError");
        ProgressDialogMgr.getInstance().hide();
    }

    /**
     * Shows a server-side failure to the user. It hides the loading dialog and dismisses ScreenMgr
     * overlays first, so the error is not drawn behind them. It then picks the message: a fixed
     * offline text when Connectivity reports no connection, otherwise the DataStore translation of
     * the server's error key.
     */
    private void showErrorDialog(String errorKey) {
        ProgressDialogMgr.getInstance().hide(); // hide progress dialog

        ScreenMgr.getInstance().dismissOverlays();
        if (!Connectivity.isConnected(activity)) {
            ErrorWarningDialogMgr.getInstance().showError("The internet connection appears to be offline.");
        } else {
            ErrorWarningDialogMgr.getInstance().showError(DataStore.getInstance().translate(errorKey));
        }
    }

    /**
     * Shows its argument as the message exactly as given, without translating it. Callers pass
     * either a server message (redeemVoucher) or an already translated string (changePassword).
     * Only the title and button text are translated here.
     */
    void showResultDialog(String errorKey) {
        ProgressDialogMgr.getInstance().hide(); // hide progress dialog

        DataStore dataStore = DataStore.getInstance();

        // A new dialog is built on every call, so overlapping results stack separate dialogs
        // instead of replacing one another.
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setTitle(dataStore.translate("_Result_"));
        customAlertDialog.setMessage(errorKey);

        customAlertDialog.setPositiveText(dataStore.translate("_Ok_"));

        // The Dialog is fetched before the click listener is set, so the anonymous listener can
        // capture it as a final local and cancel that exact dialog.
        final Dialog alertDialog = customAlertDialog.getDialog();
        customAlertDialog.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "positive click");
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Each construction replaces the static instance, so getInstance returns the manager bound to
     * the most recently created Activity.
     */
    public AccountMgr(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    /**
     * Returns null until the constructor has run at least once.
     */
    public static AccountMgr getInstance() {
        return instance;
    }

    /**
     * Fetches the first page of playlists, using DisplayMgr's page size and offset 0. It stores
     * the page with the server total and then opens the playlist screen.
     */
    public void loadPlaylists() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        // subscribeOn(io) runs the network call off the UI thread, and observeOn(mainThread)
        // delivers every callback below on the UI thread. That is what allows them to touch
        // dialogs, DataStore-backed views and ScreenMgr directly.
        DeodApiClient.getApiInterface().getPlaylists(DisplayMgr.getInstance().getPageSize(), 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getPlaylist", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getPlaylist", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_PLAYLIST, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // A non-200 status only hides the progress dialog. Execution still falls
                        // through to the store below, and onCompleted still opens the playlist
                        // screen.
                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                break;

                            case 200:
                                break;
                        }

                        // The raw ArrayList cast passes the untyped result straight to DataStore.
                        // The total from metaData is what later decides whether more pages exist,
                        // so metaData must be present in every response.
                        DataStore.getInstance().setPagedAssets((ArrayList) response.result, response.metaData.total);
                    }
                });
    }

    /**
     * Fetches the account profile, stores it as a Profile, and opens the edit-profile screen on
     * completion. No status check is made before the cast and store.
     */
    public void loadProfile() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getProfile", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getProfile", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_EDIT_PROFILE, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        DataStore.getInstance().setProfile((Profile) response.result);
                    }
                });
    }

    /**
     * First step of a two-request chain. It loads the rating levels, and on completion calls
     * getParentalControl for the same sub-profile id. The progress dialog shown here stays up
     * across both requests and is hidden when getParentalControl finishes.
     */
    public void loadRatings(final long subProfileId) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getRatings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getRatings", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getRatings", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        // The ratings are read back from DataStore here, after onNext stored them,
                        // so the log reflects the list including the placeholder added in onNext.
                        for (Rating rating : DataStore.getInstance().getRatings())
                            Log.d(TAG, "rating: " + rating.code + "/" + rating.name);

                        // The chain only continues on completion. If the ratings request fails,
                        // getParentalControl is never called and the parental-control screen is
                        // not opened.
                        getParentalControl(subProfileId);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // A non-200 status hides the dialog but does not stop the rest of onNext,
                        // so the placeholder is still inserted and the list still stored.
                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                break;

                            case 200:
                                break;
                        }

                        // The placeholder is inserted at index 0 of the response's own list before
                        // it is stored. For example, a server list of two levels becomes a stored
                        // list of three, with the placeholder first. Only code is set on the
                        // placeholder, so its name stays at the Rating default.
                        ArrayList ratings = (ArrayList) response.result;
                        Rating nullRating = new Rating();
                        nullRating.code = DataStore.getInstance().translate("_Null_Parental_Level_");
                        ratings.add(0, nullRating);

                        DataStore.getInstance().setRatings(ratings);
                    }
                });
    }

    /**
     * Loads recordings into the navigation asset list together with their metadata, then opens the
     * recordings screen.
     */
    public void loadRecordings() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getRecordings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getRecordings", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getRecordings", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_RECORDINGS, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // A non-200 status shows the error dialog from response.error.key, which
                        // must then be present. The result and metadata are still stored
                        // afterwards, and onCompleted still opens the recordings screen.
                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }

                        DataStore.getInstance().setNavAssets((ArrayList) response.result);
                        DataStore.getInstance().setMetaData(response.metaData);
                    }
                });
    }

    /**
     * Refreshes reminders from the server, keeps each reminder's local isNotified flag, and saves
     * the merged list through UserDataMgr. The callback gets true on completion. setReminder and
     * deleteReminder reuse this method, passing their own callbacks.
     */
    public void loadReminders(final OnTaskCompleted callback) {
        // Reset before each request so that a failure reported by an earlier call does not
        // suppress this call's failure report.
        callbackSent = false;
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getReminders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getReminders", e);
                        // The first of doOnError and onError to run reports the failure and sets
                        // the flag, so the second one skips it. The caller hears false once.
                        if (!callbackSent) {
                            callbackSent = true;
                            callback.onResult(false);
                        }
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getReminders", e);
                        if (!callbackSent) {
                            callbackSent = true;
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getReminders:onCompleted");

                        ProgressDialogMgr.getInstance().hide();

                        // The success report is not gated by callbackSent, which only guards the
                        // failure path.
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "getReminders:onNext");

                        // The locally saved reminders supply the isNotified state that the server
                        // response lacks.
                        ArrayList<Reminder> currentReminders = UserDataMgr.getInstance().getReminders(activity);
                        ArrayList<Reminder> newReminders = (ArrayList<Reminder>) response.result;
                        // Nested scan by id. For example, if local reminder 7 is marked notified
                        // and the server returns reminders 7 and 9, the saved list has 7 still
                        // notified and 9 with whatever isNotified value the parsed response gave
                        // it. The cost grows with the product of the two list sizes.
                        for (Reminder newReminder : newReminders) {
                            for (Reminder currentReminder : currentReminders) {
                                if (newReminder.id == currentReminder.id) {
                                    newReminder.isNotified = currentReminder.isNotified;
                                }
                            }
                        }
                        // The server list replaces the saved list entirely, so a reminder missing
                        // from the response is no longer stored locally after this.
                        UserDataMgr.getInstance().saveReminders(activity, newReminders);
                    }
                });
    }

    /**
     * Fetches the first page of rented or owned assets with the display page size. It stores them
     * with the server total, then opens that screen.
     */
    public void loadRentedOwned() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getRentedOwned(DisplayMgr.getInstance().getPageSize(), 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getRentedOwned", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getRentedOwned", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_RENTED_OWNED, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // Non-200 only hides the dialog. The page is still stored and the screen
                        // still opened on completion.
                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                break;

                            case 200:
                                break;
                        }

                        DataStore.getInstance().setExtraAssets((ArrayList) response.result, response.metaData.total);
                    }
                });
    }

    /**
     * Loads the sub-profiles and opens the sub-profile screen. deleteSubProfile also calls it
     * after a deletion, and this method's onCompleted hides the dialog left up by that chain.
     */
    public void loadSubProfiles() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getSubProfiles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getSubProfiles", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getSubProfiles", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_SUBPROFILES, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // This switch has only a default branch with no statements, so the status
                        // has no effect on what follows.
                        switch (response.status) {
                            default:
                                break;
                        }

                        DataStore.getInstance().setSubProfiles((ArrayList) response.result);
                        // The value passed to setSelectedIndex is the maximum sub-profile count
                        // from the response metadata.
                        DataStore.getInstance().setSelectedIndex(response.metaData.maxSubProfileCount);
                    }
                });
    }

    /**
     * Loads active subscriptions into DataStore, then opens the active-packages screen. No status
     * check is made before storing.
     */
    public void loadSubscriptions() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getSubscriptions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getSubscriptions", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getSubscriptions", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getSubscriptions:onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_ACTIVE_PACKAGES, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "getSubscriptions:onNext");

                        DataStore.getInstance().setSubscriptions((ArrayList) response.result);
                    }
                });
    }

    /**
     * Fetches the first page of transactions, stores it with the total, and opens payment history.
     * That total is what setupPaymentHistoryView checks to stop loading further pages. Errors here
     * are only logged, not passed to onApiError.
     */
    public void loadTransactions() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getTransactions(DisplayMgr.getInstance().getPageSize(), 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Log.d(TAG, "doOnError: " + e.getMessage());
                        ProgressDialogMgr.getInstance().hide();
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogMgr.getInstance().hide();
                        Log.d(TAG, "getTransactions:onError: " + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getTransactions:onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_PAYMENT_HISTORY, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "getTransactions:onNext");

                        DataStore.getInstance().setTransactions((ArrayList) response.result, response.metaData.total);
                    }
                });
    }

    /**
     * Builds an operator-data list inside llOperatorData: a RecyclerView template followed by a
     * loading-more template. It configures the list for the given adapter, tints the spinner, and
     * installs a bottom-of-scroll listener that re-fetches operator data and appends new rows.
     * llOperatorData's parent must be a CustomNestedScrollView, or the cast below throws.
     */
    public RecyclerView setupOperatorDataView(
            Activity activity,
            LinearLayout llOperatorData,
            final OperatorDataAdapter operatorDataAdapter) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means any layout params declared on the template root are
        // ignored, and addView applies the container's defaults.
        View rvCommon = inflater.inflate(R.layout.tmpl_rv_common, null);
        llOperatorData.addView(rvCommon);

        // Added after the list so the spinner row sits below the items.
        View loadingMore = inflater.inflate(R.layout.tmpl_loading_more, null);
        llOperatorData.addView(loadingMore);

        final RecyclerView recyclerView = rvCommon.findViewById(R.id.rvCommon);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        Helper.addDividerDecoration(activity, recyclerView);

        // Nested scrolling is turned off so that the enclosing scroll view does all the scrolling,
        // which is why the end-of-list check is attached to that scroll view and not to the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(operatorDataAdapter);

        // The id is looked up within the container where the loading-more template was just added.
        // The result is written to the shared field that the scroll listener checks.
        loadingPanel = llOperatorData.findViewById(R.id.loadingPanel);
        ProgressBar pbLoadingMore = loadingPanel.findViewById(R.id.pbLoadingMore);
        // MULTIPLY blends the configured colour with the spinner's own drawable, not replacing it.
        pbLoadingMore.getIndeterminateDrawable().setColorFilter(
                UIConfigMgr.getInstance().getColors().progressBarColor,
                PorterDuff.Mode.MULTIPLY);

        // The listener is set on the container's direct parent, so this layout nesting is a
        // precondition of the method.
        final CustomNestedScrollView scrollView = (CustomNestedScrollView) llOperatorData.getParent();
        scrollView.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {
            @Override
            public void onScrolled(CustomNestedScrollView view, int x, int y, int oldx, int oldy) {
                //check if we've reached the bottom of the View
                View v = view.getChildAt(view.getChildCount() - 1);
                // Gap between the bottom of the scroll view's last child and the bottom of the
                // visible area. For example, a child bottom of 2000, a view height of 800 and a
                // scrollY of 1200 give 0 and trigger a load, while a scrollY of 1190 gives 10 and
                // does not. Only an exact 0 counts as the bottom.
                int distance = (v.getBottom() - (view.getHeight() + view.getScrollY()));

                // skip while a page is already loading
                if (loadingPanel.getVisibility() == RelativeLayout.VISIBLE)
                    return;

                //view is at bottom
                //load more items
                if (distance == 0) {
                    Log.d(TAG, "item count: " + recyclerView.getAdapter().getItemCount());
                    // Showing the panel both displays the spinner and works as the lock tested
                    // above, so further scroll events are ignored until the request ends and hides
                    // it.
                    loadingPanel.setVisibility(RelativeLayout.VISIBLE);

                    // A Handler created here binds to the thread delivering scroll callbacks,
                    // which is the UI thread, so the request starts 1500 ms later on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The count read here is discarded. The count that matters is read in
                            // onNext, after the response arrives.
                            recyclerView.getAdapter().getItemCount();
                            // The same endpoint used by getOperatorData, called without offset or
                            // page arguments, so each load returns the whole operator list.
                            DeodApiClient.getApiInterface().getOperatorData()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable e) {
                                            Log.d(TAG, "doOnError: " + e.getMessage());
                                        }
                                    })
                                    .subscribe(new Observer<ApiResponse>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            Log.d(TAG, "getOperatorData:onError: " + e.getMessage());
                                            // Hiding the panel on error releases the lock, so the
                                            // next scroll to the bottom retries.
                                            loadingPanel.setVisibility(RelativeLayout.GONE);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            Log.d(TAG, "getOperatorData:onCompleted");
                                            Log.d(TAG, "adapter item count: " + recyclerView.getAdapter().getItemCount());
                                            // The panel is hidden first to re-enable loading, then
                                            // the whole list is refreshed, since addItem calls are
                                            // not shown to notify individual insertions.
                                            loadingPanel.setVisibility(RelativeLayout.GONE);
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onNext(ApiResponse response) {
                                            Log.d(TAG, "getOperatorData:onNext");

                                            // The endpoint has no paging and answers an OperatorResult
                                            // (as in getOperatorData), so only rows beyond those shown are added.
                                            ArrayList<OperatorData> rows = ((OperatorResult) response.result).userOperators;
                                            // Starts at the number of rows already shown and
                                            // clamps with Math.min so the start never passes the
                                            // end. For example, with 10 rows shown and 14
                                            // returned, rows 10 to 13 are added; with 10 shown and
                                            // 8 returned, the range is empty and nothing is added.
                                            for (OperatorData operatorData : rows.subList(Math.min(recyclerView.getAdapter().getItemCount(), rows.size()), rows.size())) {
                                                operatorDataAdapter.addItem(operatorData);
                                            }
                                        }
                                    });
                        }
                    }, 1500);
                }
            }
        });

        return recyclerView;
    }

    /**
     * Builds the payment-history list the same way as the operator list. It differs in that each
     * bottom-of-scroll load asks for the next page of transactions at an offset equal to the
     * current item count, and stops once that count reaches the total stored by loadTransactions.
     */
    public RecyclerView setupPaymentHistoryView(
            Activity activity,
            LinearLayout llPaymentHistory,
            final PaymentHistoryAdapter paymentHistoryAdapter) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rvCommon = inflater.inflate(R.layout.tmpl_rv_common, null);
        llPaymentHistory.addView(rvCommon);

        View loadingMore = inflater.inflate(R.layout.tmpl_loading_more, null);
        llPaymentHistory.addView(loadingMore);

        final RecyclerView recyclerView = rvCommon.findViewById(R.id.rvCommon);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        Helper.addDividerDecoration(activity, recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(paymentHistoryAdapter);

        // Overwrites the shared loadingPanel field, so from now on both scroll listeners use this
        // panel.
        loadingPanel = llPaymentHistory.findViewById(R.id.loadingPanel);
        ProgressBar pbLoadingMore = loadingPanel.findViewById(R.id.pbLoadingMore);
        pbLoadingMore.getIndeterminateDrawable().setColorFilter(
                UIConfigMgr.getInstance().getColors().progressBarColor,
                PorterDuff.Mode.MULTIPLY);

        // As in the operator list, the container's direct parent must be a CustomNestedScrollView.
        final CustomNestedScrollView scrollView = (CustomNestedScrollView) llPaymentHistory.getParent();
        scrollView.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {
            @Override
            public void onScrolled(CustomNestedScrollView view, int x, int y, int oldx, int oldy) {
                //check if we've reached the bottom of the View
                View v = view.getChildAt(view.getChildCount() - 1);
                // Same exact-zero bottom test as in the operator list: last child bottom minus
                // (height plus scrollY).
                int distance = (v.getBottom() - (view.getHeight() + view.getScrollY()));

                // skip while a page is already loading
                if (loadingPanel.getVisibility() == RelativeLayout.VISIBLE)
                    return;

                //view is at bottom
                //load more items
                if (distance == 0) {
                    Log.d(TAG, "item count: " + recyclerView.getAdapter().getItemCount());

                    // Stops paging once every transaction is loaded. For example, with a total of
                    // 25 and 20 items shown, a load at offset 20 follows; with 25 shown, the
                    // method returns before showing the panel, so no request is made.
                    if (recyclerView.getAdapter().getItemCount() >= DataStore.getInstance().getTransactionsTotal())
                        return;

                    // Setting the panel visible acts as the lock checked at the top of onScrolled
                    // until the request ends.
                    loadingPanel.setVisibility(RelativeLayout.VISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The offset is read when the delayed task runs, not when scrolling
                            // reached the bottom, so it reflects any items added in between.
                            int offset = recyclerView.getAdapter().getItemCount();
                            // Asks for one display page starting right after the rows already
                            // held. For example, a page size of 10 with 20 rows held requests
                            // items 20 to 29.
                            DeodApiClient.getApiInterface().getTransactions(DisplayMgr.getInstance().getPageSize(), offset)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable e) {
                                            Log.d(TAG, "doOnError: " + e.getMessage());
                                        }
                                    })
                                    .subscribe(new Observer<ApiResponse>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            Log.d(TAG, "getTransactions:onError: " + e.getMessage());
                                            // Clearing the panel on failure re-enables loading on
                                            // the next scroll to the bottom.
                                            loadingPanel.setVisibility(RelativeLayout.GONE);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            Log.d(TAG, "getTransactions:onCompleted");
                                            Log.d(TAG, "adapter item count: " + recyclerView.getAdapter().getItemCount());
                                            // The panel is hidden first to release the lock, then
                                            // the whole list is refreshed for the rows appended in
                                            // onNext.
                                            loadingPanel.setVisibility(RelativeLayout.GONE);
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onNext(ApiResponse response) {
                                            Log.d(TAG, "getTransactions:onNext");

                                            // Each transaction in the page is appended in server
                                            // order. The status is not checked, so the result must
                                            // be a transaction list.
                                            for (Transaction transaction : ((ArrayList<Transaction>) response.result)) {
                                                paymentHistoryAdapter.addTransaction(transaction);
                                            }
                                        }
                                    });
                        }
                    }, 1500);
                }
            }
        });

        return recyclerView;
    }

    /**
     * Redeems a voucher code. A 200 shows the server's message in a result dialog and leads to
     * onResult(true) on completion. Any other status reports false at once and marks the attempt
     * failed, so onCompleted does not also report success. A transport error reports false from
     * onError only, because doOnError here only hides the dialog.
     */
    public void redeemVoucher(String code, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().redeemVoucher(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("redeemVoucher", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("redeemVoucher", e);
                        callback.onResult(false);
                    }

                    // A field of the anonymous observer, so each redeemVoucher call tracks its own
                    // failure separately.
                    private boolean failed = false;

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        // The dialog is hidden before the check, so it closes on both outcomes.
                        if (failed)
                            return;
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        lastResponse = response;
                        switch (response.status) {
                            default:
                                failed = true;
                                ProgressDialogMgr.getInstance().hide();
                                callback.onResult(false);
                                break;

                            case 200:
                                // The result is cast to RedeemVoucherResult only in the 200
                                // branch, and its message is shown untranslated.
                                RedeemVoucherResult result = (RedeemVoucherResult) response.result;
                                showResultDialog(result.message);
                                break;
                        }
                    }
                });
    }

    /**
     * Removes a device, and on completion re-fetches the device list through getDevices. That
     * method shows the loading dialog again, hides it on completion, and opens the devices screen.
     * The dialog shown here is not hidden in this method's own onCompleted.
     */
    public void removeDevice(int deviceId) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().removeDevice(deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("removeDevice", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("removeDevice", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        Log.d(TAG, "Device is removed");

                        // Goes through the static instance rather than this, so it uses whichever
                        // manager was constructed last.
                        AccountMgr.getInstance().getDevices();
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // Only a default branch with no statements, so the status does not affect
                        // the follow-up refresh.
                        switch (response.status) {
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Sends a sub-profile's parental-control settings. On 200, it sets requiresPin on the passed
     * SubProfile from whether the returned pin is set, writes it back to DataStore, and reports
     * true on completion. On non-200, it reports false and skips the success report. On a
     * transport failure, both doOnError and onError report false.
     */
    public void setParentalControl(
            final SubProfile subProfile,
            boolean parentalControl,
            boolean canNullRating,
            String parentalPin,
            Integer parentalRatingId,
            String devicePin,
            final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().setParentalControl(
                subProfile.id,
                parentalControl,
                canNullRating,
                parentalPin,
                parentalRatingId,
                devicePin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("setParentalControl", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("setParentalControl", e);
                        callback.onResult(false);
                    }

                    private boolean failed = false;

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();

                        if (failed)
                            return;
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // Kept in lastResponse whatever the status.
                        lastResponse = response;
                        switch (response.status) {
                            default:
                                failed = true;
                                ProgressDialogMgr.getInstance().hide();
                                callback.onResult(false);
                                break;

                            case 200:
                                // The returned ParentalControl is used only to decide requiresPin.
                                ParentalControl result = (ParentalControl) response.result;
                                // For example, when Helper.isEmpty reports the returned
                                // parentalPin empty, requiresPin becomes false. Any pin value sets
                                // it to true.
                                subProfile.requiresPin = !Helper.isEmpty(result.parentalPin);
                                // The caller's SubProfile object is changed in place before being
                                // handed to DataStore, so the caller sees the new requiresPin too.
                                DataStore.getInstance().updateSubProfile(subProfile);
                                break;
                        }
                    }
                });
    }

    /**
     * Schedules a recording for an asset. The response status is not inspected, so any completed
     * response is reported as success.
     */
    public void setRecording(int assetId, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().setRecording(assetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("setRecording", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("setRecording", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "setRecording:onCompleted");

                        ProgressDialogMgr.getInstance().hide();

                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "setRecording:onNext");
                    }
                });
    }

    /**
     * Sets a reminder for a programme and, on completion, hands the same callback to
     * loadReminders. The caller therefore hears success only after the reminder list has been
     * refreshed and saved. loadReminders shows the dialog again and hides it itself.
     */
    public void setReminder(int programId, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().setReminder(programId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("setReminder", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("setReminder", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        // The log text names getReminders although this is the setReminder
                        // completion.
                        Log.d(TAG, "getReminders:onCompleted");

                        loadReminders(callback);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "setReminder:onNext");
                    }
                });
    }

    /**
     * Shares a playlist by email. A non-200 status shows the error dialog, but onCompleted still
     * reports true, so the callback reflects only that the request completed without a transport
     * error.
     */
    public void sharePlaylist(Integer playlistId, String email, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().sharePlaylist(playlistId, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("sharePlaylist", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("sharePlaylist", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "Result: " + response.result);

                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Replaces a container's contents with the given assets. It sends the asset ids as the
     * AssetIds list in a JSON-style map, and the container type is passed separately. For example,
     * type favorites with assets 3 and 5 sends AssetIds [3, 5] and stores the returned list as the
     * featured assets. Types other than playlists and favorites store nothing.
     */
    public void updateContainer(String type, ArrayList<Asset> children, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));

        // Only ids are sent, in the same order as the children list.
        ArrayList<Integer> childIds = new ArrayList<>();
        for (Asset asset : children) {
            childIds.add(asset.id);
        }

        HashMap<String, Object> text = new HashMap<>();
        text.put("AssetIds", childIds);

        // A final copy of the type lets the anonymous observer choose where to store the response.
        final String finalType = type;
        DeodApiClient.getApiInterface().updateContainer(type, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("updateContainer", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("updateContainer", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "Result: " + response.result);

                        // A non-200 status shows the error dialog, but the store below still runs,
                        // and onCompleted still reports true.
                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }

                        // equals is called on the literal, so a null type matches neither branch
                        // and stores nothing.
                        if ("playlists".equals(finalType)) {
                            DataStore.getInstance().setListAssets((ArrayList) response.result);
                        } else if ("favorites".equals(finalType)) {
                            DataStore.getInstance().setFeaturedAssets((ArrayList) response.result);
                        }
                    }
                });
    }

    /**
     * Renames a playlist and sets its children in a single request. The body carries Title and
     * ChildIds. On response, it stores the returned playlist asset, sets the playlist's children
     * from the caller's list, and replaces any entry with the same id in the list returned by
     * getListAssets.
     */
    public void updatePlaylist(Integer playlistId, String title, final ArrayList<Asset> children, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));

        ArrayList<Integer> childIds = new ArrayList<>();
        for (Asset asset : children) {
            childIds.add(asset.id);
        }

        HashMap<String, Object> text = new HashMap<>();
        text.put("Title", title);
        text.put("ChildIds", childIds);

        DeodApiClient.getApiInterface().updatePlaylist(playlistId, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("updatePlaylist", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("updatePlaylist", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "Result: " + response.result);

                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }

                        // The result is cast to Asset whatever the status, so a non-200 response
                        // with a different result type would fail here.
                        Asset updatedAsset = (Asset) response.result;

                        DataStore.getInstance().setPlaylistsAsset(updatedAsset);
                        // The children stored are the caller's list, not anything from the
                        // response.
                        DataStore.getInstance().updatePlaylistsChildren(children);

                        ArrayList<Asset> listAssets = DataStore.getInstance().getListAssets();
                        // No break after a match, so every entry carrying the updated id is
                        // replaced.
                        for (int i = 0 ; i < listAssets.size() ; i++) {
                            Asset asset = listAssets.get(i);
                            if (asset.id == updatedAsset.id) {
                                listAssets.set(i, updatedAsset);
                            }
                        }
                    }
                });
    }

    /**
     * Sends a sub-profile's editable fields by id. A non-200 status reports false and marks
     * failure. On success, the callback runs before the progress dialog is hidden, so it sees the
     * dialog still visible.
     */
    public void updateSubProfile(
            SubProfile subProfile,
            final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().updateSubProfile(
                subProfile.id,
                subProfile.profileName,
                subProfile.name,
                subProfile.surname,
                subProfile.email,
                subProfile.mobile,
                subProfile.avatarPath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("updateSubProfile", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("updateSubProfile", e);
                        callback.onResult(false);
                    }

                    private boolean failed = false;

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        // This early return comes before the hide call, so the failed path leaves
                        // the dialog to be hidden elsewhere.
                        if (failed)
                            return;
                        callback.onResult(true);

                        Log.d(TAG, "Subprofile updated successfully");
                        ProgressDialogMgr.getInstance().hide();
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        switch (response.status) {
                            default:
                                failed = true;
                                callback.onResult(false);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Asks the server whether the password is valid. Only the response status decides the result:
     * 200 becomes true on completion, and anything else is reported as false at once.
     */
    public void validatePassword(String password, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().validatePassword(password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("validatePassword", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("validatePassword", e);
                        callback.onResult(false);
                    }

                    private boolean failed = false;

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        if (failed)
                            return;
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        lastResponse = response;
                        switch (response.status) {
                            default:
                                failed = true;
                                ProgressDialogMgr.getInstance().hide();
                                callback.onResult(false);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Adds an item to a container identified by type and a numeric code through the
     * addToContainerByType endpoint. A non-200 status shows the error dialog, yet completion still
     * reports true.
     */
    public void addToContainerByCode(String containerType, Integer code, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().addToContainerByType(containerType, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("addToContainer", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("addToContainer", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "Result: " + response.result);

                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Adds one asset to a playlist through the addToPlaylist endpoint. As with the other container
     * adds, a non-200 status shows the error dialog and completion still reports true.
     */
    public void addToContainer(Integer playlistId, Integer assetId, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().addToPlaylist(playlistId, assetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("addToContainer", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("addToContainer", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "Result: " + response.result);

                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Cancels a subscription and then reopens the active-packages screen without fetching
     * subscriptions first.
     */
    public void cancelSubscription(int subscriptionId) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().cancelSubscription(subscriptionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("cancelSubscription", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("cancelSubscription", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "cancelSubscription:onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_ACTIVE_PACKAGES, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "cancelSubscription:onNext");
                    }
                });
    }

    /**
     * Sends a device's new name. It follows the same flow as updateSubProfile: non-200 reports
     * false and marks failure, and on success the callback runs before the dialog is hidden.
     */
    public void changeDeviceName(Device device, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().changeDeviceName(device.id, device.name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("changeDeviceName", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("changeDeviceName", e);
                        callback.onResult(false);
                    }

                    private boolean failed = false;

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        if (failed)
                            return;
                        callback.onResult(true);

                        Log.d(TAG, "Device name changed successfully");
                        ProgressDialogMgr.getInstance().hide();
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        switch (response.status) {
                            default:
                                failed = true;
                                callback.onResult(false);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Changes the password. Here doOnError only hides the dialog, so a transport failure reports
     * false once, from onError. On success, the callback gets true first and then a translated
     * success dialog is shown.
     */
    public void changePassword(String oldPass, String newPass, String confirmPass, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().changePassword(oldPass, newPass, confirmPass)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("changePassword", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("changePassword", e);
                        callback.onResult(false);
                    }

                    private boolean failed = false;

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        if (failed)
                            return;
                        callback.onResult(true);

                        // showResultDialog does not translate, so the translated text is passed
                        // in.
                        showResultDialog(DataStore.getInstance().translate("_Success_"));
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        lastResponse = response;
                        switch (response.status) {
                            default:
                                failed = true;
                                ProgressDialogMgr.getInstance().hide();
                                callback.onResult(false);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Creates a playlist from a title and asset ids, then stores the server result as the list
     * assets, replacing the previous list.
     */
    public void createPlaylist(String title, ArrayList<Integer> assetIds, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));

        DeodApiClient.getApiInterface().createPlaylist(title, assetIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("createPlaylist", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("editProfile", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "Result: " + response.result);

                        // A non-200 status shows the error dialog but still stores the result and
                        // still reports true on completion.
                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }

                        DataStore.getInstance().setListAssets((ArrayList) response.result);
                    }
                });
    }

    /**
     * Creates a sub-profile, gated by the device PIN. On 200, the returned SubProfile is appended
     * to DataStore's sub-profiles. On non-200, the callback gets false and the success report is
     * skipped. On success, the callback runs before the dialog is hidden.
     */
    public void createSubProfile(
            SubProfile subProfile,
            String devicePin,
            final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().createSubProfile(
                subProfile.profileName,
                subProfile.name,
                subProfile.surname,
                subProfile.email,
                subProfile.mobile,
                subProfile.avatarPath,
                devicePin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("createSubProfile", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("createSubProfile", e);
                        callback.onResult(false);
                    }

                    private boolean failed = false;

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");
                        if (failed)
                            return;
                        callback.onResult(true);

                        Log.d(TAG, "Subprofile created successfully");
                        ProgressDialogMgr.getInstance().hide();
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        switch (response.status) {
                            default:
                                failed = true;
                                callback.onResult(false);
                                break;

                            case 200:
                                DataStore.getInstance().addSubProfile((SubProfile) response.result);
                                break;
                        }
                    }
                });
    }

    /**
     * Deletes a recording by id. The status is not checked, so any completed response is reported
     * as success.
     */
    public void deleteRecording(int recordingId, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().deleteRecording(recordingId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("deleteRecording", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("deleteRecording", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "deleteRecording:onCompleted");

                        ProgressDialogMgr.getInstance().hide();

                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "deleteRecording:onNext");
                    }
                });
    }

    /**
     * Deletes a reminder, then hands the callback to loadReminders, so success is reported only
     * after the saved reminder list has been refreshed.
     */
    public void deleteReminder(int reminderId, final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().deleteReminder(reminderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("deleteReminder", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("deleteReminder", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "deleteReminder:onCompleted");

                        loadReminders(callback);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "deleteReminder:onNext");
                    }
                });
    }

    /**
     * Deletes a sub-profile, gated by the device PIN, then reloads sub-profiles. That reload opens
     * the sub-profile screen and hides the dialog shown here. There is no callback, so failures
     * only log and hide the dialog.
     */
    public void deleteSubProfile(
            long subProfileId,
            final String devicePin) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().deleteSubProfile(subProfileId, devicePin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("deleteSubProfile", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("deleteSubProfile", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");

                        Log.d(TAG, "Subprofile deleted successfully");
                        // Uses the static instance, so the reload runs on the manager constructed
                        // last.
                        AccountMgr.getInstance().loadSubProfiles();
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);
                    }
                });
    }

    /**
     * Sends new profile details, gated by the device PIN. The callback only ever receives false,
     * from the error paths. On completion, the method switches to the activation screen with the
     * last showScreen argument set to true, hides the soft keyboard for v's window, and hides the
     * dialog.
     */
    public void editProfile(
            final View v,
            String newUsername,
            String newName,
            String newMobileNumber,
            String newEmail,
            String devicePin,
            final OnTaskCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));

        DataStore.getInstance().isMobileClient();

        DeodApiClient.getApiInterface().editProfile(newUsername, newName, newMobileNumber, newEmail, devicePin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("editProfile", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("editProfile", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");

                        // Runs on completion even when onNext saw a non-200 status and showed an
                        // error dialog, since that status does not stop completion.
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.ACTIVATION, null, true);

                        // The window token comes from v, so v must still be attached to a window
                        // when the request completes.
                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        ProgressDialogMgr.getInstance().hide();
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "Result: " + response.result);

                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                showErrorDialog(response.error.key);
                                break;

                            case 200:
                                break;
                        }
                    }
                });
    }

    /**
     * Fetches the wallet balance, stores it as a WalletBalance, and opens the account-balance
     * screen. Errors are only logged and hide the dialog.
     */
    public void getCobiWalletBalance() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getCobiWalletBalance()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        Log.d(TAG, "doOnError: " + e.getMessage());
                        ProgressDialogMgr.getInstance().hide();
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogMgr.getInstance().hide();
                        Log.d(TAG, "getCOBIWalletBalance:onError: " + e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getCOBIWalletBalance:onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_ACCOUNT_BALANCE, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "getCOBIWalletBalance:onNext");

                        DataStore.getInstance().setWalletBalance((WalletBalance) response.result);
                    }
                });
    }

    /**
     * Loads the avatar list and opens avatar selection. This method does not show the loading
     * dialog itself, but it hides the dialog on completion and on non-200.
     */
    public void getAvatars() {
        // Avatars

        DeodApiClient.getApiInterface().getAvatars()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getAvatars", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getAvatars", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_AVATAR_SELECT, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                break;

                            case 200:
                                break;
                        }
                        // Stored even after a non-200 status, and the selection screen still opens
                        // on completion.
                        DataStore.getInstance().setAvatars((ArrayList) response.result);
                    }
                });
    }

    /**
     * Fetches the cobi profile string into the cobiProfile field and passes it to the callback:
     * true with the new value on completion, false with the old value on failure. Both doOnError
     * and onError call back on failure, so the caller hears false twice.
     */
    public void getCobiProfile(final OnGetCobiProfileCompleted callback) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getCobiProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getCOBIProfile", e);
                        callback.onResult(false, cobiProfile);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getCOBIProfile", e);
                        callback.onResult(false, cobiProfile);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true, cobiProfile);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        // The result is cast to String without a status check. If several values
                        // arrive, the last one before completion wins.
                        cobiProfile = (String) response.result;
                    }
                });
    }

    /**
     * Fetches several containers one after another and stores the playlists and favorites results
     * in DataStore, then reports true. An empty list completes at once, so only the dialog hide
     * and a true callback happen.
     */
    public void getContainers(final ArrayList<String> arrayList, final OnTaskCompleted callback) {
        containerIndex = 0;

        // Emits each requested container type in list order.
        Observable<String> itemsObservable = Observable.from(arrayList);

        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));

        // concatMap subscribes to each getContainer request only after the previous one has
        // finished, so responses come back in the same order as arrayList. That ordering is what
        // lets containerIndex pair each response with its type. For example, [playlists,
        // favorites] stores the first response as list assets and the second as featured assets.
        itemsObservable.concatMap(new Func1<String, Observable<ApiResponse<ArrayList<Asset>>>>() {

            @Override
            public Observable<ApiResponse<ArrayList<Asset>>> call(String id) {
                return DeodApiClient.getApiInterface().getContainer(id);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getContainers", e);
                        callback.onResult(false);
                    }
                })
                .subscribe(new Observer<ApiResponse<ArrayList<Asset>>>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getContainers", e);
                        callback.onResult(false);
                    }

                    @Override
                    public void onCompleted() {
                        ProgressDialogMgr.getInstance().hide();
                        callback.onResult(true);
                    }

                    @Override
                    public void onNext(ApiResponse<ArrayList<Asset>> response) {
                        Log.d(TAG, "getContainers:onNext");

                        // responses arrive in the order of the requested container types
                        if (arrayList.get(containerIndex).contentEquals("playlists")) {
                            DataStore.getInstance().setListAssets(response.result);
                        } else if (arrayList.get(containerIndex).contentEquals("favorites")) {
                            DataStore.getInstance().setFeaturedAssets(response.result);
                        }
                        // Advanced for every response, including types matched by neither branch,
                        // so later responses still line up with their types.
                        containerIndex++;
                    }
                });
    }

    /**
     * Loads the device list and opens the devices screen. It also passes the metadata's delete
     * value to setAuthenticated. It runs both on its own and after removeDevice.
     */
    public void getDevices() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getDevices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getDevices", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getDevices", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");

                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DEVICES, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // Only a default branch with no statements, so the status has no effect.
                        switch (response.status) {
                            default:
                                break;
                        }

                        DataStore.getInstance().setDevices((ArrayList) response.result);
                        // The metadata flag named delete is what is stored through
                        // setAuthenticated.
                        DataStore.getInstance().setAuthenticated(response.metaData.delete);
                    }
                });
    }

    /**
     * Opens one playlist. It stores the given playlist asset and the children returned by the
     * server, then shows the playlist screen. The asset passed in is stored as it is, not replaced
     * with server data.
     */
    public void getMyPlaylist(final Asset playlistAsset) {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getMyPlaylist(playlistAsset.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // Prints the full stack trace, since onApiError logs only the API name.
                        e.printStackTrace();
                        onApiError("getMyPlaylist", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        onApiError("getMyPlaylist", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getMyPlaylist:onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_PLAYLIST, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "getMyPlaylist:onNext" + response);

                        DataStore.getInstance().setPlaylistsAsset(playlistAsset);
                        // The response list becomes the playlist's children directly, without a
                        // status check.
                        DataStore.getInstance().updatePlaylistsChildren((ArrayList) response.result);
                    }
                });
    }

    /**
     * Loads operator data as an OperatorResult and opens its screen. The endless scroll built in
     * setupOperatorDataView calls the same endpoint to append rows.
     */
    public void getOperatorData() {
        ProgressDialogMgr.getInstance().show(DataStore.getInstance().translate("_Loading_"));
        DeodApiClient.getApiInterface().getOperatorData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        e.printStackTrace();
                        onApiError("getOperatorData", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        onApiError("getOperatorData", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getOperatorData:onCompleted");
                        ProgressDialogMgr.getInstance().hide();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_OPERATOR_DATA, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "getOperatorData:onNext" + response);

                        DataStore.getInstance().setUserOperators((OperatorResult) response.result);
                    }
                });
    }

    /**
     * Second step of the loadRatings chain. It does not show the loading dialog itself, relying on
     * the one loadRatings left visible, and hides it on completion. It stores the sub-profile's
     * ParentalControl, logs which fields are set, then opens the parental-control screen.
     */
    public void getParentalControl(final long id) {
        DeodApiClient.getApiInterface().getParentalControl(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        onApiError("getParentalControl", e);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        onApiError("getParentalControl", e);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted");

                        ProgressDialogMgr.getInstance().hide();

                        // Read back from DataStore after onNext stored it. With a non-200
                        // response, this is whatever that response's result held.
                        ParentalControl parentalControl = DataStore.getInstance().getParentalControl();
                        if (!Helper.isEmpty(parentalControl.parentalControl)) {
                            Log.d(TAG, "parentalControl: " + parentalControl.parentalControl);
                        } else {
                            Log.d(TAG, "parentalControl is null");
                        }

                        // Only whether a PIN exists is logged, not its value.
                        if (!Helper.isEmpty(parentalControl.parentalPin)) {
                            Log.d(TAG, "parentalPin is set");
                        } else {
                            Log.d(TAG, "parentalPin is null");
                        }

                        if (!Helper.isEmpty(parentalControl.parentalRatingId)) {
                            Log.d(TAG, "parentalRatingId: " + parentalControl.parentalRatingId);
                        } else {
                            Log.d(TAG, "parentalRatingId is null");
                        }

                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_SUBPROFILE_PARENTAL_CONTROL, null, false);
                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "status: " + response.status);

                        // A non-200 status hides the dialog, but the result is still stored and
                        // onCompleted still logs and opens the screen.
                        switch (response.status) {
                            default:
                                ProgressDialogMgr.getInstance().hide();
                                break;

                            case 200:
                                break;
                        }

                        DataStore.getInstance().setParentalControl((ParentalControl) response.result);
                    }
                });
    }
}
