package tv.galderel.vod.components.rvSchDownloadTimes;

/**
 * One whole hour offered as a scheduled download start or end time, e.g. hour 9 with label
 * "09:00".
 */
public class SchDownloadTimeItem {
    public int hour;
    public String label;
}
