/*
 * Full-screen playback screen that mirrors a media session run by a separate media service. In
 * onStart it connects a MediaBrowserCompat, builds a MediaControllerCompat from the session token,
 * and from then on redraws two parallel control sets from the controller's playback-state and
 * metadata callbacks: a portrait toolbar plus controls pair, and a landscape overlay frame. User
 * input flows the other way: clicks and seek-bar releases become transport-control calls, while
 * 30-second skips, marker lookups and track selection read the PlaybackManager singleton's
 * playback directly. While playing, a single-thread scheduler posts position refreshes to the main
 * thread every 250 ms, and a main-looper handler hides the landscape overlay five seconds after
 * the last restart of its timer. The cast buttons depend on two static flags, one fed by Cast
 * state changes and one by session metadata.
 */
package tv.galderel.vod.mediaplayer.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.mediaplayer.AlbumArtCache;
import tv.galderel.vod.mediaplayer.MediaService;
import tv.galderel.vod.mediaplayer.playback.Playback;
import tv.galderel.vod.mediaplayer.playback.PlaybackManager;
import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Activity that enables full screen playback
 */
public class MediaPlayerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayerBottomSheetDialog.BottomSheetListener {

    private static final String TAG = LogHelper.makeLogTag(MediaPlayerActivity.class);

    /**
     * Static, so the value outlives a single activity instance and is read through
     * isCastAvailable(). It is set in initViews from the current Cast state and updated by
     * castStateListener. Both this and castingEnabled must be true for either cast button to be
     * visible.
     */
    private static Boolean castAvailable = false;
    /**
     * Set in updateCastingState from the "__CASTING_ENABLED__" metadata long, and true only when
     * that value is exactly 1.
     */
    private static Boolean castingEnabled = false;

    /**
     * Main-looper handler for the delayed show and hide of the landscape overlay. It holds the
     * activity only through a weak reference, so a pending five-second message does not keep a
     * finished activity reachable.
     */
    protected PlayerViewHandler viewHandlerObj = new PlayerViewHandler(this);

    /**
     * Set to this in onCreate and used to read the current orientation from the resources
     * configuration.
     */
    private Context context;
    /**
     * Stays null when Google Play services does not report SUCCESS. Every Cast call below checks
     * for null, so cast features are skipped on such devices.
     */
    private CastContext castContext;
    private FrameLayout playerFrame;
    private RelativeLayout playerFrameControls;
    private PlaybackMode mode = PlaybackMode.VIDEO;
    /**
     * Last non-null state passed to updatePlaybackState. updatePosition returns early while this
     * is still null, so position refreshes do nothing until the first state has arrived.
     */
    private PlaybackStateCompat playbackState;
    private View controlsContainer;
    private View controlsContainerContent;
    private View toolbarContainer;
    private View toolbarContainerContent;
    private View frameControlsContainer;
    private ImageView backgroundImage;
    private Button playPauseButton;
    private Button framePlayPauseButton;
    private Button nextButton;
    private Button frameNextButton;
    private Button previousButton;
    private Button framePreviousButton;
    private Button rewindButton;
    private Button frameRewindButton;
    private Button forwardButton;
    private Button frameForwardButton;
    private Button moreButton;
    private Button frameMoreButton;
    private MediaRouteButton castButton;
    private MediaRouteButton frameCastButton;
    private Button shareButton;
    private Button frameShareButton;

    private Button fullscreenButton;
    private Button frameFullscreenButton;

    private ProgressBar frameBufferingIndicator;

    private TextView titleView;
    private TextView subtitleView;
    private TextView castTitleView;
    private TextView positionView;
    private TextView framePositionView;
    private TextView durationView;
    private TextView frameDurationView;

    private SeekBar positionSlider;
    private SeekBar framePositionSlider;

    private Button skipIntroButton;
    private Button skipNextButton;
    private RelativeLayout skipNextContainer;
    private ProgressBar skipNextProgress;

    /**
     * Backing buffer for formatter. formatTime empties it before each format, otherwise successive
     * times would be appended to one another.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Taken from the "__SHARE_URL__" metadata string. The share click does nothing while it is
     * null.
     */
    private String shareUrl;

    /**
     * URI of the most recently requested artwork. Asynchronous fetch callbacks compare against it
     * so a late result for an earlier item does not replace the current background.
     */
    private String albumArtUri;

    private int playIconRes;
    private int pauseIconRes;
    private int previousIconRes;
    private int nextIconRes;
    private int rewindIconRes;
    private int forwardIconRes;
    private int moreIconRes;
    private int shareIconRes;
    private int fullscreenEnterIconRes;
    private int fullscreenExitIconRes;

    /**
     * Receives positionUpdateTask from the background scheduler, so updatePosition and its view
     * changes run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable positionUpdateTask = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };
    /**
     * One background thread used only as a timer; it never touches views itself. It is shut down
     * in onDestroy, after which startPositionUpdates schedules nothing.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the current repeating refresh, cancelled by stopPositionUpdates. It is null until
     * the first start.
     */
    private ScheduledFuture<?> positionUpdateFuture;

    private MediaBrowserCompat mediaBrowser;
    /**
     * Top-level labels of the "more" sheet. A selection with tag "more" is mapped back through
     * this list by position, so it must not change between showing the sheet and the selection.
     */
    ArrayList<String> menuItems = new ArrayList<>();

    /**
     * Filled by type in onMoreClicked. The nested sheets list them in the same order, so a
     * selected position indexes straight into the matching list. All three are null until the more
     * button is first pressed.
     */
    List<Playback.Track> videoTracks;
    List<Playback.Track> audioTracks;
    List<Playback.Track> subtitleTracks;

    /**
     * Updates the UI for landscape orientation: shows the full-screen frame controls.
     */
    private void applyLandscapeLayout() {
        // Both fullscreen buttons take the exit icon, because the landscape layout is the
        // full-screen state.
        setBackgroundIcon(frameFullscreenButton, fullscreenExitIconRes);
        setBackgroundIcon(fullscreenButton, fullscreenExitIconRes);

        // The portrait containers are hidden first. showLandscapeFrame then checks the current
        // configuration itself and shows the overlay only if it reports landscape.
        hideToolbar();
        showLandscapeFrame();
    }

    /**
     * Updates the UI for portrait orientation: shows the toolbar and playback controls.
     */
    private void applyPortraitLayout() {
        // Both fullscreen buttons go back to the enter icon.
        setBackgroundIcon(frameFullscreenButton, fullscreenEnterIconRes);
        setBackgroundIcon(fullscreenButton, fullscreenEnterIconRes);

        // The landscape overlay is hidden first. showPortraitControls then shows the toolbar and
        // controls only if the configuration now reports portrait.
        hideControlsContainer();
        showPortraitControls();
    }

