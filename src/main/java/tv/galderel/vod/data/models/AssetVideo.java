package tv.galderel.vod.data.models;

import java.io.Serializable;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Video;

public class AssetVideo implements Serializable {
    private static final long serialVersionUID = 1L;

    public Asset asset;
    public int id;
    public String name;
    public String videoRole;
    public String streamUrl;
    public String quality;
    public String format;
    public String identifier;
    public String mediaType;
    public boolean isAudio;
    public boolean ignoreSeekTime;

    public AssetVideo() {
    }

    /** A copy of another asset video (same asset object, copied video fields). */
    public AssetVideo(AssetVideo other) {
        this.asset = other.asset;
        this.id = other.id;
        this.name = other.name;
        this.videoRole = other.videoRole;
        this.streamUrl = other.streamUrl;
        this.quality = other.quality;
        this.format = other.format;
        this.identifier = other.identifier;
        this.mediaType = other.mediaType;
        this.isAudio = other.isAudio;
        this.ignoreSeekTime = other.ignoreSeekTime;
    }

    /** One playable video of an asset. */
    public AssetVideo(Asset asset, Video video) {
        this.asset = asset;
        this.id = asset.id;
        this.name = asset.title != null ? asset.title : asset.name;
        this.videoRole = video.role;
        this.streamUrl = video.url;
        this.quality = video.quality;
        this.format = video.format;
        this.identifier = video.identifier;
        this.mediaType = video.mediaType;
        this.isAudio = video.isAudio;
    }

    /**
     * The playlist (category) this track belongs to: the asset's container, e.g. "playlists-12",
     * or null when the asset was not opened from a container (it then forms its own playlist).
     */
    public String getTrackCategoryValue() {
        if (asset == null || asset.getContainerType() == null) {
            return null;
        }
        Integer playlistId = asset.getContainerPlaylistId();
        return playlistId == null ? asset.getContainerType() : asset.getContainerType() + "-" + playlistId;
    }

    /** Position of the track inside its container, or null. */
    public Integer getTrackNumber() {
        return asset == null ? null : asset.getContainerPosition();
    }
}
