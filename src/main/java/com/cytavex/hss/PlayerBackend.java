/*
 * Declares the operations a player backend must supply: opening and adding sources, transport
 * control, queries for position, duration, tracks, codecs and video geometry, and listener
 * registration. Listeners come in two kinds, the platform MediaPlayer listener interfaces and
 * LgyPlayer's own. Backends also provide video surfaces and subtitle containers. Lifecycle through
 * release and reset is abstract too, so each subclass owns the lifetime of its underlying player.
 * LgyPlayerBackend implements all of these by delegating to an LgyPlayer and returning fixed
 * fallbacks when it has none.
 */
package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;

abstract class PlayerBackend
{
    public abstract void setScreenOnWhilePlaying(boolean screenOn);
    public abstract void setAutoAdjustBluetoothDelay(boolean autoAdjust, int size);
    /**
     * Returns whether the track was selected; LgyPlayerBackend returns false when it has no
     * player.
     */
    public abstract boolean selectTrack(LgyTrack.TrackType type, int index);
    public abstract boolean setPosition(long position);
    public abstract double getCurrentBandwidth();
    public abstract long getDuration();
    public abstract long getLivePosition();
    public abstract double getPictureAspectRatio();
    /**
     * Returns the concrete player untyped, so code outside this abstraction can reach
     * engine-specific features by casting.
     */
    public abstract Object getPlayer();
    public abstract long getPosition();
    public abstract double getRate();
    public abstract String getRedirectedUrl();
    public abstract double getSampleAspectRatio();
    /**
     * State is reported as the PlayerState enum rather than a raw code, so each implementation
     * performs the conversion itself.
     */
    public abstract PlayerState getState();
    public abstract LgyTrack[] getTracks();
    public abstract String getVideoCodecName();
    public abstract int getVideoHeight();
    public abstract int getVideoWidth();
    public abstract boolean isLive();
    public abstract boolean isPaused();
    public abstract boolean isPlaying();
    /**
     * The int-returning control and source methods report a status code; LgyPlayerBackend returns
     * -1 when it has no player.
     */
    public abstract int pause();
    /**
     * After release an implementation may no longer hold a player. LgyPlayerBackend then answers
     * every query with its fallback values.
     */
    public abstract void release();
    public abstract void reset();
    public abstract int start();
    public abstract int stop();
    public abstract int unpause();
    public abstract int getSelectedTrackIndex(LgyTrack.TrackType type);
    public abstract int addSource(String source);
    public abstract int open(String url, boolean forcepl2);
    public abstract String getAudioCodecName();
    public abstract void setVolume(float volume);
    public abstract void setIOCallback(long callback_ptr);
    /**
     * These listener types are the platform MediaPlayer interfaces, while the setters further down
     * take LgyPlayer's own listener types.
     */
    public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener listener);
    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener listener);
    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
    public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);
    public abstract void setSurface(Surface surface);
    public abstract void setDisplay(SurfaceHolder holder, int w, int h, int surfaceFormat);
    public abstract void setSubtitlesContainer(FrameLayout container);
    public abstract void setSubtitlesStyle(HSSSubtitleStyle style);
    public abstract void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener);
    public abstract void setEventListener(LgyPlayer.EventListener listener);
    public abstract void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener);
    public abstract void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener);
    public abstract void setModuleHandler(SPlayerModuleInitHandler handler);
    public abstract void setParam(String name, String value);
}
