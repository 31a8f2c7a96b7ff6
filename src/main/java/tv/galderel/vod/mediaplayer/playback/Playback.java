package tv.galderel.vod.mediaplayer.playback;

import android.support.v4.media.session.MediaSessionCompat;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Interface representing either Local or Remote Playback.
 */
public interface Playback {

    /**
     * UNKNOWN until the loaded item's kind is known. CastPlayback sets it once session info
     * arrives.
     */
    enum PlaybackMediaType {
        UNKNOWN,
        AUDIO,
        VIDEO
    }

    enum PlaybackSourceType {
        LOCAL,
        REMOTE
    }

    /**
     * A marker position and the text to display at a given time in the playback
     */
    class MarkerInfo {
        /**
         * Label shown at the given playback time.
         */
        public String label;
        public long time;

        public MarkerInfo(String label, long time) {
            this.label = label;
            this.time = time;
        }
    }

    /**
     * Information about an upcoming ad
     */
    class AdInfo {
        public String id;
        public String type;
        public String url;
        public String title;
    }

    /**
     * available audio and subtitle tracks on the video asset
     */
    class Track {

        public enum TrackType {
            AUDIO,
            DATA,
            SUBTITLE,
            VIDEO
        }

        public Track(TrackType type, String language, int number, String presentationName) {
            this.type = type;
            this.language = language;
            this.index = number;
        }

        public TrackType type;
        public int index;
        public String language;
    }


    /**
     * Start/setup the playback. Resources/listeners would be allocated by implementations.
     */
    void start();

    /**
     * Stop the playback.
     *
     * @param notify trigger the callback when done
     */
    void stop(boolean notify);

    /**
     * Copies the live playback position into the stored one so it can still be read after a
     * disconnect.
     */
    void syncPosition();

    /**
     * Play the current item based on the provided media queue item.
     */
    void play(MediaSessionCompat.QueueItem item);

    /**
     * Pause the current playing item.
     */
    void pause();

    /**
     * Records the id only. Loading happens on play, or in CastPlayback also on pause.
     */
    void setMediaId(String mediaId);

    String getCurrentMediaId();

    /**
     * @return pos if currently playing an item
     */
    long getCurrentPosition();

    /**
     * @param pos position to start playback from
     */
    void seekTo(long pos);

    /**
     * Callback for things to be notified about playback status.
     */
    interface Callback {

        void onPlaybackReady();

        /**
         * On current item completed.
         */
        void onPlaybackCompleted();

        /**
         * In CastPlayback, state is an android PlaybackState constant such as STATE_PLAYING.
         */
        void onStateChanged(int state);

        /**
         * On current item changed
         */
        void onMediaIdChanged(String mediaId);

        /**
         * Fired after the new duration has been written into the item's metadata.
         */
        void onDurationChanged();

        void onError(String error);

        void onAdBreakStarted();
    }

    void setCallback(Callback callback);

    /**
     * @return boolean indicating whether the player is playing.
     */
    boolean isPlaying();

    boolean isConnected();

    PlaybackMediaType getMediaType();

    boolean selectTrack(Track.TrackType category, int number);

    ArrayList<MarkerInfo> getMarkers();

    int getState();

    /**
     * The next load starts here instead of at the stored resume point. The value is used once,
     * then discarded.
     */
    void setPendingPosition(long pos);

    PlaybackSourceType getSourceType();

    ArrayList<Track> getTracks();

    AdInfo getAdInfo();

    double getPlaybackSpeed();

    void setVideoLayout(FrameLayout videoLayout);
}