    /**
     * Attaches to the service's session and brings the UI in line with it at once, because the
     * controller callback only reports later changes. It reuses a controller already attached to
     * the activity, registers the callback, replays the current state and metadata through the
     * same update methods the callback uses, then starts polling if playback is already running.
     * Called from connectionCallback.onConnected; the RemoteException is thrown by the
     * MediaControllerCompat constructor.
     */
    private void connectController(@NonNull MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat controller = getMediaControllerCompat();
        if (controller == null) {
            controller = new MediaControllerCompat(this, token);
            setMediaController(controller);
        }
        // Registered on every connect. onStop unregisters it, so each start/stop cycle holds one
        // registration.
        controller.registerCallback(controllerCallbackObj);

        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        // Passes through even when null; updatePlaybackState returns at once in that case and
        // playbackState stays unset.
        updatePlaybackState(playbackState);

        if (metadata != null) {
            updateDescription(metadata.getDescription());
            updateDuration(metadata);
            updateShareButton(metadata);
            updateCastingState(metadata);
        }

        // One immediate refresh, so the seek bars show the current position even when paused,
        // where no polling is started.
        updatePosition();

        // Buffering also starts polling here, whereas updatePlaybackState stops polling for
        // buffering. When connecting mid-buffer, that method has already run, so this call leaves
        // polling running.
        if (playbackState != null && (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
            startPositionUpdates();
        }
    }

    /**
     * Loads the album art of the now playing media item, then sets it as a background of the
     * playback UI.
     */
    private void loadAlbumArt(@NonNull final MediaDescriptionCompat description) {
        // Without an icon URI there is no key for the cache or a fetch. The current background
        // stays as it is and albumArtUri keeps its previous value.
        if (description.getIconUri() == null) {
            return;
        }

        // Recorded before any fetch so the callback below can tell whether its result still
        // belongs to the current item.
        this.albumArtUri = description.getIconUri().toString();

        final AlbumArtCache cache = AlbumArtCache.getInstance();

        // Get the image from the cache, else retrieve it asynchronously
        Bitmap art = cache.getCachedImage(this.albumArtUri);
        // A bitmap carried in the description itself is used before falling back to a fetch.
        if (art == null) {
            art = description.getIconBitmap();
        }
        if (art != null) {
            backgroundImage.setImageBitmap(art);
        } else {
            // The fetch completes later. The callback uses the full bitmap, ignores the icon, and
            // applies it only if artUrl still equals the latest URI; after switching from item A
            // to item B, a late result for A is dropped.
            cache.fetch(this.albumArtUri, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    if (artUrl.equals(MediaPlayerActivity.this.albumArtUri)) {
                        backgroundImage.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Shows the skip-intro button and the skip-next panel from named timeline markers. Each of the
     * four labels sets one bound, and a later duplicate label overwrites an earlier one. A missing
     * bound stays 0: with no intro markers the range 0 <= time < 0 is empty, so the button stays
     * hidden.
     */
    private void updateSkipNext(long time, ArrayList<Playback.MarkerInfo> markers) {
        long skipNextStart = 0;
        long skipNextEnd = 0;
        long skipIntroStart = 0;
        long skipIntroEnd = 0;

        for (Playback.MarkerInfo marker : markers) {
            // Labels other than the four below fall through the switch and are ignored.
            switch (marker.label) {
                case "skip-next-start":
                    skipNextStart = marker.time;
                    break;
                case "skip-next-end":
                    skipNextEnd = marker.time;
                    break;
                case "skip-intro-start":
                    skipIntroStart = marker.time;
                    break;
                case "skip-intro-end":
                    skipIntroEnd = marker.time;
                    break;
            }
        }

        // The range is half-open, so the button hides at exactly skipIntroEnd. With start 5000 and
        // end 60000, it is visible from 5000 ms up to 59999 ms.
        if (skipIntroStart <= time && time < skipIntroEnd) {
            setVisibilitySafe(skipIntroButton, View.VISIBLE);
        } else {
            setVisibilitySafe(skipIntroButton, View.INVISIBLE);
        }

        MediaSessionCompat.QueueItem nextQueueItem = PlaybackManager.getInstance().getNextQueueItem();
        // When the queue has no next item, the skip-next views keep whatever text and visibility
        // they already had.
        if (nextQueueItem != null) {
            MediaDescriptionCompat description = nextQueueItem.getDescription();
            skipNextButton.setText(description.getTitle());

            // Progress is relative to the window. With start 1,200,000, end 1,215,000 and time
            // 1,205,000, max becomes 15000 and progress 5000, one third full. The int casts give
            // correct values only while the window length and offset fit in an int.
            if (skipNextStart <= time && time < skipNextEnd) {
                skipNextProgress.setMax((int) (skipNextEnd - skipNextStart));
                skipNextProgress.setProgress((int) (time - skipNextStart));
                setVisibilitySafe(skipNextContainer, View.VISIBLE);
            } else {
                setVisibilitySafe(skipNextContainer, View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the toolbar and playback controls used in portrait mode
     */
    private void hideToolbar() {
        // GONE rather than INVISIBLE, so neither container takes layout space.
        toolbarContainer.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
    }

    /**
     * Dims the playback controls while an ad break is playing
     */
    private void fadeOutControls() {
        // Alpha is used instead of visibility, so the views keep their layout slots and visibility
        // state and fadeInControls restores them by alpha alone. The play/pause, more, share and
        // cast buttons are not listed, so they stay visible during the ad break.
        setViewAlpha(previousButton, 0);
        setViewAlpha(nextButton, 0);
        setViewAlpha(rewindButton, 0);
        setViewAlpha(forwardButton, 0);
        setViewAlpha(positionView, 0);
        setViewAlpha(positionView, 0);
        setViewAlpha(durationView, 0);
        setViewAlpha(positionSlider, 0);
        setViewAlpha(fullscreenButton, 0);
        setViewAlpha(titleView, 0);
        setViewAlpha(subtitleView, 0);

        setViewAlpha(framePreviousButton, 0);
        setViewAlpha(frameNextButton, 0);
        setViewAlpha(frameRewindButton, 0);
        setViewAlpha(frameForwardButton, 0);
        setViewAlpha(framePositionView, 0);
        setViewAlpha(framePositionView, 0);
        setViewAlpha(frameDurationView, 0);
        setViewAlpha(framePositionSlider, 0);
        setViewAlpha(frameFullscreenButton, 0);
    }

    /**
     * Hides the playback controls when in landscape mode
     */
    private void hideControlsContainer() {
        // Only the landscape overlay is affected; the handler's 0x65 message calls this when the
        // hide timer fires.
        frameControlsContainer.setVisibility(View.GONE);
    }

    private void initViews() {
        // A touch-down on the overlay area posts a reveal (0x64 after 100 ms) and restarts the
        // five-second hide timer (0x65), so each tap keeps the overlay up for another five
        // seconds. Returning true consumes the down event; other actions return false.
        playerFrameControls.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelHideControls();
                    scheduleHideControls();
                    return true;
                }

                return false;
            }
        });

        // Formatter writes into formatBuilder using the device's default locale.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        // setBackgroundIcon, setClickListenerIfPresent, setVisibilitySafe and setViewAlpha all
        // skip null views, so a view absent from the layout is passed over by those calls.
        backgroundImage = findViewById(R.id.backgroundImage);

        // onCreate inflates the frame-controls layout into playerFrameControls before calling this
        // method, so views from that layout can be found here.
        frameControlsContainer = findViewById(R.id.frameControlsContainer);
        framePlayPauseButton = findViewById(R.id.framePlayPauseButton);
        framePreviousButton = findViewById(R.id.framePreviousButton);
        frameNextButton = findViewById(R.id.frameNextButton);
        frameRewindButton = findViewById(R.id.frameRewindButton);
        frameForwardButton = findViewById(R.id.frameForwardButton);
        frameMoreButton = findViewById(R.id.frameMoreButton);
        frameCastButton = findViewById(R.id.frameCastButton);
        frameShareButton = findViewById(R.id.frameShareButton);
        frameBufferingIndicator = findViewById(R.id.frameBufferingIndicator);
        framePositionView = findViewById(R.id.framePositionView);
        frameDurationView = findViewById(R.id.frameDurationView);
        framePositionSlider = findViewById(R.id.framePositionSlider);
        frameFullscreenButton = findViewById(R.id.frameFullscreenButton);

        toolbarContainer = findViewById(R.id.toolbarContainer);
        toolbarContainerContent = findViewById(R.id.toolbarContainerContent);
        controlsContainer = findViewById(R.id.controlsContainer);
        controlsContainerContent = findViewById(R.id.controlsContainerContent);
        playPauseButton = findViewById(R.id.playPauseButton);
        previousButton = findViewById(R.id.previousButton);
        nextButton = findViewById(R.id.nextButton);
        rewindButton = findViewById(R.id.rewindButton);
        forwardButton = findViewById(R.id.forwardButton);
        moreButton = findViewById(R.id.moreButton);
        castButton = findViewById(R.id.castButton);
        shareButton = findViewById(R.id.shareButton);
        positionView = findViewById(R.id.positionView);
        durationView = findViewById(R.id.durationView);
        positionSlider = findViewById(R.id.positionSlider);
        fullscreenButton = findViewById(R.id.fullscreenButton);

        titleView = findViewById(R.id.titleView);
        subtitleView = findViewById(R.id.subtitleView);
        castTitleView = findViewById(R.id.castTitleView);
        skipIntroButton = findViewById(R.id.skipIntroButton);
        // The button label comes from DataStore's translation lookup by key.
        skipIntroButton.setText(DataStore.getInstance().translate("_Skip_Intro_"));
        skipNextContainer = findViewById(R.id.skipNextContainer);
        skipNextButton = findViewById(R.id.skipNextButton);
        skipNextProgress = findViewById(R.id.skipNextProgress);

        // One listener serves every button. onClick dispatches by view id, and each portrait
        // button has a frame twin that triggers the same action.
        setClickListenerIfPresent(framePlayPauseButton, this);
        setClickListenerIfPresent(frameNextButton, this);
        setClickListenerIfPresent(framePreviousButton, this);
        setClickListenerIfPresent(frameRewindButton, this);
        setClickListenerIfPresent(frameForwardButton, this);
        setClickListenerIfPresent(frameFullscreenButton, this);
        setClickListenerIfPresent(frameMoreButton, this);
        setClickListenerIfPresent(frameShareButton, this);
        setClickListenerIfPresent(playPauseButton, this);
        setClickListenerIfPresent(nextButton, this);
        setClickListenerIfPresent(previousButton, this);
        setClickListenerIfPresent(rewindButton, this);
        setClickListenerIfPresent(forwardButton, this);
        setClickListenerIfPresent(fullscreenButton, this);
        setClickListenerIfPresent(moreButton, this);
        setClickListenerIfPresent(shareButton, this);
        setClickListenerIfPresent(skipIntroButton, this);
        setClickListenerIfPresent(skipNextButton, this);

        // Both sliders share this activity as listener: progress changes update the time labels,
        // and lifting the finger seeks.
        if (framePositionSlider != null) {
            framePositionSlider.setOnSeekBarChangeListener(this);
        }
        if (positionSlider != null) {
            positionSlider.setOnSeekBarChangeListener(this);
        }

        // The cast buttons are wired only when a CastContext exists; otherwise castAvailable keeps
        // its earlier static value, false unless an earlier instance set it.
        if (castContext != null) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), frameCastButton);
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
            castAvailable = castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
        }

        // Drawable resource ids
        playIconRes = 2131231300;
        pauseIconRes = 2131231295;
        previousIconRes = 2131231324;
        nextIconRes = 2131231319;
        rewindIconRes = 2131231305;
        forwardIconRes = 2131231274;
        moreIconRes = 2131231288;
        shareIconRes = 2131231313;
        fullscreenEnterIconRes = 2131231282;
        fullscreenExitIconRes = 2131231278;

        frameControlsContainer.setBackgroundColor(getResources().getColor(R.color.bkgMask50));

        setBackgroundIcon(framePlayPauseButton, playIconRes);
        setBackgroundIcon(framePreviousButton, previousIconRes);
        setBackgroundIcon(frameNextButton, nextIconRes);
        setBackgroundIcon(frameRewindButton, rewindIconRes);
        setBackgroundIcon(frameForwardButton, forwardIconRes);
        setBackgroundIcon(frameMoreButton, moreIconRes);
        setBackgroundIcon(frameShareButton, shareIconRes);
        setBackgroundIcon(frameFullscreenButton, fullscreenEnterIconRes);
        // Both sliders get a red progress bar and thumb over a light-gray track.
        if (framePositionSlider != null) {
            framePositionSlider.setProgressTintList(ColorStateList.valueOf(Color.RED));
            framePositionSlider.setProgressBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            framePositionSlider.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }

        if (frameBufferingIndicator != null) {
            // The buffering spinner is tinted white.
            frameBufferingIndicator.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        setBackgroundIcon(playPauseButton, playIconRes);
        setBackgroundIcon(previousButton, previousIconRes);
        setBackgroundIcon(nextButton, nextIconRes);
        setBackgroundIcon(rewindButton, rewindIconRes);
        setBackgroundIcon(forwardButton, forwardIconRes);
        setBackgroundIcon(moreButton, moreIconRes);
        setBackgroundIcon(shareButton, shareIconRes);
        setBackgroundIcon(fullscreenButton, fullscreenEnterIconRes);
        if (positionSlider != null) {
            positionSlider.setProgressTintList(ColorStateList.valueOf(Color.RED));
            positionSlider.setProgressBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            positionSlider.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }

        // Transport buttons start invisible. updatePlaybackState and updateDuration reveal them
        // once the session reports state and metadata, and updateShareButton reveals share only
        // when a URL exists. INVISIBLE keeps their layout slots.
        setVisibilitySafe(framePlayPauseButton, View.INVISIBLE);
        setVisibilitySafe(frameBufferingIndicator, View.INVISIBLE);
        setVisibilitySafe(frameNextButton, View.INVISIBLE);
        setVisibilitySafe(framePreviousButton, View.INVISIBLE);
        setVisibilitySafe(frameRewindButton, View.INVISIBLE);
        setVisibilitySafe(frameForwardButton, View.INVISIBLE);
        setVisibilitySafe(frameShareButton, View.INVISIBLE);

        setVisibilitySafe(playPauseButton, View.INVISIBLE);
        setVisibilitySafe(nextButton, View.INVISIBLE);
        setVisibilitySafe(previousButton, View.INVISIBLE);
        setVisibilitySafe(rewindButton, View.INVISIBLE);
        setVisibilitySafe(forwardButton, View.INVISIBLE);
        setVisibilitySafe(shareButton, View.INVISIBLE);

        setVisibilitySafe(skipIntroButton, View.INVISIBLE);
        setVisibilitySafe(skipNextContainer, View.INVISIBLE);

        // The cast buttons stay GONE unless both static flags are already true, for example from
        // an earlier instance in the same process.
        setVisibilitySafe(frameCastButton, castAvailable && castingEnabled ? View.VISIBLE : View.GONE);
        setVisibilitySafe(castButton, castAvailable && castingEnabled ? View.VISIBLE : View.GONE);

        // Everything is hidden first, then only the containers matching the current orientation
        // are shown again, since both show methods check the configuration themselves.
        hideToolbar();
        hideControlsContainer();
        showPortraitControls();
        showLandscapeFrame();
    }

    private void onFastForward(View view) {
        // The target is the playback's current position plus 30,000 ms and is not limited to the
        // duration; at 9:50 of a 10:00 item the request is for 10:20.
        MediaControllerCompat controller = getMediaControllerCompat();
        if (controller != null) {
            long position = PlaybackManager.getInstance().getPlayback().getCurrentPosition() + 30000;
            controller.getTransportControls().seekTo(position);
        }
    }

    private void onToggleOrientation(View view) {
        // Only portrait and landscape are toggled; any other orientation value leaves the request
        // as it was. A requested orientation stays fixed afterwards instead of following the
        // device's rotation.
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void onMoreClicked(View view) {
        // Splits the playback's tracks by type, then lists only the categories that have something
        // to choose. Captions get a synthetic "Off" entry with index -1 at position 0, so the
        // Captions item appears only when at least one real subtitle track exists (size > 1). Two
        // audio tracks and no video or subtitle tracks give ["Audio"].
        List<Playback.Track> tracks = PlaybackManager.getInstance().getPlayback().getTracks();

        videoTracks = StreamSupport.stream(tracks)
                .filter(track -> track.type == Playback.Track.TrackType.VIDEO).collect(Collectors.toList());
        audioTracks = StreamSupport.stream(tracks)
                .filter(track -> track.type == Playback.Track.TrackType.AUDIO).collect(Collectors.toList());
        subtitleTracks = StreamSupport.stream(tracks)
                .filter(track -> track.type == Playback.Track.TrackType.SUBTITLE).collect(Collectors.toList());
        subtitleTracks.add(0, new Playback.Track(Playback.Track.TrackType.SUBTITLE, "Off", -1, null));

        // Rebuilt on every press, because openMenuItem indexes into this list by the position the
        // new sheet reports.
        menuItems.clear();
        if (videoTracks.size() > 0) {
            menuItems.add("Video");
        }
        if (audioTracks.size() > 0) {
            menuItems.add("Audio");
        }
        if (subtitleTracks.size() > 1) {
            menuItems.add("Captions");
        }

        // The "more" tag is what onItemSelected uses to route the selection to openMenuItem.
        MediaPlayerBottomSheetDialog bottomSheet = MediaPlayerBottomSheetDialog.newInstance(menuItems);
        bottomSheet.show(getSupportFragmentManager(), "more");
    }

    private void onSkipNextClicked(View view) {
        // Shared by the next button and the skip-next button.
        MediaControllerCompat controller = this.getMediaControllerCompat();
        if (controller != null) {
            controller.getTransportControls().skipToNext();
        }
    }

    private void onPlayPauseClicked(View view) {
        MediaControllerCompat controller = this.getMediaControllerCompat();

        if (controller != null) {
            // The state is read from the controller at click time, not from the cached
            // playbackState field.
            final PlaybackStateCompat stateObj = controller.getPlaybackState();

            if (stateObj != null) {
                // Playing or buffering pauses; none, paused or stopped plays. Any other state,
                // such as connecting or error, is only logged, so the tap has no effect.
                switch (stateObj.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING: // fall through
                    case PlaybackStateCompat.STATE_BUFFERING:
                        controller.getTransportControls().pause();
                        break;
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_STOPPED:
                        controller.getTransportControls().play();
                        break;
                    default:
                        LogHelper.debug(TAG, "onClick with state ", stateObj.getState());
                }
            }
        }
    }

    private void onPreviousClicked(View view) {
        MediaControllerCompat controller = getMediaControllerCompat();
        if (controller != null) {
            controller.getTransportControls().skipToPrevious();
        }
    }

    private void onRewindClicked(View view) {
        MediaControllerCompat controller = getMediaControllerCompat();
        if (controller != null) {
            // Clamped at 0: at 0:20, 20000 - 30000 = -10000 becomes 0.
            long position = PlaybackManager.getInstance().getPlayback().getCurrentPosition() - 30000;
            if (position < 0) {
                position = 0;
            }
            controller.getTransportControls().seekTo(position);
        }
    }

    private void onShareClicked(View view) {
        // Without a URL nothing happens; updateShareButton normally hides the share buttons in
        // that case.
        if (shareUrl != null) {
            Helper.shareText(this, shareUrl);
        }
    }

    private void onSkipIntroClicked(View view) {
        // Markers are read fresh from the playback. The first "skip-intro-end" marker gives the
        // seek target; without such a marker, or without a controller, the click does nothing.
        List<Playback.MarkerInfo> markers = PlaybackManager.getInstance().getPlayback().getMarkers();

        for (Playback.MarkerInfo marker: markers) {
            if (marker.label.equals("skip-intro-end")) {
                MediaControllerCompat controller = this.getMediaControllerCompat();
                if (controller != null) {
                    controller.getTransportControls().seekTo(marker.time);
                    break;
                }
            }
        }
    }

    /**
     * Restores alpha 1 on exactly the views that fadeOutControls dimmed.
     */
    private void fadeInControls() {
        setViewAlpha(previousButton, 1);
        setViewAlpha(nextButton, 1);
        setViewAlpha(rewindButton, 1);
        setViewAlpha(forwardButton, 1);
        setViewAlpha(positionView, 1);
        setViewAlpha(positionView, 1);
        setViewAlpha(durationView, 1);
        setViewAlpha(positionSlider, 1);
        setViewAlpha(fullscreenButton, 1);
        setViewAlpha(titleView, 1);
        setViewAlpha(subtitleView, 1);

        setViewAlpha(framePreviousButton, 1);
        setViewAlpha(frameNextButton, 1);
        setViewAlpha(frameRewindButton, 1);
        setViewAlpha(frameForwardButton, 1);
        setViewAlpha(framePositionView, 1);
        setViewAlpha(framePositionView, 1);
        setViewAlpha(frameDurationView, 1);
        setViewAlpha(framePositionSlider, 1);
        setViewAlpha(frameFullscreenButton, 1);
    }

    /**
     * When already on the main looper the alpha is set directly, otherwise the change is posted
     * through runOnUiThread. Null views are ignored. setTextOrHide and setVisibilitySafe follow
     * the same pattern, so all three may be called from a background thread.
     */
    private void setViewAlpha(View view, float alpha) {
        if (view == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setAlpha(alpha);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setAlpha(alpha);
                }
            });
        }
    }

    /**
     * Besides skipping null views this does not switch threads, unlike the helpers around it.
     */
    private void setBackgroundIcon(View view, int icon) {
        if (view == null) return;

        view.setBackgroundResource(icon);
    }

    private void setClickListenerIfPresent(View view, View.OnClickListener onClickListener) {
        if (view == null) return;

        view.setOnClickListener(onClickListener);
    }

    /**
     * Non-null text is shown and the view made visible; null clears the text and uses GONE. An
     * empty string is non-null, so the view stays visible with no text, as in the remote case when
     * no cast name is present.
     */
    private void setTextOrHide(TextView view, CharSequence text) {
        if (view == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (text != null) {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setText(null);
                view.setVisibility(View.GONE);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (text != null) {
                        view.setText(text);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setText(null);
                        view.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Null views are skipped, and off the main looper the change is posted through runOnUiThread.
     */
    private void setVisibilitySafe(View view, int visibility) {
        if (view == null) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setVisibility(visibility);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Each tick only posts positionUpdateTask to the main handler, so updatePosition never runs on
     * the scheduler thread. The first tick comes after 100 ms, then every 250 ms. The isShutdown
     * check matters because scheduling on a shut-down executor throws RejectedExecutionException.
     */
    private void startPositionUpdates() {
        // Ensure only one regular task is scheduled
        stopPositionUpdates();

        if (!scheduler.isShutdown()) {
            positionUpdateFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(positionUpdateTask);
                }
            }, 100, 250, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Any pending 0x65 is removed before reposting, so only the latest call's five-second timer
     * fires and hides the overlay.
     */
    private void scheduleHideControls() {
        viewHandlerObj.removeMessages(0x65);
        viewHandlerObj.sendEmptyMessageDelayed(0x65, 5000);
    }

    /**
     * Replaces any pending 0x64 with a new one after 100 ms, which the handler turns into
     * showLandscapeFrame. A pending 0x65 is left in place, so callers pair this with
     * scheduleHideControls to restart the hide timer.
     */
    private void cancelHideControls() {
        viewHandlerObj.removeMessages(0x64);
        viewHandlerObj.sendEmptyMessageDelayed(0x64, 100);
    }

    private void showPortraitControls() {
        // Only shows; in landscape nothing is changed here.
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbarContainer.setVisibility(View.VISIBLE);
            controlsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showLandscapeFrame() {
        // Only shows; in portrait nothing is changed here.
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            frameControlsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void stopPositionUpdates() {
        // cancel(false) lets a tick that is already running finish. The reference is kept, so
        // cancelling again later is harmless.
        if (positionUpdateFuture != null) {
            positionUpdateFuture.cancel(false);
        }
    }

    /**
     * Converts milliseconds to clock text. 3,725,000 ms gives 3725 s, so 1 h, 2 min, 5 s, shown as
     * 1:02:05; 125,000 ms has no hours and gives 02:05. Hours are not wrapped, and sub-second
     * remainders are dropped by integer division.
     */
    private String formatTime(int duration) {
        int totalSeconds = (int)(duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The builder is emptied first; otherwise each result would include every earlier one.
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private void updateCastingState(MediaMetadataCompat metadata) {
        // Without metadata the flag and the buttons stay as they were.
        if (metadata == null) {
            return;
        }

        // getLong returns 0 for an absent key, so metadata without the key disables casting.
        long castingFlag = metadata.getLong("__CASTING_ENABLED__");

        castingEnabled = (castingFlag == 1);
        // Both buttons are recomputed after 1000 ms from the two static accessors, so the latest
        // values of both flags at that moment decide visibility.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                setVisibilitySafe(frameCastButton, isCastAvailable() && isCastingEnabled() ? View.VISIBLE : View.GONE);
                setVisibilitySafe(castButton, isCastAvailable() && isCastingEnabled() ? View.VISIBLE : View.GONE);
            }
        }, 1000);
    }

    /**
     * Without metadata the duration is 0 and the item is treated as not live. Both slider maximums
     * become the duration in milliseconds, so slider progress equals playback position. The int
     * cast holds only for durations under about 24.8 days (2^31 ms).
     */
    private void updateDuration(MediaMetadataCompat metadata) {
        int duration = 0;
        boolean isLive = false;

        if (metadata != null) {
            duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            isLive = (metadata.getLong("__IS_LIVE__") == 1);
        }

        LogHelper.debug(TAG, "updateDuration called duration: " + duration);

        framePositionSlider.setMax(duration);
        positionSlider.setMax(duration);
        // "__IS_LIVE__" equal to 1 shows LIVE and hides all four rewind and forward buttons;
        // otherwise the formatted duration is shown and they become visible.
        if (isLive) {
            frameDurationView.setText("LIVE");
            durationView.setText("LIVE");
            setVisibilitySafe(frameRewindButton, View.INVISIBLE);
            setVisibilitySafe(frameForwardButton, View.INVISIBLE);
            setVisibilitySafe(rewindButton, View.INVISIBLE);
            setVisibilitySafe(forwardButton, View.INVISIBLE);
        } else {
            frameDurationView.setText(formatTime(duration));
            durationView.setText(formatTime(duration));
            setVisibilitySafe(frameRewindButton, View.VISIBLE);
            setVisibilitySafe(frameForwardButton, View.VISIBLE);
            setVisibilitySafe(rewindButton, View.VISIBLE);
            setVisibilitySafe(forwardButton, View.VISIBLE);
        }
    }

    /**
     * Static read of castAvailable, used by the delayed visibility update in updateCastingState.
     */
    static Boolean isCastAvailable() {
        return castAvailable;
    }

    private void updateDescription(MediaDescriptionCompat description) {
        // Without a description the title, subtitle and background stay as they were.
        if (description == null) {
            return;
        }

        LogHelper.debug(TAG, "updateMediaDescription called ");
        // A null title or subtitle hides that view with GONE.
        setTextOrHide(titleView, description.getTitle());
        setTextOrHide(subtitleView, description.getSubtitle());

        loadAlbumArt(description);
    }

    /**
     * Central redraw on every state change: it caches the state, picks the video surface or the
     * artwork for the current source, updates play/pause, polling and the hide timer per state,
     * and finally sets next and previous visibility from the state's action bits. A null state
     * changes nothing.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }

        playbackState = state;
        PlaybackManager manager = PlaybackManager.getInstance();
        manager.getPlayback().getAdInfo();
        Playback.PlaybackMediaType mediaType = manager.getPlayback().getMediaType();
        Playback.PlaybackSourceType sourceType = manager.getPlayback().getSourceType();

        // A local audio item shows the artwork and hides the video frame; a local video item does
        // the reverse. Any other media type leaves both as they were. The cast title is hidden for
        // local playback.
        if (sourceType == Playback.PlaybackSourceType.LOCAL) {
            if (mediaType == Playback.PlaybackMediaType.AUDIO) {
                setVisibilitySafe(backgroundImage, View.VISIBLE);
                setVisibilitySafe(playerFrame, View.INVISIBLE);
            } else if (mediaType == Playback.PlaybackMediaType.VIDEO) {
                setVisibilitySafe(backgroundImage, View.GONE);
                setVisibilitySafe(playerFrame, View.VISIBLE);
            }

            setTextOrHide(castTitleView, null);
        } else if (sourceType == Playback.PlaybackSourceType.REMOTE) {
            setVisibilitySafe(backgroundImage, View.VISIBLE);
            setVisibilitySafe(playerFrame, View.INVISIBLE);

            MediaControllerCompat controller = this.getMediaControllerCompat();
            if (controller != null && controller.getExtras() != null) {
                String castName = controller.getExtras().getString("tv.galderel.vod.mediaplayer.CAST_NAME");
                String castingTo = castName == null ? "" : getResources().getString(R.string.casting_to_device, castName);
                setTextOrHide(castTitleView, castingTo);
            }
        }

        switch (state.getState()) {
            // Playing: pause icon, polling started, and the five-second hide timer restarted.
            case PlaybackStateCompat.STATE_PLAYING:
                setBackgroundIcon(framePlayPauseButton, pauseIconRes);
                setBackgroundIcon(playPauseButton, pauseIconRes);

                setVisibilitySafe(framePlayPauseButton, View.VISIBLE);
                setVisibilitySafe(playPauseButton, View.VISIBLE);
                setVisibilitySafe(frameBufferingIndicator, View.INVISIBLE);

                startPositionUpdates();

                scheduleHideControls();
                break;
            // Paused: play icon and polling stopped; the overlay is re-shown through 0x64 and the
            // hide timer restarted, so pausing brings the controls back for five seconds.
            case PlaybackStateCompat.STATE_PAUSED:
                setBackgroundIcon(framePlayPauseButton, playIconRes);
                setBackgroundIcon(playPauseButton, playIconRes);

                setVisibilitySafe(framePlayPauseButton, View.VISIBLE);
                setVisibilitySafe(playPauseButton, View.VISIBLE);
                setVisibilitySafe(frameBufferingIndicator, View.INVISIBLE);

                stopPositionUpdates();

                cancelHideControls();
                scheduleHideControls();
                break;
            // None and stopped are handled like paused.
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                setBackgroundIcon(framePlayPauseButton, playIconRes);
                setBackgroundIcon(playPauseButton, playIconRes);

                setVisibilitySafe(framePlayPauseButton, View.VISIBLE);
                setVisibilitySafe(playPauseButton, View.VISIBLE);
                setVisibilitySafe(frameBufferingIndicator, View.INVISIBLE);

                stopPositionUpdates();

                cancelHideControls();
                scheduleHideControls();
                break;
            // Buffering and connecting: the spinner replaces the frame play/pause button and the
            // portrait play/pause button is hidden. Polling stops until the next playing state
            // restarts it.
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                setVisibilitySafe(framePlayPauseButton, View.INVISIBLE);
                setVisibilitySafe(frameBufferingIndicator, View.VISIBLE);
                setVisibilitySafe(playPauseButton, View.INVISIBLE);

                stopPositionUpdates();
                break;
            // Error: overlay re-shown, polling stopped, and a dialog shows the session's error
            // message; its OK button cancels the dialog.
            case PlaybackStateCompat.STATE_ERROR:
                cancelHideControls();
                scheduleHideControls();

                stopPositionUpdates();

                CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setTitle(DataStore.getInstance().translate("_Error_"));
                dialog.setMessage(state.getErrorMessage().toString());
                dialog.setPositiveText("Ok");

                Dialog alertDialog = dialog.getDialog();
                dialog.setPositiveClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                    }
                });

                alertDialog.show();

                break;
            default:
                LogHelper.debug(TAG, "Unhandled state ", state.getState());
        }

        // Next and previous are visible only while the session advertises the matching action bit;
        // a state whose actions lack ACTION_SKIP_TO_NEXT hides both next buttons. This runs for
        // every state, including unhandled ones.
        setVisibilitySafe(frameNextButton, (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0 ? View.INVISIBLE : View.VISIBLE);
        setVisibilitySafe(nextButton, (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0 ? View.INVISIBLE : View.VISIBLE);
        setVisibilitySafe(framePreviousButton, (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0 ? View.INVISIBLE : View.VISIBLE);
        setVisibilitySafe(previousButton, (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Static read of castingEnabled, used with isCastAvailable by the delayed cast button update.
     */
    static Boolean isCastingEnabled() { return castingEnabled; }

    /**
     * The position comes from PlaybackManager's playback rather than from the session state.
     * setProgress fires onProgressChanged, which refreshes the time labels, and the same position
     * then drives the skip-intro and skip-next views.
     */
    private void updatePosition() {
        if (playbackState == null) {
            return;
        }

        long currentPosition = PlaybackManager.getInstance().getPlayback().getCurrentPosition();

        framePositionSlider.setProgress((int) currentPosition);
        positionSlider.setProgress((int) currentPosition);

        updateSkipNext(currentPosition, PlaybackManager.getInstance().getPlayback().getMarkers());

        LogHelper.debug(TAG, "BarPosition ", currentPosition);
    }

    private void updateShareButton(MediaMetadataCompat metadata) {
        // Both buttons are hidden first, so null metadata leaves them hidden.
        setVisibilitySafe(frameShareButton, View.INVISIBLE);
        setVisibilitySafe(shareButton, View.INVISIBLE);

        if (metadata == null) {
            return;
        }

        // A present "__SHARE_URL__" string shows both share buttons and is kept for the click
        // handler.
        this.shareUrl = metadata.getString("__SHARE_URL__");
        if (this.shareUrl != null) {
            setVisibilitySafe(frameShareButton, View.VISIBLE);
            setVisibilitySafe(shareButton, View.VISIBLE);
        } else {
            setVisibilitySafe(frameShareButton, View.INVISIBLE);
            setVisibilitySafe(shareButton, View.INVISIBLE);
        }
    }

    public enum PlaybackMode {
        AUDIO, VIDEO
    }

    /**
     * Shows or hides the cast buttons when the Cast device state changes.
     */
    private CastStateListener castStateListener = new CastStateListener() {
        // Any state other than NO_DEVICES_AVAILABLE counts as available. The listener is added in
        // onResume and removed in onPause, and the buttons are updated 1000 ms after each change
        // using both static flags.
        @Override
        public void onCastStateChanged(int newState) {
            castAvailable = newState != CastState.NO_DEVICES_AVAILABLE;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    setVisibilitySafe(frameCastButton, castAvailable && castingEnabled ? View.VISIBLE : View.GONE);
                    setVisibilitySafe(castButton, castAvailable && castingEnabled ? View.VISIBLE : View.GONE);
                }
            }, 1000);

        }
    };

    /**
     * Returns the media controller attached to this activity, or null if none is set.
     */
    public MediaControllerCompat getMediaControllerCompat() {
        // Returns whatever controller setMediaController attached to this activity.
        return MediaControllerCompat.getMediaController(this);
    }

    /*
    Bottom sheet stuff
     */
    @Override
    public void onItemSelected(String tag, int position) {
        // The tag is the one each sheet was shown with: "more" for the top menu and "video",
        // "audio" or "captions" for the track sheets. The position indexes the list that sheet was
        // built from; other tags are ignored.
        switch (tag) {
            case "captions":
                playSubtitleTrack(position);
                break;

            case "more":
                openMenuItem(position);
                break;

            case "audio":
                playAudioTrack(position);
                break;

            case "video":
                playVideoTrack(position);
                break;
        }
    }

    /**
     * Forwards click events to the appropriate playback controls.
     */
    @Override
    public void onClick(View view) {
        // Each portrait button and its frame twin share one action, and the skip-next button uses
        // the same handler as next.
        if (view.getId() == R.id.playPauseButton || view.getId() == R.id.framePlayPauseButton) {
            onPlayPauseClicked(view);
        } else if (view.getId() == R.id.nextButton || view.getId() == R.id.frameNextButton) {
            onSkipNextClicked(view);
        } else if (view.getId() == R.id.previousButton || view.getId() == R.id.framePreviousButton) {
            onPreviousClicked(view);
        } else if (view.getId() == R.id.rewindButton || view.getId() == R.id.frameRewindButton) {
            onRewindClicked(view);
        } else if (view.getId() == R.id.forwardButton || view.getId() == R.id.frameForwardButton) {
            onFastForward(view);
        } else if (view.getId() == R.id.fullscreenButton || view.getId() == R.id.frameFullscreenButton) {
            onToggleOrientation(view);
        } else if (view.getId() == R.id.moreButton || view.getId() == R.id.frameMoreButton) {
            onMoreClicked(view);
        } else if (view.getId() == R.id.shareButton || view.getId() == R.id.frameShareButton) {
            onShareClicked(view);
        } else if (view.getId() == R.id.skipIntroButton) {
            onSkipIntroClicked(view);
        } else if (view.getId() == R.id.skipNextButton) {
            onSkipNextClicked(view);
        }
    }

    /**
     * Switches to portrait/full-screen mode and hides/shows the appropriate UI elements.
     *
     * @param configuration the new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Applies the layout for the new orientation, then hands playerFrame to PlaybackManager
        // again.
        super.onConfigurationChanged(configuration);

        LogHelper.debug(TAG, "onConfigurationChanged()");

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitLayout();
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        }

        PlaybackManager.getInstance().setPlayerView(playerFrame);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player);

        // Shows the up arrow with an empty title when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        this.context = this;

        // Any result other than SUCCESS leaves castContext null, which disables cast features.
        int isAvail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (isAvail == ConnectionResult.SUCCESS) {
            castContext = CastContext.getSharedInstance(this);
        }

        ConstraintLayout constraintLayout = findViewById(R.id.constraintLayout);

        playerFrame = findViewById(R.id.playerFrame);
        playerFrameControls = findViewById(R.id.playerFrameControls);
        // The frame-controls layout is inflated and attached to playerFrameControls before
        // initViews looks up its views.
        LayoutInflater.from(this).inflate(R.layout.layout_media_player_frame_controls, playerFrameControls, true);

        initViews();

        // Sync media browser for controls
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), connectionCallback, null);
    }

    @Override
    public void onDestroy() {
        // Polling is cancelled before the scheduler is shut down. Playback is stopped only while
        // PlaybackManager.isEnabled() is false; otherwise it keeps running after the activity is
        // gone.
        super.onDestroy();

        LogHelper.debug(TAG, "onDestroy()");

        stopPositionUpdates();
        scheduler.shutdown();

        if (!PlaybackManager.getInstance().isEnabled()) {
            MediaControllerCompat controller = getMediaControllerCompat();
            if (controller != null) {
                controller.getTransportControls().stop();
            }
        }
    }

    @Override
    public void onPause() {
        // The Cast listener is removed until onResume adds it back. Playback is paused under the
        // same isEnabled() condition that onDestroy uses for stopping.
        super.onPause();

        Log.d(TAG, "onPause");
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
        }

        MediaControllerCompat controller = MediaPlayerActivity.this.getMediaControllerCompat();
        if (controller != null && !PlaybackManager.getInstance().isEnabled()) {
            controller.getTransportControls().pause();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        positionView.setText(formatTime(progress));
        framePositionView.setText(formatTime(progress));
    }

    @Override
    public void onResume() {
        // Re-adds the Cast listener removed in onPause.
        super.onResume();

        Log.d(TAG, "onResume");
        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
        }
    }

    @Override
    public void onStart() {
        // Connecting the browser leads to onConnected, which attaches the controller. playerFrame
        // is handed to PlaybackManager here and cleared with null in onStop.
        super.onStart();

        Log.d(TAG, "onStart");
        if (mediaBrowser != null) {
            mediaBrowser.connect();
        }

        PlaybackManager.getInstance().setPlayerView(playerFrame);
    }

    // SeekBar.onSeekBarChangeListener
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        stopPositionUpdates();
        viewHandlerObj.removeMessages(0x65);
    }

    @Override
    public void onStop() {
        // Undoes onStart and connectController: disconnects the browser, clears the player view
        // and unregisters the controller callback.
        super.onStop();

        Log.d(TAG, "onStop");
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }

        PlaybackManager.getInstance().setPlayerView(null);

        MediaControllerCompat controller = getMediaControllerCompat();
        if (controller != null) {
            controller.unregisterCallback(controllerCallbackObj);
        }
    }

    // SeekBar.onSeekBarChangeListener
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        MediaControllerCompat controller = getMediaControllerCompat();
        if (controller != null) {
            controller.getTransportControls().seekTo(seekBar.getProgress());
        }

        startPositionUpdates();
    }

    /**
     * BottomSheet helper functions
     */
    public void playAudioTrack(int position) {
        // The position comes from the audio sheet, which lists audioTracks in the same order.
        Playback.Track audioTrack = audioTracks.get(position);
        PlaybackManager.getInstance().getPlayback().selectTrack(audioTrack.type, audioTrack.index);
    }

    public void playSubtitleTrack(int position) {
        // Position 0 is the synthetic "Off" entry, so its index -1 is passed to selectTrack as is.
        Playback.Track subTrack = subtitleTracks.get(position);
        PlaybackManager.getInstance().getPlayback().selectTrack(subTrack.type, subTrack.index);
    }

    public void openMenuItem(int position) {
        // The position indexes menuItems, and the labels matched here must equal those added in
        // onMoreClicked.
        String item = menuItems.get(position);

        switch (item) {
            case "Video":
                // Each track sheet lists the language of every track in list order, and its tag
                // routes the selection to the matching play method.
                MediaPlayerBottomSheetDialog videoBottomSheet = MediaPlayerBottomSheetDialog.newInstance(new ArrayList<>(StreamSupport.stream(videoTracks)
                        .map(track -> track.language).collect(Collectors.toList())));
                videoBottomSheet.show(getSupportFragmentManager(), "video");
                break;

            case "Audio":
                MediaPlayerBottomSheetDialog audioBottomSheet = MediaPlayerBottomSheetDialog.newInstance(new ArrayList<>(StreamSupport.stream(audioTracks)
                        .map(track -> track.language).collect(Collectors.toList())));
                audioBottomSheet.show(getSupportFragmentManager(), "audio");
                break;

            case "Captions":
                MediaPlayerBottomSheetDialog subBottomSheet = MediaPlayerBottomSheetDialog.newInstance(new ArrayList<>(StreamSupport.stream(subtitleTracks)
                        .map(track -> track.language).collect(Collectors.toList())));
                subBottomSheet.show(getSupportFragmentManager(), "captions");
                break;
        }
    }

    public void playVideoTrack(int position) {
        Playback.Track videoTrack = videoTracks.get(position);
        PlaybackManager.getInstance().getPlayback().selectTrack(videoTrack.type, videoTrack.index);
    }

    /**
     * Static, so it holds no implicit reference to the activity. Messages arriving after the
     * activity has been collected are ignored.
     */
    private static class PlayerViewHandler extends Handler {
        private WeakReference<MediaPlayerActivity> activityRef;

        public PlayerViewHandler(MediaPlayerActivity context) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MediaPlayerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // 0x65 hides the landscape overlay and 0x64 shows it (in landscape only); other codes
            // are ignored.
            switch (msg.what) {
                case 0x65:
                    activity.hideControlsContainer();
                    break;
                case 0x64:
                    activity.showLandscapeFrame();
                    break;
            }
        }
    }

    /**
     * The session token is available only once the browser has connected. On RemoteException the
     * error is logged and no controller is attached, so the controls stay in their initial state.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            LogHelper.debug(TAG, "onConnected");
            try {
                connectController(mediaBrowser.getSessionToken());

            } catch (RemoteException e) {
                LogHelper.error(TAG, e, "could not connect media controller");
            }
        }
    };

    /**
     * Final field so onStop unregisters the same instance connectController registered.
     */
    private final MediaControllerCompat.Callback controllerCallbackObj = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            LogHelper.debug(TAG, "MediaControllerCallback.onPlaybackStateChanged() state: ", state.getState());
            updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            LogHelper.debug(TAG, "MediaControllerCallback.onMetadataChanged()");
            // Runs the same four updates as connectController; null metadata changes nothing.
            if (metadata != null) {
                updateDescription(metadata.getDescription());
                updateDuration(metadata);
                updateShareButton(metadata);
                updateCastingState(metadata);
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            LogHelper.debug(TAG, "MediaControllerCallback.onSessionEvent() event: " + event);
            // Ad-break session events dim and restore the transport controls; other events are
            // only logged.
            if (event.equals("EVENT_AD_BREAK_STARTED")) {
                fadeOutControls();
            } else if (event.equals("EVENT_AD_BREAK_FINISHED")) {
                fadeInControls();
            }
        }
    };

    /**
     * Attaches the controller to the activity so getMediaControllerCompat can find it later.
     */
    public void setMediaController(MediaControllerCompat mediaController) {
        MediaControllerCompat.setMediaController(this, mediaController);
    }
}
