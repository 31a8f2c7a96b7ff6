package tv.galderel.vod.mediaplayer.model;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Holder of an item's metadata under its hierarchy id. The metadata object is replaced when
 * details (bitmaps, duration, session) arrive.
 */
public class MutableMediaMetadata {

    public final String mediaId;
    public MediaMetadataCompat mediaMetadata;

    public MutableMediaMetadata(String mediaId, MediaMetadataCompat metadata) {
        this.mediaId = mediaId;
        this.mediaMetadata = metadata;
    }
}
