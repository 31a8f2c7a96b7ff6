package tv.galderel.vod.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Reminder;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Token;
import tv.galderel.vod.data.models.api.User;
import tv.galderel.vod.data.models.download.DownloadSettings;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.data.models.download.UserBasedAssetCache;
import tv.galderel.vod.data.models.offline.OfflineData;
import tv.galderel.vod.download.ScheduledDownload;
import tv.galderel.vod.fragments.ScreenMgr;

/**
 * The user's data kept on the device: programme reminders, download settings, the scheduled
 * download queue and the assets cached for downloads. Everything is stored as JSON in the
 * preferences file "tv.galderel.vod", so DeodService (its timer thread included) reads what the
 * screens saved. Users are told apart by id and partnerId.
 */
public class UserDataMgr {
    private static final String TAG = UserDataMgr.class.getSimpleName();
    private static final String PREFS = "tv.galderel.vod";
    private static final String KEY_REMINDERS = "Reminders";
    private static final String KEY_REMINDER_TEMPLATE = "ReminderTemplate";
    private static final String KEY_REMINDER_OFFSET = "ReminderOffset";
    private static final String KEY_DOWNLOAD_SETTINGS = "DownloadSettings";
    private static final String KEY_SCHEDULED_DOWNLOADS = "ScheduledDownloads";
    private static final String KEY_ASSET_CACHES = "AssetCaches";
    private static final String KEY_OFFLINE_DATA = "OfflineData";

    /** Seconds before the programme start at which a reminder fires. */
    private static final int DEFAULT_REMINDER_OFFSET = 300;
    private static final String DEFAULT_REMINDER_TEMPLATE = "{{program}} starts soon on {{channel}}";

    private static UserDataMgr instance;

    private final Gson gson = new Gson();
    private volatile boolean appInForeground = false;

    private UserDataMgr() {
    }

    public static synchronized UserDataMgr getInstance() {
        if (instance == null) {
            instance = new UserDataMgr();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private <T> T read(Context context, String key, Type type) {
        String json = prefs(context).getString(key, "");
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "unreadable " + key + ": " + e.getMessage());
            return null;
        }
    }

    private void write(Context context, String key, Object value) {
        prefs(context).edit().putString(key, gson.toJson(value)).commit();
    }

    private static boolean sameUser(User a, User b) {
        return a != null && b != null && a.id == b.id && a.partnerId == b.partnerId;
    }

