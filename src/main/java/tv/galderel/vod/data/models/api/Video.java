/*
 * One playable rendition: URL, format, role, identifier, quality, encryption, media type and an
 * audio flag.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Video implements Serializable {
    private static final long serialVersionUID = 1L;

    public String url;
    public String format;
    public String role;
    public String identifier;
    public String quality;
    public String encryption;
    public String mediaType;
    public boolean isAudio;
}
