/*
 * Bundles what one download needs: user, asset, its AssetVideo, SessionInfo and Token, plus
 * scheduled and user-paused flags, all in one serializable object.
 */
package tv.galderel.vod.data.models.download;

import java.io.Serializable;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Token;
import tv.galderel.vod.data.models.api.User;

public class DownloadableVideoData implements Serializable {
    private static final long serialVersionUID = 1L;

    public User user;
    public Asset asset;
    public AssetVideo assetVideo;
    public SessionInfo sessionInfo;
    public Token token;
    public boolean isScheduled;
    public boolean isPausedByUser;
}
