/*
 * Pairs an Asset with its AssetDownloadInfo counters in one serializable item.
 */
package tv.galderel.vod.data.models.download;

import java.io.Serializable;
import tv.galderel.vod.data.models.api.Asset;

public class AssetDownloadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public Asset asset;
    public AssetDownloadInfo downloadInfo;
}
