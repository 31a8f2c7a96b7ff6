/*
 * Download preferences: a Wi-Fi-only flag, a schedule flag, and the schedule's start and end times
 * as ints.
 */
package tv.galderel.vod.data.models.download;

import java.io.Serializable;

public class DownloadSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean onlyOnWifi;
    public boolean schDownload;
    public int schDownloadStartTime;
    public int schDownloadEndTime;
}
