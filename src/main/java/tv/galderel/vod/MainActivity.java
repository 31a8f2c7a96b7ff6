package tv.galderel.vod;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.galderel.vod.auth.SecurityMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.components.customViews.DialogTVDropDownOptions;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.ErrorWarningDialogMgr;
import tv.galderel.vod.data.ProgressDialogMgr;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.mediaplayer.MediaService;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

/**
 * The app's only screen host. It creates the managers that belong to this activity, binds
 * DeodService, connects to MediaService (so that playback started from a screen has a media
 * controller) and opens the splash screen, which leads to the country choice or the home screen.
 * A deep link it was started with is kept in DeodApplication.pendingSearchUri for the start-up.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /** Local broadcast DeodService sends when a programme reminder is due (extra "message"). */
    public static final String ACTION_REMINDER = "reminder";

    private MediaBrowserCompat mediaBrowser;
    private DeodServiceClient deodServiceClient;

    private final BroadcastReceiver reminderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d(TAG, "reminder: " + message);
            String title = DataStore.getInstance().translate("_Reminder_");
            if (title == null || title.contentEquals("_Reminder_")) {
                title = getString(R.string.start_reminder_title);
            }
            ErrorWarningDialogMgr.getInstance().showDialog(title, null, message);
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            Log.d(TAG, "media browser connected");
            try {
                MediaControllerCompat controller = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
                MediaControllerCompat.setMediaController(MainActivity.this, controller);
            } catch (RemoteException e) {
                Log.e(TAG, "could not create the media controller", e);
            }
        }

        @Override
        public void onConnectionSuspended() {
            Log.d(TAG, "media browser connection suspended");
            MediaControllerCompat.setMediaController(MainActivity.this, null);
        }

        @Override
        public void onConnectionFailed() {
            Log.e(TAG, "media browser connection failed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are not restored: the app always starts again from the splash screen, which
        // needs the managers created below.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        keepDeepLink(getIntent());

        new TenantMgr(this);
        new UIConfigMgr(this);
        new DisplayMgr(this);
        new ErrorWarningDialogMgr(this);
        new ProgressDialogMgr(this);
        new ImageLoader(this);
        new ComponentFactory(this);
        new DialogDownloadWatchOptions();
        new DialogTVDropDownOptions();
        new SecurityMgr();
        UserDataMgr.getInstance();
        // the download settings screens edit the saved settings through the DataStore
        DataStore.getInstance().setDownloadSettings(UserDataMgr.getInstance().getDownloadSettings(this));
        new ScreenMgr(this, R.id.flContainer, R.id.flMenuContainer);
        deodServiceClient = new DeodServiceClient(getApplicationContext());

        LocalBroadcastManager.getInstance(this).registerReceiver(reminderReceiver, new IntentFilter(ACTION_REMINDER));

        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), connectionCallback, null);
        mediaBrowser.connect();

        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.SPLASH, null, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // a link opened while the app runs: start over so that the start-up opens it
        if (keepDeepLink(intent)) {
            ScreenMgr.getInstance().restart();
        }
    }

    /**
     * Keeps the link of a VIEW intent for Helper.initializeApp. Returns whether there was one.
     */
    private boolean keepDeepLink(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                Log.d(TAG, "deep link: " + data);
                ((DeodApplication) getApplication()).pendingSearchUri = data;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        UserDataMgr.getInstance().setAppInForeground(true);
    }

    @Override
    protected void onStop() {
        UserDataMgr.getInstance().setAppInForeground(false);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // the screens read the new metrics when they lay themselves out again
        DisplayMgr.getInstance().refresh(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // passes the results (e.g. Google sign-in) on to the fragments
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ScreenMgr.getInstance().goBack();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reminderReceiver);
        ProgressDialogMgr.getInstance().hide();
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        if (deodServiceClient != null) {
            deodServiceClient.unbind();
        }
        super.onDestroy();
    }
}
