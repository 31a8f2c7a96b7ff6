/*
 * Shows a full-screen audio player and counts down into the next asset as the track nears its end.
 * onCreate reads SessionInfo from the launching intent. It reuses the SharedExoPlayer player when
 * the stream URL matches the one already loaded, and creates a new player otherwise. Two
 * main-thread loops run while the screen is visible. nextRunnable checks the remaining time each
 * second between onStart and onStop, and drives the next-asset fetch and its countdown.
 * artworkRunnable refreshes the artwork and title each minute between onResume and onPause. When
 * the countdown ends or the next bar is tapped, the shared player is released, the next video
 * opens and the activity finishes.
 */
package tv.galderel.vod.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.AudioMeta;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.DownloadImageFromURL;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class ExoPlayerAudioActivity extends AppCompatActivity {
    private final static String TAG = ExoPlayerAudioActivity.class.getSimpleName();
    private SimpleExoPlayer player;
    private PlayerView playerView;
    ImageView artworkView;
    TextView titleView;
    private RelativeLayout nextBar;
    private Runnable artworkRunnable;
    SessionInfo sessionInfo;
    /**
     * Both handlers are created while the activity is constructed on the main thread, so their
     * runnables run on the main looper.
     */
    Handler handler = new Handler();
    Handler nextHandler = new Handler();
    Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            SimpleExoPlayer p = player;
            // Runs only when the state is READY and playWhenReady is true. Otherwise the countdown and the
            // request flag are left unchanged.
            if (p != null && p.getPlaybackState() == SimpleExoPlayer.STATE_READY && p.getPlayWhenReady()) {
                // Integer division truncates the result. For example, duration 200000 ms and
                // position 185500 ms give 14500 / 1000 = 14, which starts the load; position
                // 180000 ms gives 20, which cancels.
                long remainingSeconds = ((p.getDuration() - p.getCurrentPosition()) / 1000L);
                Log.d(TAG, "mNextRunnable " + remainingSeconds);

                if (remainingSeconds <= 16) {
                    loadNextVideo();
                } else {
                    // Seeking back above the threshold hides the bar and drops any fetch or
                    // countdown. It also clears nextRequested, so reaching the end again fetches
                    // again.
                    cancelNextCountdown();
                }
            }

            // Reposts itself every second whatever the player state, until onStop removes it.
            nextHandler.postDelayed(this, 1000L);
        }
    };

    private CountDownTimer countDownTimer = null;
    private AssetVideo nextVideo = null;
    private boolean nextRequested = false;
    private Subscription nextSubscription = null;

    private void loadNextVideo() {
        // The loop calls this every second while 16 seconds or fewer remain, and the flag limits
        // that to one fetch.
        if (nextRequested) return;
        nextRequested = true;
        // Clears any earlier result, so onCompleted starts a countdown only if this request
        // produced a playable asset.
        nextVideo = null;

        final Asset asset = sessionInfo.assetVideo.asset;
        // The request runs on the io scheduler, and its results arrive on the main thread because
        // they touch views and fields.
        nextSubscription = DeodApiClient.getInstance().getNextAsset(asset.id, asset.getContainerType(), asset.getContainerPlaylistId(), asset.getContainerPosition())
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

                        // If no playable asset came back, no bar is shown and nextRequested stays
                        // true. No new fetch happens until cancelNextCountdown resets the flag.
                        if (nextVideo != null) {
                            // A 15.1-second countdown that ticks once per second.
                            countDownTimer = new CountDownTimer(15100, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    TextView titleView = (TextView) nextBar.findViewById(R.id.lblTitle);
                                    TextView subtitleView = (TextView) nextBar.findViewById(R.id.lblSubtitle);
                                    // Adds a second before dividing; for example, 14100 ms left
                                    // shows (14100 + 1000) / 1000 = 15.
                                    titleView.setText(Html.fromHtml(getString(R.string.player_next_title, ((millisUntilFinished + 1000) / 1000L))));
                                    subtitleView.setText(nextVideo.asset.title);
                                }

                                @Override
                                public void onFinish() {
                                    // Releases the shared player first, so the current audio stops
                                    // before the next asset's screen opens.
                                    SharedExoPlayer.getInstance().release();
                                    cancelNextCountdown();
                                    ScreenMgr.getInstance().show(ScreenMgr.Type.PLAYER, nextVideo, false);
                                    finish();
                                }
                            };
                            countDownTimer.start();
                            nextBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ApiResponse response) {
                        Log.d(TAG, "getAsset:onNext");

                        // Assumes the response result is an Asset.
                        final Asset nextAsset = (Asset) response.result;
                        if (nextAsset != null) {
                            ComponentFactory factory = ComponentFactory.getInstance();
                            // Versions are tried in order: free stream, free podcast, then the
                            // main stream with the true flag. The first non-null one wins.
                            AssetVideo nextVideo = factory.getStreamVideo(false, nextAsset, "freeview");
                            if (nextVideo == null) {
                                nextVideo = factory.getPodcastVideo(false, nextAsset, "freeview");
                            }
                            if (nextVideo == null) {
                                nextVideo = factory.getStreamVideo(true, nextAsset, "main");
                            }
                            if (nextVideo != null) nextVideo.ignoreSeekTime = true;

                            // The local variable shadows the field, so the field is set through
                            // the outer instance.
                            ExoPlayerAudioActivity.this.nextVideo = nextVideo;
                        }
                    }
                });
    }

    /**
     * Can be called repeatedly. Unsubscribing drops an in-flight response, so onNext and
     * onCompleted do not fire after a cancel. Needs nextBar, which onCreate creates.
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
        nextRequested = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_audio_player);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();

        sessionInfo = (SessionInfo) intent.getSerializableExtra("SessionInfo");
        // When the extra is missing, no player is obtained and the view gets a null player.
        if (sessionInfo != null) {
            Helper.setAssetImageUrl(sessionInfo.assetVideo.asset);

            // When the stream URL matches, the existing player is reused, so playback carries on
            // without restarting.
            if (SharedExoPlayer.getInstance().getSessionInfo() == null ||
                    !sessionInfo.assetVideo.streamUrl.contentEquals(SharedExoPlayer.getInstance().getSessionInfo().assetVideo.streamUrl))
                player = SharedExoPlayer.getInstance().createPlayer(this, sessionInfo);
            else
                player = SharedExoPlayer.getInstance().getPlayer();

            // Assigns a random session id when none was provided.
            if (Helper.isEmpty(sessionInfo.sessionId)) sessionInfo.sessionId = UUID.randomUUID().toString();
        }

        playerView = findViewById(R.id.exo_player_view);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.findViewById(R.id.exo_custom_overlay).setVisibility(View.VISIBLE);

        artworkView = playerView.findViewById(R.id.exo_custom_artwork);

        titleView = playerView.findViewById(R.id.exo_custom_title);
        if (sessionInfo != null) titleView.setText(sessionInfo.assetVideo.asset.title);

        // The view is inflated against playerView for its layout params but not attached to it.
        // addView then places it on top of the player view's children.
        nextBar = (RelativeLayout) inflater.inflate(R.layout.tmpl_player_next_bar, playerView, false);
        nextBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same handoff as the countdown's onFinish, but immediately.
                SharedExoPlayer.getInstance().release();
                cancelNextCountdown();
                ScreenMgr.getInstance().show(ScreenMgr.Type.PLAYER, nextVideo, false);
                finish();
            }
        });
        playerView.addView(nextBar);

        // Refreshes the artwork and the now-playing title once a minute
        artworkRunnable = new Runnable() {
            @Override
            public void run() {

                // artworkUrl is preferred over the asset's own image.
                if (!Helper.isEmpty(sessionInfo.artworkUrl)) {
                    new DownloadImageFromURL(artworkView).execute(sessionInfo.artworkUrl);
                }
                else if (!Helper.isEmpty(sessionInfo.assetVideo.asset.imgUrl)) {
                    ImageLoader.loadImage(artworkView, sessionInfo.assetVideo.asset.imgUrl);
                }
                if (!Helper.isEmpty(sessionInfo.metaUrl)) {
                    OkHttpClient client = new OkHttpClient();
                    Request.Builder builder = new Request.Builder();
                    builder.url(sessionInfo.metaUrl);
                    Call call = client.newCall(builder.build());
                    call.enqueue(new Callback() {
                        // OkHttp delivers callbacks off the main thread, so view updates are
                        // posted to the main looper.
                        private Handler mainHandler = new Handler(getMainLooper());

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                // The body is read on the callback thread before parsing.
                                String json = response.body().string();
                                Gson gson = new Gson();
                                final AudioMeta meta = gson.fromJson(json, AudioMeta.class);

                                if (meta != null) {
                                    mainHandler.post(new java.lang.Runnable() {
                                        @Override
                                        public void run() {
                                            // A "song" event with an artist shows the composed
                                            // audio title; any other metadata switches back to the
                                            // asset title.
                                            if ("song".contentEquals(meta.event)
                                                    && !Helper.isEmpty(meta.artist)) {
                                                titleView.setText(meta.getAudioTitle());
                                            } else {
                                                titleView.setText(sessionInfo.assetVideo.asset.title);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                        }
                    });
                }

                // Reschedules itself 60 seconds later; onPause removes it.
                handler.postDelayed(this, 60000);
            }
        };

        playerView.setPlayer(player);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the minute loop, though a request already in flight can still update the title.
        handler.removeCallbacks(artworkRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs at once, so every resume refreshes immediately. The check matters because the
        // runnable dereferences sessionInfo.
        if (sessionInfo != null) handler.post(artworkRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A zero delay schedules the first check on the next pass of the main loop.
        nextHandler.postDelayed(nextRunnable, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        nextHandler.removeCallbacks(nextRunnable);
        // Leaving the visible state drops any pending fetch and countdown, so no auto-advance
        // happens while the activity is stopped.
        cancelNextCountdown();
    }
}
