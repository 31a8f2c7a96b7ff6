package com.cytavex.hss.data;

import java.util.HashMap;

/**
 * One entry of the player's playlist: a stream URL, or a download played from local storage.
 */
public class HSSPlaylistItem
{
    private String url;
    private long downloadId = -1;
    private String licenseUrl;
    private final HashMap<String, String> licenseParams = new HashMap<String, String>();
    private int startPosition = 0;
    private int maxDuration = 0;

    private HSSPlaylistItem()
    {
    }

    /** An item playing the download with this id. */
    public static HSSPlaylistItem forDownload(long downloadId)
    {
        HSSPlaylistItem item = new HSSPlaylistItem();
        item.downloadId = downloadId;
        return item;
    }

    /** An item playing this URL or file path. */
    public static HSSPlaylistItem forUrl(String url)
    {
        HSSPlaylistItem item = new HSSPlaylistItem();
        item.url = url;
        return item;
    }

    /** Sets the Widevine licence server URL. */
    public void setLicenseUrl(String licenseUrl)
    {
        this.licenseUrl = licenseUrl;
    }

    /** Adds a parameter sent with licence requests (e.g. "customdata"). */
    public void addLicenseParam(String key, String value)
    {
        licenseParams.put(key, value);
    }

    /** Sets the start position, ms. */
    public void setStartPosition(int startPositionMs)
    {
        this.startPosition = startPositionMs;
    }

    /** Sets the maximum playing time, ms (0 = none). */
    public void setMaxDuration(int maxDurationMs)
    {
        this.maxDuration = maxDurationMs;
    }

    public String getUrl()
    {
        return url;
    }

    public long getDownloadId()
    {
        return downloadId;
    }

    public boolean isDownload()
    {
        return downloadId >= 0;
    }

    public String getLicenseUrl()
    {
        return licenseUrl;
    }

    public HashMap<String, String> getLicenseParams()
    {
        return licenseParams;
    }

    public int getStartPosition()
    {
        return startPosition;
    }

    public int getMaxDuration()
    {
        return maxDuration;
    }
}
