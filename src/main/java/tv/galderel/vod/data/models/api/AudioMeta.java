/*
 * Track metadata of an audio stream, with a helper that joins artist and title into one display
 * string.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class AudioMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    public String event;
    public String artist;
    public String title;

    /** "Artist - Title" for a song, the title alone otherwise. */
    public String getAudioTitle() {
        // A null or empty artist falls back to the title, which may itself be null.
        if (artist == null || artist.isEmpty()) {
            return title;
        }
        if (title == null || title.isEmpty()) {
            return artist;
        }
        return artist + " - " + title;
    }
}
