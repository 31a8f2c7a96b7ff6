/*
 * Download counters of an asset: active, completed and scheduled counts.
 */
package tv.galderel.vod.data.models.download;

import java.io.Serializable;

public class AssetDownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int activeCnt;
    public int completedCnt;
    public int scheduledCnt;
}
