/*
 * Caches the app settings, resource strings, root collection and logged-in user as one Gson JSON
 * string in private SharedPreferences, and restores them so the app can start without a
 * connection. saveOfflineData writes the cache from DataStore and AuthMgr. loadOfflineData reads
 * it back, pushes it into DataStore, DisplayMgr and UIConfigMgr, and switches ScreenMgr into
 * offline mode. tryGetOnline starts application initialization again behind a loading dialog and
 * reports the outcome through OnTriedGetOnline.
 */
package tv.galderel.vod.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.models.offline.OfflineData;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;

public class OfflineModeMgr {
    private static OfflineModeMgr instance;
    private static final String TAG = OfflineModeMgr.class.getSimpleName();
    private DataStore dataStore;
    private Activity activity;

    public OfflineModeMgr(Activity activity) {
        instance = this;
        this.activity = activity;
        dataStore = DataStore.getInstance();
    }

    public static OfflineModeMgr getInstance() {
        return instance;
    }

    public boolean loadOfflineData() {
        Log.d(TAG, "Get latest user status - logged in or not");
        Log.d(TAG, "If user logged in get resource string and home tree from cache");

        OfflineData offlineData = readOfflineData();
        // readOfflineData yields null when nothing was ever saved, so a false result means there
        // is no cache and no state was changed.
        if (offlineData != null) {
            DataStore.getInstance().setResourceStrings(offlineData.resourceStrings);
            DataStore.getInstance().setRootCollection(offlineData.rootCollection);
            DisplayMgr.getInstance().applySettings(offlineData.appSettings);
            UIConfigMgr.getInstance().applySettings(offlineData.appSettings);
            // A cached user marks the session as logged in; without one the login flag is left as
            // it is.
            if (offlineData.user != null) {
                AuthMgr.setLoggedIn(true);
                Log.d(TAG, "cached username: " + offlineData.user.username);
            } else {
                Log.d(TAG, "Logged out before");
            }
            Log.d(TAG, "cached root collection name: " + offlineData.rootCollection.name);
            ScreenMgr.getInstance().setOfflineMode(true);
            return true;
        }
        return false;
    }

    /**
     * Loads the cached data when there is some (see loadOfflineData), so the app can start from
     * it without a connection.
     */
    public boolean isOfflineDataAvailable() {
        return loadOfflineData();
    }

    public OfflineData readOfflineData() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("tv.galderel.vod", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("OfflineData", "");
        // Gson returns null for the empty default string, and that null is how a missing cache is
        // reported.
        return gson.fromJson(json, OfflineData.class);
    }


    public void saveOfflineData() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("tv.galderel.vod", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        DataStore dataStore = DataStore.getInstance();
        OfflineData offlineData = new OfflineData();

        offlineData.appSettings = dataStore.getApplicationSettings();
        offlineData.resourceStrings = dataStore.getResourceStrings();
        offlineData.rootCollection = dataStore.getRootCollection();
        // The user is stored only while logged in, and that stored user is what later tells
        // loadOfflineData to restore the login.
        if (AuthMgr.isLoggedIn()) {
            offlineData.user = AuthMgr.getInstance().getToken().user;
        }

        Gson gson = new Gson();
        String json = gson.toJson(offlineData);
        // commit writes synchronously, so the cache is on disk when this method returns.
        editor.putString("OfflineData", json).commit();
    }

    public void tryGetOnline(OnTriedGetOnline triedGetOnline) {
        ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));
        // Shows a loading dialog first. triedGetOnline is handed on to
        // TryGetOnlineApplicationListener together with this manager.
        ApplicationMgr.getInstance().initialize(new TryGetOnlineApplicationListener(this, triedGetOnline));
    }

    /**
     * Receives the outcome of tryGetOnline through the listener that tryGetOnline creates.
     */
    public interface OnTriedGetOnline {
        void onResult(boolean success);
    }
}
