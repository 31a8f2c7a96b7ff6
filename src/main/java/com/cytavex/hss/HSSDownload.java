package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.Serializable;

/**
 * One download of HSSDownloadManager: the remote file, its copy in app storage and where the
 * transfer stands. Kept across restarts by the manager (with the application's extra).
 */
public class HSSDownload implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Validity of the offline licence of protected content, ms since the epoch (0 = none).
     */
    public static class Rights implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final long startTime;
        public final long endTime;

        Rights(long startTime, long endTime)
        {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public boolean isValid()
        {
            long now = HSSClockManager.getInstance().getTime();
            return (startTime <= 0 || startTime <= now) && (endTime <= 0 || endTime > now);
        }
    }

    private final long id;
    private final String url;
    private String localPath;

    private HSSDownloadState state = HSSDownloadState.WAITING;
    private HSSDownloadStatus status = HSSDownloadStatus.STATUS_INIT;
    private HSSDownloadError error;

    /** Total size in bytes, 0 while unknown. */
    private long size;
    private long downloadedBytes;

    private Serializable serializableExtra;
    private String widevineLicenseUrl;
    private String widevineCustomData;
    private boolean retrieveLicenseLater = false;

    private boolean protectedContent = false;
    private byte[] pssh;
    private Rights rights = new Rights(0, 0);

    private transient HSSDownloadManager manager;

    HSSDownload(long id, String url, HSSDownloadManager manager)
    {
        this.id = id;
        this.url = url;
        this.manager = manager;
    }

    void attach(HSSDownloadManager manager)
    {
        this.manager = manager;
    }

    public long getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    /** @return the file in app storage (partly written while downloading), or null */
    public String getLocalPath()
    {
        return localPath;
    }

    void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    public synchronized HSSDownloadState getState()
    {
        return state;
    }

    synchronized void setState(HSSDownloadState state)
    {
        this.state = state;
    }

    public synchronized HSSDownloadStatus getStatus()
    {
        return status;
    }

    synchronized void setStatus(HSSDownloadStatus status)
    {
        this.status = status;
    }

    /** @return why the download stopped, or null */
    public synchronized HSSDownloadError getError()
    {
        return error;
    }

    synchronized void setError(HSSDownloadError error)
    {
        this.error = error;
    }

    /** @return percent of the bytes received, 0 while the size is unknown */
    public synchronized double getPercentComplete()
    {
        if (status == HSSDownloadStatus.STATUS_FINISHED)
        {
            return 100.0;
        }
        return size > 0 ? Math.min(100.0, downloadedBytes * 100.0 / size) : 0.0;
    }

    /** @return the size of the file in bytes (the bytes received while the total is unknown) */
    public synchronized long getSize()
    {
        return size > 0 ? size : downloadedBytes;
    }

    synchronized void setSize(long size)
    {
        this.size = size;
    }

    public synchronized long getDownloadedBytes()
    {
        return downloadedBytes;
    }

    synchronized void setDownloadedBytes(long downloadedBytes)
    {
        this.downloadedBytes = downloadedBytes;
    }

    /** @return the validity of the offline licence (none for clear content) */
    public Rights getRights()
    {
        return rights;
    }

    void setRights(Rights rights)
    {
        this.rights = rights;
    }

    public Serializable getSerializableExtra()
    {
        return serializableExtra;
    }

    /** Attaches application data to the download; it is stored with it. */
    public void setSerializableExtra(Serializable extra)
    {
        this.serializableExtra = extra;
        save();
    }

    public String getWidevineLicenseUrl()
    {
        return widevineLicenseUrl;
    }

    public void setWidevineLicenseUrl(String url)
    {
        this.widevineLicenseUrl = url;
        save();
    }

    public String getWidevineCustomData()
    {
        return widevineCustomData;
    }

    public void setWidevineCustomData(String customData)
    {
        this.widevineCustomData = customData;
        save();
    }

    public boolean isRetrieveLicenseLater()
    {
        return retrieveLicenseLater;
    }

    /** When set, the licence of protected content is not fetched when the download ends. */
    public void setRetrieveLicenseLater(boolean later)
    {
        this.retrieveLicenseLater = later;
        save();
    }

    /** @return whether the content is DRM protected (known once the file is downloaded) */
    public boolean isProtected()
    {
        return protectedContent;
    }

    void setProtected(byte[] pssh)
    {
        this.protectedContent = pssh != null;
        this.pssh = pssh;
    }

    /** @return the Widevine PSSH box of protected content, or null */
    public byte[] getPssh()
    {
        return pssh;
    }

    private void save()
    {
        if (manager != null)
        {
            manager.save();
        }
    }
}
