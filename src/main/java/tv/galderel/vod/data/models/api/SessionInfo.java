/*
 * Playback session data: session id, the continuee flag with its refusal reason, the entitlement,
 * seek and timeshift offsets, videos and AssetVideo, ad zone, casting, and artwork and meta URLs.
 * The markers list starts empty for a new instance.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;
import tv.galderel.vod.data.models.AssetVideo;

public class SessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sessionId;
    public String serviceType;
    public boolean continuee;
    public ApiError reason;
    public String encodedAuthXml;
    public Long entitlementId;
    public double seekTime;
    public int timeShiftOffset;
    public ArrayList<Video> videos;
    public AssetVideo assetVideo;
    public ArrayList<AssetMarker> markers = new ArrayList<>();
    public VideoAdZone videoAdZone;
    public boolean castingEnabled;
    public String artworkUrl;
    public String metaUrl;
}
