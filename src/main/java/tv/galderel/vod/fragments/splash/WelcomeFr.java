package tv.galderel.vod.fragments.splash;

import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;

import tv.galderel.vod.components.rvSlider.textslider.Animations.DescriptionAnimation;
import tv.galderel.vod.components.rvSlider.textslider.SliderLayout;
import tv.galderel.vod.components.rvSlider.textslider.SliderTypes.TextSliderView;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.TextSliderItem;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Welcome screen that shows a slider of welcome messages over a muted, looping background video.
 * The video plays from an asset into a TextureView, and this fragment listens for the
 * TextureView's surface.
 */
public class WelcomeFr extends BaseFragment implements TextureView.SurfaceTextureListener
{
    private static final String TAG = WelcomeFr.class.getSimpleName();
    /**
     * The design size is the reference aspect for the video, 1280x720, set by setDesignSize.
     */
    private float designWidth;
    private float designHeight;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;

    /**
     * Set in onCreate and read in onViewCreated for the welcome messages.
     */
    DataStore dataStore;

    /**
     * Initialize the designed screen size
     */
    private void setDesignSize()
    {
        this.designWidth = 1280;
        this.designHeight = 720;
    }

    // Required empty public constructor
    public WelcomeFr()
    {
    }

    // This methods will be called when a new instance of this fragment is created
    public static WelcomeFr newInstance()
    {
        return new WelcomeFr();
    }

    // Scales and centers the video so that it covers the screen
    private void updateVideoLayout()
    {
        // The video keeps the design aspect by taking the screen height and widening to match,
        // then shifts left by half the overflow. Example: on a 1080x1920 screen, width = 1920 /
        // 720 * 1280 = 3413 and margin = (3413 - 1080) / 2 = 1166, so the left margin is -1166.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            int width = (int) (DisplayMgr.getInstance().getScreenHeight() / designHeight * designWidth);
            int height = DisplayMgr.getInstance().getScreenHeight();
            int margin = (width - DisplayMgr.getInstance().getScreenWidth()) / 2;
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(width, height);
            parms.setMargins(-1 * margin, 0, 0, 0);
            textureView.setLayoutParams(parms);
        } else {
            // Here the view is as wide as the screen with the design aspect, moved up by half the excess.
            // Example: on a 1920x1080 screen the view is 1920x1080 and its top margin is 0.
            int width = DisplayMgr.getInstance().getScreenWidth();
            int height = (int) (width / designWidth * designHeight);
            int margin = (height - DisplayMgr.getInstance().getScreenHeight()) / 2;
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(width, height);
            parms.setMargins(0, -1 * margin, 0, 0);
            textureView.setLayoutParams(parms);
        }
    }

    // This methods contruct the layout
    @Override
    public void constructLayout()
    {
        Log.d(TAG, "constructLayout");
    }

    // This methods will be called when the fragment is first created
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        dataStore = DataStore.getInstance();
    }

    // This methods is called to have the fragment instantiate its user interface view
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.layout_welcome, container, false);
        Helper.setDefaultBackground(view);
        return view;
    }

    // This method is called to let the parent activity know that this fragment is now
    // disassociated from the activity
    @Override
    public void onDetach()
    {
        // The player is stopped and released when the fragment leaves, then nulled so it is never
        // touched again after release.
        Log.d(TAG, "onDetach");
        super.onDetach();
        // Stop play video
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    // This method is called when the Activity is being resumed
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * This method is called on main thread when this listener knows
     * the SurfaceTexture is ready for use.
     * @param surface The surface returned by SurfaceTextureListener.onSurfaceTextureAvailable(SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // The player renders into a Surface wrapped around the TextureView's SurfaceTexture.
        Surface s = new Surface(surface);
        // Play video when the surface is ready
        try
        {
            // call access the assets folder and load the file from there
            AssetFileDescriptor afd = getActivity().getAssets().openFd("defenders.m4v");
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();

            // The offset and length are required because the descriptor points into the APK file,
            // not at a standalone file.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            mediaPlayer.setSurface(s);
            mediaPlayer.setLooping(true);
            // Zero volume on both channels keeps the background video silent.
            mediaPlayer.setVolume(0f, 0f);
            // prepareAsync returns at once. The prepared callback is posted to this thread's
            // looper, so setting the listener right after still catches it.
            mediaPlayer.prepareAsync();

            // Play video when the media source is ready for playback.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    mediaPlayer.start();
                }
            });
        }
        catch (IllegalArgumentException e)
        {
            // Failures are only logged, and the welcome screen then shows without video.
            Log.d(TAG, e.getMessage());
        }
        catch (SecurityException e)
        {
            Log.d(TAG, e.getMessage());
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, e.getMessage());
        }
        catch (IOException e)
        {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * This method is called on main thread when this listener knows the
     * size of the SurfaceTexture's buffers have changed.
     * @param surface The surface returned by SurfaceTextureListener.onSurfaceTextureAvailable(SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {

    }

    /**
     * This method is called on main thread when the SurfaceTexture is
     * about to be destroyed.
     * @param surface The surface returned by SurfaceTextureListener.onSurfaceTextureAvailable(SurfaceTexture, int, int)
     * @return True so that the TextureView releases the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        return true;
    }

    /**
     * This method is called on main thread when the
     * SurfaceTexture is updated through SurfaceTexture.updateTexImage().
     * @param surface The surface returned by SurfaceTextureListener.onSurfaceTextureAvailable(SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    // This methods is called to have the fragment instantiate its user interface and related actions
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        RelativeLayout rlSliderContainer = (RelativeLayout) view.findViewById(R.id.rlSliderContainer);

        /* Creating the slider layout **/
        SliderLayout mDemoSlider = (SliderLayout) rlSliderContainer.findViewById(R.id.slider);
        // One slide is added per welcome message; an empty list leaves the slider without slides.
        for (DisplayMgr.WelcomeMsg msg : dataStore.getWelcomeMessages()) {
            TextSliderView textSliderView = new TextSliderView(getActivity());
            TextSliderItem textSliderItem = new TextSliderItem(msg.title, msg.message);
            textSliderView.setTextItem(textSliderItem);

            // add your extra information
            textSliderView.setBundle(new Bundle());
            mDemoSlider.addSlider(textSliderView);
        }
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        mDemoSlider.setDuration(4000);

        // This must run before updateVideoLayout, whose width computation divides by designHeight.
        setDesignSize();

        // Get the TextureView to play video.
        textureView = (TextureView) view.findViewById(R.id.textureView);
        // Register to listen for events.
        textureView.setSurfaceTextureListener(this);
        updateVideoLayout();

        constructLayout();
    }

    /**
     * Recomputes the video size from the current DisplayMgr values.
     */
    @Override
    public void updateLayout() {
        Log.d(TAG, "updateLayout");
        updateVideoLayout();
    }
}
