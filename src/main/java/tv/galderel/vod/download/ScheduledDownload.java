/*
 * A download set for later: user, asset and AssetVideo, plus a DownloadableVideoData that has its
 * own user, asset and AssetVideo fields.
 */
package tv.galderel.vod.download;

import java.io.Serializable;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.User;
import tv.galderel.vod.data.models.download.DownloadableVideoData;

public class ScheduledDownload implements Serializable {
    private static final long serialVersionUID = 1L;

    public User user;
    public Asset asset;
    public AssetVideo assetVideo;
    public DownloadableVideoData videoData;
}
