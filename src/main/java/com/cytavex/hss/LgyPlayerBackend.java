/*
 * Implements PlayerBackend by forwarding its calls to a single LgyPlayer created from the given
 * Context. Each forwarding method first checks the player for null, because release() clears it.
 * After release, setters do nothing and queries return fixed fallbacks: 0 for numeric readings,
 * false for flags, -1 for control and index calls, empty strings for names, null for tracks, 1.0
 * for rate and sample aspect ratio, 16/9 for picture aspect ratio, and UNINITIALIZED for state.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;

class LgyPlayerBackend extends PlayerBackend
{
    /**
     * This is the only state. It is non-null from construction until release() sets it to null,
     * and each forwarding method tests it before use.
     */
    private LgyPlayer player = null;

    public LgyPlayerBackend(Context context)
    {
        // The player is created at once, so a freshly built backend answers every call from the
        // real player rather than the fallbacks.
        player = new LgyPlayer(context);
    }
    
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        if(player != null)
        {
            player.setScreenOnWhilePlaying(screenOn);
        }
    }

    @Override
    public void setAutoAdjustBluetoothDelay(boolean autoAdjust, int size)
    {
        if(player != null)
        {
            player.setAutoAdjustBluetoothDelay(autoAdjust, size);
        }
    }

    @Override
    public boolean selectTrack(LgyTrack.TrackType type, int index)
    {
        if(player != null)
        {
            return player.selectTrack(type, index);
        }
        return false;
    }

    @Override
    public boolean setPosition(long position)
    {
        if(player != null)
        {
            return player.setPosition(position);
        }
        return false;
    }

    @Override
    public double getCurrentBandwidth()
    {
        if(player != null)
        {
            return player.getCurrentBandwidth();
        }
        return 0;
    }

    @Override
    public long getDuration()
    {
        if(player != null)
        {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public long getLivePosition()
    {
        if(player != null)
        {
            return player.getLivePosition();
        }
        return 0;
    }

    @Override
    public double getPictureAspectRatio()
    {
        if(player != null)
        {
            return player.getPictureAspectRatio();
        }
        // Fallback of 16/9, about 1.778. The literal 9. already makes this a double division.
        return (double) 16 / 9.;
    }

    @Override
    public Object getPlayer()
    {
        // Returns the wrapped LgyPlayer typed as Object, so callers must cast it. It returns null
        // once release() has run.
        return player;
    }

    @Override
    public long getPosition()
    {
        if(player != null)
        {
            return player.getPosition();
        }
        return 0;
    }

    @Override
    public double getRate()
    {
        if(player != null)
        {
            return player.getRate();
        }
        return 1.0;
    }

    @Override
    public String getRedirectedUrl()
    {
        if(player != null)
        {
            return player.getRedirectedUrl();
        }
        return "";
    }

    @Override
    public double getSampleAspectRatio()
    {
        if(player != null)
        {
            return player.getSampleAspectRatio();
        }
        return 1.0;
    }

    @Override
    public PlayerState getState()
    {
        if(player != null)
        {
            // Converts the raw int state into the PlayerState constant at that ordinal, so the
            // enum's declaration order must match the player's numbering; for example, state 2
            // gives the third constant. A value outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            return PlayerState.values()[player.getState()];
        }
        return PlayerState.UNINITIALIZED;
    }

    @Override
    public LgyTrack[] getTracks()
    {
        if(player != null)
        {
            return player.getTracks();
        }
        // Without a player this returns null, not an empty array, so callers must check for null
        // before iterating.
        return null;
    }

    @Override
    public String getVideoCodecName()
    {
        if(player != null)
        {
            return player.getVideoCodecName();
        }
        return "";
    }

    @Override
    public int getVideoHeight()
    {
        if(player != null)
        {
            return player.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth()
    {
        if(player != null)
        {
            return player.getVideoWidth();
        }
        return 0;
    }

    @Override
    public boolean isLive()
    {
        if(player != null)
        {
            return player.isLive();
        }
        return false;
    }

    @Override
    public boolean isPaused()
    {
        if(player != null)
        {
            return player.isPaused();
        }
        return false;
    }

    @Override
    public boolean isPlaying()
    {
        if(player != null)
        {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public int pause()
    {
        if(player != null)
        {
            // Any code other than the fallback -1 comes directly from LgyPlayer.
            return player.pause();
        }
        return -1;
    }

    @Override
    public void release()
    {
        if(player != null)
        {
            player.release();
        }
        // Clearing the reference after releasing sends every later call down the fallback branch
        // instead of into a released player. Calling release twice does nothing the second time.
        player = null;
    }

    @Override
    public void reset()
    {
        if(player != null)
        {
            // Unlike release, reset leaves the reference in place, so the same player instance is
            // still used by later calls.
            player.reset();
        }
    }

    @Override
    public int start()
    {
        if(player != null)
        {
            return player.start();
        }
        // start, stop, pause and unpause all return -1 after release, which callers cannot tell
        // apart from a -1 reported by the player itself.
        return -1;
    }

    @Override
    public int stop()
    {
        if(player != null)
        {
            return player.stop();
        }
        return -1;
    }

    @Override
    public int unpause()
    {
        if(player != null)
        {
            return player.unpause();
        }
        return -1;
    }

    @Override
    public int getSelectedTrackIndex(LgyTrack.TrackType type)
    {
        if(player != null)
        {
            return player.getSelectedTrackIndex(type);
        }
        // -1 means no selection is available here only because no player exists.
        return -1;
    }

    @Override
    public int addSource(String source)
    {
        if(player != null)
        {
            return player.addSource(source);
        }
        return -1;
    }

    @Override
    public int open(String url, boolean forcepl2)
    {
        if(player != null)
        {
            // The URL and flag are passed through unchanged, and the player's return code is
            // handed back as is.
            return player.open(url, forcepl2);
        }
        return -1;
    }

    @Override
    public String getAudioCodecName()
    {
        if(player != null)
        {
            return player.getAudioCodecName();
        }
        return "";
    }

    @Override
    public void setVolume(float volume)
    {
        if(player != null)
        {
            player.setVolume(volume);
        }
    }

    @Override
    public void setIOCallback(long callback_ptr)
    {
        // The long is handed to the player as received, with no check here.
        if(player != null)
        {
            player.setIOCallback(callback_ptr);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
    {
        if(player != null)
        {
            // A listener set after release is not stored anywhere, so it is lost and will not
            // reach any later player.
            player.setOnBufferingUpdateListener(listener);
        }
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        if(player != null)
        {
            player.setOnCompletionListener(listener);
        }
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        if(player != null)
        {
            player.setOnErrorListener(listener);
        }
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        if(player != null)
        {
            player.setOnInfoListener(listener);
        }
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        if(player != null)
        {
            player.setOnPreparedListener(listener);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener)
    {
        if(player != null)
        {
            player.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override
    public void setSurface(Surface surface)
    {
        if(player != null)
        {
            player.setSurface(surface);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder, int w, int h, int surfaceFormat)
    {
        if(player != null)
        {
            // Width, height and surface format reach the player unmodified.
            player.setDisplay(holder, w, h, surfaceFormat);
        }
    }

    @Override
    public void setSubtitlesContainer(FrameLayout container)
    {
        if(player != null)
        {
            player.setSubtitlesContainer(container);
        }
    }

    @Override
    public void setSubtitlesStyle(HSSSubtitleStyle style)
    {
        if(player != null)
        {
            // Subtitle style and container are forwarded only while a player exists; a style set
            // after release is discarded.
            player.setSubtitlesStyle(style);
        }
    }

    @Override
    public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener)
    {
        if(player != null)
        {
            player.setAdaptiveStreamingListener(listener);
        }
    }

    @Override
    public void setEventListener(LgyPlayer.EventListener listener)
    {
        if(player != null)
        {
            player.setEventListener(listener);
        }
    }

    @Override
    public void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener)
    {
        if(player != null)
        {
            player.setExtraInfoListener(listener);
        }
    }

    @Override
    public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener)
    {
        if(player != null)
        {
            player.setOnSubtitleEventListener(listener);
        }
    }

    @Override
    public void setModuleHandler(SPlayerModuleInitHandler handler)
    {
        if(player != null)
        {
            player.setModuleHandler(handler);
        }
    }

    @Override
    public void setParam(String name, String value)
    {
        if(player != null)
        {
            // Name/value pairs go straight to the player without validation in this class.
            player.setParam(name, value);
        }
    }
}
