/*
 * Plays one video in a full-screen activity, either a streamed source chosen from the session
 * passed in the intent or a downloaded item looked up by its download id. onCreate builds the
 * player view, reads the intent, fills the playlist and sets up a custom title bar. Player
 * callbacks become player events posted to the API. For streams, two one-second handler loops send
 * periodic bookmarks and keep-alive calls; onPause stops them and onResume restarts them. A third
 * loop runs between onStart and onStop: near the end of the video it fetches the next asset and
 * shows a countdown bar that opens it, and a phone state listener closes playback when roaming is
 * detected.
 */
package tv.galderel.vod.hssPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.hss.views.HSSPlayerView;
import com.cytavex.hss.views.HSSPlayerViewListeners;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.auth.SecurityMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.customViews.TextViewMenu;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.PlayerApiClient;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Video;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.exoplayer.SharedExoPlayer;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.DeodIcon;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Acts as every listener the player view accepts, so playback callbacks, adaptive level changes
 * and close requests all arrive on this activity. The state shared by the loops and callbacks
 * (sessionInfo, mediaPath, nextVideo and the tick counters) is plain fields without locking.
 */
@SuppressLint("NewApi")
public class HSSPlayerActivity
        extends AppCompatActivity
        implements
        HSSPlayerViewListeners.OnCloseEventListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        LgyPlayer.AdaptiveStreamingListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        HSSPlayerViewListeners.OnOpenItemListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = HSSPlayerActivity.class.getSimpleName();
    private HSSPlayerView playerView = null;
    private Toolbar toolbar;

    /**
     * Source handed to the playlist item and to each keep-alive call; stays null when readIntent
     * finds no usable video.
     */
    private String mediaPath = null;
    /**
     * License custom data copied from the session and attached to the stream's license request in
     * onCreate.
     */
    private String encodedAuthXml = null;
    /**
     * downloadId stays -1 for streams, and any value of 0 or more selects offline playback.
     * maxDuration is 24*60*60*1000 = 86,400,000 ms. startPosition is in milliseconds. Both are
     * cast to int for the playlist item.
     */
    private long downloadId = -1, maxDuration = 24*60*60*1000, startPosition = 0;
    private SessionInfo sessionInfo;
    private RelativeLayout nextBar;
    private TelephonyManager telephonyManager;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so roaming is only
     * watched while the activity is in front.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Reads the download id and session, then picks the first video source. It prefers DASH for
     * the session's video role and falls back to HLS for that role only when no DASH source of any
     * role exists. With one DASH video for another role and none for this role, the list stays
     * empty, no fallback runs and mediaPath stays null.
     */
    private void readIntent() {
        downloadId = this.getIntent().getLongExtra("downloadId", -1);
        sessionInfo = (SessionInfo) this.getIntent().getSerializableExtra("SessionInfo");

        if (sessionInfo == null) return;

        Uri videoUri = null;

        if (!Helper.isEmpty(sessionInfo.videos)) {
            ArrayList<Video> videoSources = Helper.filterVideosByRoleAndFormat(sessionInfo.videos, sessionInfo.assetVideo.videoRole, "dash");
            if (Helper.isEmpty(videoSources) && Helper.isEmpty(Helper.filterVideosByFormat(sessionInfo.videos, "dash")))
                videoSources = Helper.filterVideosByRoleAndFormat(sessionInfo.videos, sessionInfo.assetVideo.videoRole, "hls");

            // Only the first element is used; the loop exits after one pass.
            for (Video video : videoSources) {
                videoUri = Uri.parse(video.url);
                Log.i(TAG, "Video uri: " + videoUri);
                break;
            }
        }

        // Content URIs are resolved to a file path through MediaStore. Other URIs with a scheme
        // are passed on whole, and bare paths keep only their path part. Without a source the
        // player reports an open error instead of crashing here.
        if (videoUri == null) return;
        if (videoUri.getScheme() != null && videoUri.getScheme().equalsIgnoreCase("content")) {
            mediaPath = getDataPath(videoUri);
        } else if (videoUri.getScheme() != null)
            mediaPath = videoUri.toString();
        else
            mediaPath = videoUri.getPath();

        // seekTime is in seconds, so 12.5 becomes a start of 12500 ms. Videos marked
        // ignoreSeekTime, such as the next asset chosen in fetchNextAsset, start from position 0.
        double seekTime = sessionInfo.seekTime;
        if (seekTime > 0 && !sessionInfo.assetVideo.ignoreSeekTime)
            startPosition = (long) (seekTime * 1000);

        Log.d(TAG, "encodedAuthXml set: " + (sessionInfo.encodedAuthXml != null));
        encodedAuthXml = sessionInfo.encodedAuthXml;
    }

    /**
     * Counts one-second runs of bookmarkRunnable. It is reset by each sent bookmark and by each
     * completed bookmark request, including those from the play/pause button and onPause.
     */
    private int bookmarkTicks = 0;
    /**
     * Once true, a queued run of bookmarkRunnable does not repost itself; onPause sets it and
     * onResume clears it and restarts the loop.
     */
    boolean bookmarkStopped = false;

    private void resetBookmarkTicks() {
        bookmarkTicks = 0;
    }

    /**
     * Runs once a second on the main thread. The counter only advances while player.isPlaying() holds.
     * After 30 increments the 31st run sends a "play" bookmark, so roughly every 31 seconds. The
     * counter is reset at once and again when the request completes.
     */
    Runnable bookmarkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (playerView != null && playerView.getPlayer() != null) {
                    HSSPlayer player = playerView.getPlayer();
                    if (player.isPlaying()) {
                        if (bookmarkTicks >= 30) {
                            // The position is divided by 1000 so the session carries seconds, the
                            // unit readIntent expects for seekTime.
                            sessionInfo.seekTime = player.getPosition() / 1000;

                            Log.d(TAG, "currentPos: " + sessionInfo.seekTime);
                            AuthMgr.getInstance().sendBookmark(sessionInfo, "play", new AuthMgr.OnBookmarkCompleted() {
                                @Override
                                public void onBookmarkCompleted(ApiResponse apiResponse) {
                                    resetBookmarkTicks();
                                }
                            });

                            resetBookmarkTicks();
                        } else {
                            bookmarkTicks++;
                            if (playerView == null) {
                                bookmarkStopped = true;
                            }
                        }
                    }
                }
                // The repost happens whether or not the player is playing, so the loop keeps
                // polling during pauses without advancing the counter.
                if (!bookmarkStopped)
                    bookmarkHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Created during field initialisation, so its callbacks run on the thread that constructs the
     * activity, which is the main thread for an Android activity.
     */
    Handler bookmarkHandler = new Handler();

    private int keepAliveTicks = 0;
    boolean keepAliveStopped = false;

    private void resetKeepAliveTicks() {
        keepAliveTicks = 0;
    }

    /**
     * After 10 increments the 11th run fires a KeepVideoAlive call for mediaPath, so roughly every
     * 11 seconds. Unlike the bookmark loop it does not check whether the player is playing. It
     * runs only for streams, because onCreate and onResume start it only on the path with a
     * session and no download id.
     */
    Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (keepAliveTicks >= 10) {
                PlayerApiClient.FireAndForgetExecutor.execute(new PlayerApiClient.KeepVideoAlive(mediaPath));
                resetKeepAliveTicks();
            } else {
                keepAliveTicks++;
            }
            if (!keepAliveStopped)
                keepAliveHandler.postDelayed(this, 1000);
        }
    };
    Handler keepAliveHandler = new Handler();

    /**
     * Drives nextRunnable; onStart posts it and onStop removes it.
     */
    Handler nextHandler = new Handler();
    /**
     * Polls every second from onStart until onStop removes it. Remaining time is (getDuration() - getPosition()) /
     * 1000 seconds: with getDuration() = 600000 and getPosition() = 585000 that is 15, so the next asset is fetched.
     * A larger remainder, for example after seeking back, cancels any running countdown.
     */
    Runnable nextRunnable = new Runnable() {
        public void run() {
            // playerView is assigned in onCreate before onStart posts this runnable, so only the
            // player itself is checked for null.
            HSSPlayer player = playerView.getPlayer();
            // Live streams have no end to count down to, and while paused neither branch runs, so
            // a countdown already shown keeps going.
            if (player != null && !player.isLive() && player.isPlaying()) {
                long remainingSeconds = (player.getDuration() - player.getPosition())/1000;
                Log.d(TAG, "mNextRunnable " + remainingSeconds);

                if (remainingSeconds <= 16) { // 15sec before video ends, display the next video
                    // This is called every second inside the window, but nextPending makes the
                    // repeats return at once until cancelNextCountdown clears it.
                    fetchNextAsset();

                } else {
                    cancelNextCountdown();
                }
            }

            nextHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Both countDownTimer and nextSubscription are held so cancelNextCountdown can stop the
     * request and the timer together.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Set by the getAsset response. onCompletion closes the activity only while this is null;
     * otherwise the countdown opens the next video.
     */
    private AssetVideo nextVideo = null;
    private boolean nextPending = false;
    private Subscription nextSubscription = null;


    /**
     * Asks the API for the asset that follows the current one within its container (type, playlist
     * id and position). The request runs on an IO thread and results arrive on the main thread.
     * onNext chooses the video and onCompleted starts the countdown only when one was found. An
     * error leaves nextPending true, so no new request is made until cancelNextCountdown runs.
     */
    private void fetchNextAsset() {
        if (nextPending) return;

        nextPending = true;
        // Cleared first so an empty response cannot leave an older next video to be counted down
        // to.
        nextVideo = null;
        Asset asset = sessionInfo.assetVideo.asset;

        nextSubscription = DeodApiClient.getApiInterface().getAsset(asset.id, asset.getContainerType(), asset.getContainerPlaylistId(), asset.getContainerPosition())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "getAsset:onCompleted");

                        if(nextVideo != null) {
                            // The first tick shows 15100 / 1000 = 15 seconds left. The count then
                            // drops by one each second until onFinish opens the next video.
                            countDownTimer = new CountDownTimer(15100, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    // The labels are looked up inside nextBar, which setupControls
                                    // inflated, on every tick.
                                    TextView txtTitle = (TextView) nextBar.findViewById(R.id.lblTitle);
                                    TextView txtSubtitle = (TextView) nextBar.findViewById(R.id.lblSubtitle);

                                    txtTitle.setText(Html.fromHtml(getString(R.string.player_next_title, millisUntilFinished / 1000)));
                                    txtSubtitle.setText(nextVideo.asset.title);

                                }

                                public void onFinish() {
                                    // Cancelling first hides the bar and clears nextPending before
                                    // the player screen for the next video is requested and this
                                    // activity finishes.
                                    cancelNextCountdown();

                                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.PLAYER, nextVideo, false);

                                    HSSPlayerActivity.this.onClose();
                                }
                            }.start();

                            nextBar.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ApiResponse r) {
                        Log.d(TAG, "getAsset:onNext");
                        // r.result is cast to Asset. A null result leaves nextVideo null, so
                        // onCompleted starts no countdown.
                        Asset nextAsset = (Asset) r.result;
                        if (nextAsset != null) {
                            ComponentFactory cf = ComponentFactory.getInstance();
                            // Preference order is a freeview stream, then a freeview podcast, then
                            // the main stream with the first argument true. This local variable
                            // shadows the field and is copied to it below.
                            AssetVideo nextVideo = cf.getStreamVideo(false, nextAsset, "freeview");
                            if (nextVideo == null)
                                nextVideo = cf.getPodcastVideo(false, nextAsset, "freeview");
                            if (nextVideo == null)
                                nextVideo = cf.getStreamVideo(true, nextAsset, "main");

                            // Marked so that readIntent in the next player skips the saved seek
                            // time and starts at position 0.
                            if (nextVideo != null) nextVideo.ignoreSeekTime = true;

                            HSSPlayerActivity.this.nextVideo = nextVideo;
                        }
                    }

                });
    }

    /**
     * Undoes what fetchNextAsset and its countdown set up: it unsubscribes a pending request,
     * cancels the timer, hides the bar and allows a new fetch. nextVideo is left as it was. It
     * uses nextBar, so it must not run before setupControls.
     */
    private void cancelNextCountdown() {
        if (nextSubscription != null) {
            nextSubscription.unsubscribe();
            nextSubscription = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        nextBar.setVisibility(View.GONE);
        nextPending = false;
    }

    /**
     * Resolves a content URI to the file path in MediaStore's DATA column of the first row. This
     * assumes the query returns a cursor with at least one row. Through managedQuery the activity
     * manages the cursor's lifecycle.
     */
    private String getDataPath(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    /**
     * Hides the player view's own close button and controls container, then builds the title bar
     * with back, asset title and share. It sizes the audio, captions and ratio buttons, adds the
     * next bar to the player view and installs the toolbar as the action bar. It reads
     * sessionInfo.assetVideo.asset, so sessionInfo must already be set.
     */
    public void setupControls() {
        RelativeLayout controlsContainer = (RelativeLayout) findViewById(R.id.controlsContainer);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout titleBarView = (RelativeLayout) inflater.inflate(R.layout.tmpl_player_title_bar, controlsContainer, false);

        Button closeButton = controlsContainer.findViewById(R.id.closeButton);
        closeButton.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE); //This is the controls container of the PlayerView

        RelativeLayout backLayout = (RelativeLayout) titleBarView.findViewById(R.id.rlImgBack);
        RelativeLayout assetLayout = (RelativeLayout) titleBarView.findViewById(R.id.rlAssetTitle);
        RelativeLayout shareLayout = (RelativeLayout) titleBarView.findViewById(R.id.rlImgShare);

        TextView txtAssetTitle;
        ImageView imgBack, imgShare;

        int iconFontSize = (int) getResources().getDimension(R.dimen.iconFontDp);

        imgBack = (ImageView) backLayout.findViewById(R.id.imgBack);
        StateListDrawable backDrawable = new StateListDrawable();
        // The pressed and default states use the same white arrow at the same size, so pressing
        // does not change the icon.
        backDrawable.addState(new int[]{android.R.attr.state_pressed}, new IconicsDrawable(this)
                .icon(DeodIcon.Icon.gmd_left_arrow)
                .color(Color.WHITE).sizePx(iconFontSize));
        backDrawable.addState(new int[]{}, new IconicsDrawable(this)
                .icon(DeodIcon.Icon.gmd_left_arrow)
                .color(Color.WHITE).sizePx((int) getResources().getDimension(R.dimen.iconFontDp)));
        imgBack.setImageDrawable(backDrawable);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "rlImgBack");
                HSSPlayerActivity.this.onClose();
            }
        });

        txtAssetTitle = (TextViewMenu) assetLayout.findViewById(R.id.txtAssetTitle);
        txtAssetTitle.setText(sessionInfo.assetVideo.asset.name);
        txtAssetTitle.setTextColor(Color.WHITE);

        // Centres the icons vertically in the title bar. With a title height of 56 px and an icon
        // size of 24 px the top margin is (56 - 24) / 2 = 16 px.
        int iconTopMargin = ((int) getResources().getDimension(R.dimen.titleHeight) - (int) getResources().getDimension(R.dimen.iconFontDp)) / 2;
        Button ratioButton = (Button) this.findViewById(R.id.ratioButton);
        Button audioButton = (Button) this.findViewById(R.id.audioButton);
        Button captionsButton = (Button) this.findViewById(R.id.captionsButton);

        int pixels = (int) DisplayMgr.getInstance().toPixels(48, this);
        int stdPadding = (int) getResources().getDimension(R.dimen.stdPaddingX);
        RelativeLayout relativeLayout = (RelativeLayout) titleBarView.findViewById(R.id.rlToolbar);

        // Right margin for the captions button: icon size plus the 48-unit slot from DisplayMgr
        // plus six standard paddings. With 24, 144 and 16 that is 24 + 144 + 32 + 64 = 264 px.
        int buttonsRightMargin = iconFontSize + pixels + 2 * stdPadding + 4 * stdPadding;

        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) ratioButton.getLayoutParams();
        llp.topMargin = iconTopMargin;
        llp.width = iconFontSize;
        llp.height = iconFontSize;
        ratioButton.setLayoutParams(llp);
        // The ratio button is given the same size and margin as the others but is hidden.
        ratioButton.setVisibility(View.GONE);


        llp = (RelativeLayout.LayoutParams) audioButton.getLayoutParams();
        llp.topMargin = iconTopMargin;
        llp.width = iconFontSize;
        llp.height = iconFontSize;
        audioButton.setLayoutParams(llp);

        llp = (RelativeLayout.LayoutParams) captionsButton.getLayoutParams();
        llp.topMargin = iconTopMargin;
        llp.rightMargin = buttonsRightMargin;
        llp.width = iconFontSize;
        llp.height = iconFontSize;
        captionsButton.setLayoutParams(llp);

        // The title width leaves five 48-unit slots of the screen width free. A 1080 px screen
        // with 144 px slots gives 1080 - 720 = 360 px.
        int assetTitleWidth = DisplayMgr.getInstance().getScreenWidth() - 5 * pixels,
                titleWidth = assetTitleWidth;
        llp = (RelativeLayout.LayoutParams) txtAssetTitle.getLayoutParams();
        llp.width = titleWidth;
        txtAssetTitle.setLayoutParams(llp);

        imgShare = (ImageView) shareLayout.findViewById(R.id.imgShare);
        StateListDrawable shareDrawable = new StateListDrawable();
        shareDrawable.addState(new int[]{android.R.attr.state_pressed}, new IconicsDrawable(this)
                .icon(DeodIcon.Icon.gmd_share)
                .color(Color.WHITE).sizePx(iconFontSize));
        shareDrawable.addState(new int[]{}, new IconicsDrawable(this)
                .icon(DeodIcon.Icon.gmd_share)
                .color(Color.WHITE).sizePx(iconFontSize));
        imgShare.setImageDrawable(shareDrawable);
        shareLayout.setVisibility(View.VISIBLE);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "rlImgShare");
                // The share link is the base host and language, then /search/ followed by the
                // asset id and slug.
                String url = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() +
                        "/search/" + sessionInfo.assetVideo.asset.id + "/" + sessionInfo.assetVideo.asset.slug;
                Helper.shareText(HSSPlayerActivity.this, url);
            }
        });

        controlsContainer.addView(titleBarView);

        //Next bar
        nextBar = (RelativeLayout) inflater.inflate(R.layout.tmpl_player_next_bar, playerView, false);
        // Tapping the next bar skips the rest of the countdown and opens the next video at once,
        // with the same steps as the countdown's onFinish.
        nextBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelNextCountdown();

                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.PLAYER, nextVideo, false);

                HSSPlayerActivity.this.onClose();
            }
        });

        // Added as a child of the player view so it overlays the video; cancelNextCountdown hides
        // it again.
        playerView.addView(nextBar);


        //We need to configure both, our toolbar and toolbar from the HSSPlayerView
        toolbar = (Toolbar) relativeLayout.findViewById(R.id.toolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The action bar shows no title, home or custom view, which leaves the custom title bar
        // and the menu items such as the cast route button.
        ActionBar actionBar = getSupportActionBar();
        //This will set to null the app title which will cause that a null reference to text will be set
        //whenever the title is needed
        actionBar.setTitle(null);

        toolbar.setNavigationIcon(null);
        toolbar.setTitle("");

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x77000000, 0x00000000});
        gd.setCornerRadius(0f);
        //Background for the top of the player, to see the 'Cast to' and the title
        //of the asset gradiently with black.
        Helper.setBackgroundKeepPadding(titleBarView, gd);
    }

    @Override
    public void onClose() {
        finish();
    }

    /**
     * Shortcut for events that carry no value, extra data or error code.
     */
    public void reportEvent(String event) {
        reportPlayerEvent(event, null, null, null);
    }

    /**
     * Posts one player event with the session id, the platform "android", asset id, video role,
     * entitlement id, wall-clock time and playback position. Nothing is sent without a player or
     * without an asset in the session. The empty observer drops both results and failures.
     */
    public void reportPlayerEvent(String event, Integer eventValue, String additionalData, String errorCode) {
        if (playerView == null || playerView.getPlayer() == null)
            return;

        if (sessionInfo != null && sessionInfo.assetVideo != null && sessionInfo.assetVideo.asset != null) {
            String eventTime = "0";
            boolean isLive = playerView.getPlayer().isLive();

            String sessionId = sessionInfo.sessionId;
            int assetId = sessionInfo.assetVideo.asset.id;
            String videoRole = sessionInfo.assetVideo.videoRole;

            // Live streams report getLivePosition() and others getPosition(); the value goes
            // through a string and is parsed back to a long for the request.
            if (isLive)
                eventTime = String.valueOf(playerView.getPlayer().getLivePosition());
            else
                eventTime = String.valueOf(playerView.getPlayer().getPosition());

            DeodApiClient.getApiInterface().postPlayerEvent(sessionId, "android", assetId, videoRole, sessionInfo.entitlementId,
                    System.currentTimeMillis(), event, Long.parseLong(eventTime), eventValue, errorCode, additionalData)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<ApiResponse>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {}

                        @Override
                        public void onNext(ApiResponse r) {}
                    });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finish is reported first. The activity then closes at once only when no next video
        // was fetched; otherwise the running countdown opens it.
        reportEvent("playbackfinished");
        if (nextVideo == null)
            onClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared ExoPlayer instance is released before this player view is created.
        SharedExoPlayer.getInstance().release();


        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);

                Log.d(TAG, "onServiceStateChanged: "+(telephonyManager.isNetworkRoaming() || serviceState.getRoaming()));

                // Either the manager's or the service state's roaming flag is enough. The roaming
                // state is recorded, the screen stack is cleared and the activity closes.
                if( telephonyManager.isNetworkRoaming() || serviceState.getRoaming() ) {
                    SecurityMgr.getInstance().setRoaming(true);
                    ScreenMgr.getInstance().clearStack();
                    HSSPlayerActivity.this.onClose();
                }
            }
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //prevent dimming screen

        setContentView(R.layout.activity_hss_player);

        playerView = (HSSPlayerView) this.findViewById(R.id.playerView);
        // The object retained across a configuration change is handed to the view before
        // initPlayer, pairing with onRetainCustomNonConfigurationInstance.
        playerView.setRetainedNonInstanceStateObject(getLastCustomNonConfigurationInstance());
        playerView.initPlayer();

        playerView.setControlsAlwaysShown(false);
        playerView.setAutoPlay(true);
        playerView.setInfoShown(!Helper.isEnabled());
        playerView.setParam("connect_timeout", "10000");
        playerView.setParam("start_low_profile", "1");
        playerView.setWidevineOfflineMode(false);


        //setup listeners
        playerView.setOnPreparedListener(this);
        playerView.setOnInfoListener(this);
        playerView.setOnOpenItemListener(this);
        playerView.setOnCompletionListener(this);
        playerView.setOnErrorListener(this);
        playerView.setOnCloseEventListener(this);
        playerView.setAdaptiveStreamingListener(this);
        playerView.setOnVideoSizeChangeListener(this);

        readIntent();

        // A download replaces the intent's session with the one stored with the download and takes
        // its asset video from the same data. No bookmark or keep-alive loop starts for it.
        // Streams send a "load" bookmark and start both loops.
        if (downloadId >= 0) {
            DownloadableVideoData downloadData = (DownloadableVideoData) HSSAgent.getDownloadManager().getDownload(downloadId).getSerializableExtra();
            sessionInfo = downloadData.sessionInfo;
            sessionInfo.assetVideo = downloadData.assetVideo;
        } else if (sessionInfo != null) {
            Log.d(TAG, "currentPos: " + sessionInfo.seekTime);
            AuthMgr.getInstance().sendBookmark(sessionInfo, "load", new AuthMgr.OnBookmarkCompleted() {
                @Override
                public void onBookmarkCompleted(ApiResponse apiResponse) {
                }
            });
            bookmarkHandler.post(bookmarkRunnable);
            keepAliveHandler.post(keepAliveRunnable);
        }

        // setupControls reads sessionInfo.assetVideo.asset, so it runs only after the session is
        // settled above.
        setupControls();

        DeodService.CastStatus castStatus = DeodServiceClient.getInstance().getService().getCastStatus();

        // When casting is unavailable only the status message is shown; otherwise this activity
        // and its session are registered with the service for casting.
        if (!castStatus.enabled) {
            Toast.makeText(this, castStatus.statusMessage, Toast.LENGTH_LONG)
                    .show();
        } else {
            Log.d(TAG, "Google play service version is up to date");
            DeodServiceClient.getInstance().getService().setPlayerSession(this, sessionInfo);
        }

        // Only direct LinearLayout children of the player view get the white background.
        for (int i = 0; i < playerView.getChildCount(); i++) {
            View view = playerView.getChildAt(i);
            if (view instanceof LinearLayout) {
                view.setBackgroundColor(Color.WHITE);
            }
        }

        // The playlist is filled only when it is empty, so items already present are kept.
        // Downloads play by id. Streams get a license request carrying encodedAuthXml as custom
        // data, plus the start position and the 24-hour maximum duration.
        if (playerView.getPlaylist().size() == 0) {
            if (downloadId >= 0) {
                HSSPlaylistItem hssPlaylistItem = HSSPlaylistItem.forDownload(downloadId);
                playerView.getPlaylist().add(hssPlaylistItem);
            } else {
                HSSPlaylistItem hssPlaylistItem = HSSPlaylistItem.forUrl(mediaPath);
                hssPlaylistItem.setLicenseUrl("https://wv-keyos.licensekeyserver.com");
                hssPlaylistItem.addLicenseParam("customdata", encodedAuthXml);
                hssPlaylistItem.setStartPosition((int) startPosition);
                hssPlaylistItem.setMaxDuration((int) maxDuration);
                playerView.getPlaylist().add(hssPlaylistItem);
            }
        }


        Button playPauseButton = (Button) this.findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click toggles playback, then for streams stores the position in seconds and
                // sends a bookmark. Its label comes from isPlaying() as read right after the
                // toggle call: "pause" while that still reports playing, otherwise "play".
                if (playerView.getPlayer().isPlaying())
                    playerView.pause();
                else
                    playerView.play();

                if (downloadId < 0) {
                    //this is not a downloaded video so it should have session info
                    sessionInfo.seekTime = playerView.getPlayer().getPosition() / 1000;

                    Log.d(TAG, "currentPos: " + sessionInfo.seekTime);
                    AuthMgr.getInstance().sendBookmark(sessionInfo, playerView.getPlayer().isPlaying() ? "pause" : "play", new AuthMgr.OnBookmarkCompleted() {
                        @Override
                        public void onBookmarkCompleted(ApiResponse apiResponse) {
                            resetBookmarkTicks();
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);

        DeodService.CastStatus castStatus = DeodServiceClient.getInstance().getService().getCastStatus();

        // The cast route button is connected to the service's route selector only when casting is
        // enabled.
        if (castStatus.enabled) {
            MediaRouteActionProvider mediaRouteActionProvider =
                    (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                            menu.findItem(R.id.media_route_menu_item));
            // Set the MediaRouteActionProvider selector for device discovery.
            mediaRouteActionProvider.setRouteSelector(DeodServiceClient.getInstance().getService().getRouteSelector());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Joins both codes, for example what 1 and extra -1004 give "1:-1004".
        String errorCode = what + ":" + extra;
        reportPlayerEvent("error", null, null, errorCode);

        // The player's logs are then written to a file on external storage; a failure is only
        // logged.
        if (playerView.getPlayer() != null) {
            Log.i(TAG, "will copy VMX logs");
            if (!playerView.getPlayer().dumpLogs("/sdcard/" + "vmxlogs.txt")) {
                Log.e(TAG, "could not copy logs");
            }
        }
        // Returning false reports the error as not handled by this listener.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Only these six info codes become events and other codes are ignored; every path returns
        // false.
        switch (what) {
            case LgyPlayer.INFO_SOURCE_LOADED:
                reportEvent("souceloaded");
                break;
            case LgyPlayer.INFO_PLAY:
                reportEvent("play");
                break;
            case LgyPlayer.INFO_PAUSED:
                reportEvent("paused");
                break;
            case LgyPlayer.INFO_SEEKING:
                reportEvent("seeking");
                break;
            case LgyPlayer.INFO_STOPPED:
                reportEvent("stopped");
                break;
            case LgyPlayer.INFO_SOURCE_UNLOADED:
                reportEvent("sourceunloaded");
                break;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key 1 switches to the first audio track whose index differs from the selected one: with
        // audio indices 3 and 5 and 3 selected, 5 is chosen. The key is consumed only when there
        // are at least two audio tracks.
        if (keyCode == KeyEvent.KEYCODE_1) {
            //switch to another audio track
            if (playerView != null && playerView.getPlayer() != null) {
                HSSPlayer player = playerView.getPlayer();
                LgyTrack[] tracks = player.getTracks();
                ArrayList<LgyTrack> audio_tracks = new ArrayList<LgyTrack>();
                for (LgyTrack track : tracks)
                    if (track.getType() == LgyTrack.TrackType.TYPE_AUDIO)
                        audio_tracks.add(track);
                int languageId = player.getSelectedTrackIndex(LgyTrack.TrackType.TYPE_AUDIO);
                if (audio_tracks.size() > 1) {
                    // The modulo wraps i back to 0 after the last track, so the scan restarts from
                    // the first track instead of ending.
                    for (int i = 0; i < audio_tracks.size(); i++, i %= audio_tracks.size())
                        if (audio_tracks.get(i).getIndex() != languageId) {
                            player.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, audio_tracks.get(i).getIndex());
                            break;
                        }
                    return true;
                }
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            //keycode = Fwd
            //forward 60s
            if (playerView != null && playerView.getPlayer() != null) {
                HSSPlayer player = playerView.getPlayer();
                // The target is clamped to getDuration() so a skip near the end does not pass it.
                player.setPosition(Math.min(player.getPosition() + 60000, player.getDuration()));
                playerView.showControls();
            }
            // The D-pad keys are consumed even when there is no player.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            //keycode = RWD
            //back 60s
            if (playerView != null && playerView.getPlayer() != null) {
                HSSPlayer player = playerView.getPlayer();
                // Rewinding stops at 0: from 30000 ms the target max(0, -30000) is 0.
                player.setPosition(Math.max(0, player.getPosition() - 60000));
                playerView.showControls();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewAudioLevelSelected(int bufHealth, int bufLevel) {
        // bufLevel becomes the event value, and bufHealth is not sent.
        reportPlayerEvent("audioqualitychanged", bufLevel, null, null);
    }

    @Override
    public void onNewVideoLevelSelected(int bufHealth, int bufLevel) {
        reportPlayerEvent("videoqualitychanged", bufLevel, null, null);
    }

    @Override
    public void onOpenItem(HSSPlaylistItem item) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    @Override
    protected void onPause() {
        super.onPause();

       // Roaming is not watched while the activity is in the background.
       telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        playerView.pause();

        try {
            if (downloadId < 0) {
                if (sessionInfo != null) {
                    if (playerView.getPlayer() != null) {
                        sessionInfo.seekTime = playerView.getPlayer().getPosition() / 1000;

                        Log.d(TAG, "currentPos: " + sessionInfo.seekTime);
                        AuthMgr.getInstance().sendBookmark(sessionInfo, "pause", new AuthMgr.OnBookmarkCompleted() {
                            @Override
                            public void onBookmarkCompleted(ApiResponse apiResponse) {
                                resetBookmarkTicks();

                                AuthMgr.getInstance().sendBookmark(sessionInfo, "unload", new AuthMgr.OnBookmarkCompleted() {
                                    @Override
                                    public void onBookmarkCompleted(ApiResponse apiResponse) {
                                        resetBookmarkTicks();
                                    }
                                });
                            }
                        });
                    }

                    // The stop flags are what end the loops: a run already queued sees its flag
                    // and does not repost onto the handler dropped here.
                    bookmarkStopped = true;
                    if (bookmarkHandler != null) {
                        bookmarkHandler.removeMessages(0);
                        bookmarkHandler = null;
                    }

                    keepAliveStopped = true;
                    if (keepAliveHandler != null) {
                        keepAliveHandler.removeMessages(0);
                        keepAliveHandler = null;
                    }

                }
            }
        } catch (NullPointerException err) {
            err.printStackTrace();
        }

        // The cast route callback is removed only when the activity is closing; otherwise onResume
        // adds it back.
        if (isFinishing())
            DeodServiceClient.getInstance().getService().removeRouteCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        // Restarts only the loops that onPause stopped, so for downloads neither loop ever starts.
        if (bookmarkStopped) {
            bookmarkStopped = false;
            if (bookmarkHandler == null) bookmarkHandler = new Handler();
            bookmarkHandler.post(bookmarkRunnable);
        }
        if (keepAliveStopped) {
            keepAliveStopped = false;
            if (keepAliveHandler == null) keepAliveHandler = new Handler();
            keepAliveHandler.post(keepAliveRunnable);
        }

        DeodServiceClient.getInstance().getService().addRouteCallback();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the player's retained object to the next instance, which receives it back in
        // onCreate.
        return playerView.getRetainNonInstanceStateObject();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Playback resumes on each start, and the next-video poll runs at once and then every
        // second.
        playerView.play();

        this.nextHandler.postDelayed(this.nextRunnable, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        playerView.pause();

        this.nextHandler.removeCallbacks(nextRunnable);

        // Stopping also cancels any pending next-asset request and countdown, hides the next bar
        // and allows a fresh fetch after the next start.
        cancelNextCountdown();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Sent as extra data, for example "1920x1080".
        String videoSize = width + "x" + height;
        reportPlayerEvent("videosizechanged", null, videoSize, null);
    }

    /**
     * A Cast session took over the playback: the local player pauses.
     */
    public void onCastConnected() {
        if (playerView != null) {
            playerView.pause();
        }
    }

    /**
     * Returns 0 when the position cannot be read, such as when there is no player yet; the
     * exception is only printed.
     */
    public long getCurrentPosition() {
        long position = 0;

        try {
            position = playerView.getPlayer().getPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return position;
    }
}