    private static boolean sameVideo(AssetVideo a, AssetVideo b) {
        return a != null && b != null && a.id == b.id
                && equal(a.name, b.name) && equal(a.videoRole, b.videoRole);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---- app state

    public boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * MainActivity reports when it comes to the front and when it leaves it.
     */
    public void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    // ---- reminders

    public ArrayList<Reminder> getReminders(Context context) {
        ArrayList<Reminder> reminders = read(context, KEY_REMINDERS, new TypeToken<ArrayList<Reminder>>() {}.getType());
        return reminders != null ? reminders : new ArrayList<Reminder>();
    }

    public synchronized void saveReminders(Context context, ArrayList<Reminder> reminders) {
        write(context, KEY_REMINDERS, reminders != null ? reminders : new ArrayList<Reminder>());
    }

    public int getReminderOffsetSeconds(Context context) {
        return prefs(context).getInt(KEY_REMINDER_OFFSET, DEFAULT_REMINDER_OFFSET);
    }

    /**
     * The Mustache template of the reminder message (keys "program" and "channel").
     */
    public String getReminderTemplate(Context context) {
        String template = prefs(context).getString(KEY_REMINDER_TEMPLATE, "");
        return (template == null || template.isEmpty()) ? DEFAULT_REMINDER_TEMPLATE : template;
    }

    /**
     * Stores the reminder text of the server's resource strings as the template. A key that has
     * no translation comes back as the key itself and is not stored.
     */
    public void setReminderAlertBody(Activity activity, String body) {
        if (body == null || body.isEmpty() || (body.startsWith("_") && body.endsWith("_"))) {
            return;
        }
        prefs(activity).edit().putString(KEY_REMINDER_TEMPLATE, body).commit();
    }

    // ---- download settings

    public DownloadSettings getDownloadSettings(Context context) {
        DownloadSettings settings = read(context, KEY_DOWNLOAD_SETTINGS, DownloadSettings.class);
        return settings != null ? settings : new DownloadSettings();
    }

    public void saveDownloadSettings(Context context, DownloadSettings settings) {
        write(context, KEY_DOWNLOAD_SETTINGS, settings != null ? settings : new DownloadSettings());
    }

    // ---- scheduled downloads

    public ArrayList<ScheduledDownload> getScheduledDownloads(Context context) {
        ArrayList<ScheduledDownload> list = read(context, KEY_SCHEDULED_DOWNLOADS, new TypeToken<ArrayList<ScheduledDownload>>() {}.getType());
        return list != null ? list : new ArrayList<ScheduledDownload>();
    }

    public ArrayList<ScheduledDownload> getScheduledDownloads(Context context, User user) {
        ArrayList<ScheduledDownload> result = new ArrayList<>();
        for (ScheduledDownload download : getScheduledDownloads(context)) {
            if (sameUser(download.user, user)) {
                result.add(download);
            }
        }
        return result;
    }

    /**
     * Puts the video at the end of the user's download queue; DeodService starts it in the next
     * download window. A video already queued for the user is not added twice.
     */
    public synchronized void addScheduledDownload(Activity activity, User user, Token token, Asset asset, AssetVideo assetVideo) {
        if (user != null && assetVideo != null && findScheduledDownload(activity, user, assetVideo) == null) {
            DownloadableVideoData videoData = new DownloadableVideoData();
            videoData.user = user;
            videoData.asset = asset;
            videoData.assetVideo = assetVideo;
            videoData.token = token;
            // the session is fetched when the download starts
            videoData.sessionInfo = new SessionInfo();
            videoData.isScheduled = true;
            videoData.isPausedByUser = false;

            ScheduledDownload scheduledDownload = new ScheduledDownload();
            scheduledDownload.user = user;
            scheduledDownload.asset = asset;
            scheduledDownload.assetVideo = assetVideo;
            scheduledDownload.videoData = videoData;

            ArrayList<ScheduledDownload> list = getScheduledDownloads(activity);
            list.add(scheduledDownload);
            write(activity, KEY_SCHEDULED_DOWNLOADS, list);
            // the downloads screen lists the user's cached assets, also before the download starts
            DeodServiceClient.getInstance().getService().cacheAsset(user, asset);
        }
        // the button that asked for it locked the screen
        ScreenMgr screenMgr = ScreenMgr.getInstance();
        if (screenMgr != null) {
            screenMgr.unlock();
        }
    }

    public ScheduledDownload findScheduledDownload(Context context, User user, AssetVideo assetVideo) {
        for (ScheduledDownload download : getScheduledDownloads(context)) {
            if (sameUser(download.user, user) && sameVideo(download.assetVideo, assetVideo)) {
                return download;
            }
        }
        return null;
    }

    public ScheduledDownload getScheduledDownload(Context context, User user, AssetVideo assetVideo) {
        return findScheduledDownload(context, user, assetVideo);
    }

    public synchronized void removeScheduledDownload(Context context, ScheduledDownload scheduledDownload) {
        if (scheduledDownload == null) {
            return;
        }
        ArrayList<ScheduledDownload> list = getScheduledDownloads(context);
        Iterator<ScheduledDownload> it = list.iterator();
        while (it.hasNext()) {
            ScheduledDownload download = it.next();
            if (sameUser(download.user, scheduledDownload.user) && sameVideo(download.assetVideo, scheduledDownload.assetVideo)) {
                it.remove();
            }
        }
        write(context, KEY_SCHEDULED_DOWNLOADS, list);
    }

    public synchronized void removeScheduledAssetDownloads(Context context, User user, int assetId) {
        ArrayList<ScheduledDownload> list = getScheduledDownloads(context);
        Iterator<ScheduledDownload> it = list.iterator();
        while (it.hasNext()) {
            ScheduledDownload download = it.next();
            if (sameUser(download.user, user) && download.asset != null && download.asset.id == assetId) {
                it.remove();
            }
        }
        write(context, KEY_SCHEDULED_DOWNLOADS, list);
    }

    // ---- assets cached for the downloads screen

    public ArrayList<UserBasedAssetCache> getAssetCaches(Context context) {
        ArrayList<UserBasedAssetCache> caches = read(context, KEY_ASSET_CACHES, new TypeToken<ArrayList<UserBasedAssetCache>>() {}.getType());
        return caches != null ? caches : new ArrayList<UserBasedAssetCache>();
    }

    /**
     * Null when nothing was cached for the user.
     */
    public UserBasedAssetCache getAssetCache(Context context, User user) {
        for (UserBasedAssetCache cache : getAssetCaches(context)) {
            if (sameUser(cache.user, user)) {
                return cache;
            }
        }
        return null;
    }

    public void saveAssetCaches(Context context, ArrayList<UserBasedAssetCache> caches) {
        write(context, KEY_ASSET_CACHES, caches != null ? caches : new ArrayList<UserBasedAssetCache>());
    }

    // ---- user

    /**
     * The user saved with the offline data (OfflineModeMgr.saveOfflineData), or null when the
     * user was logged out.
     */
    public User loadUser(Context context) {
        OfflineData offlineData = read(context, KEY_OFFLINE_DATA, OfflineData.class);
        return offlineData != null ? offlineData.user : null;
    }

    /**
     * Drops what belongs to the logged-in user on logout: the reminders. Downloads and their
     * queue stay, they are kept per user.
     */
    public void clearUserData(Context context) {
        prefs(context).edit().remove(KEY_REMINDERS).commit();
    }
}
