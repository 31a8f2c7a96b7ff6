package com.cytavex.hss.listeners;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

/**
 * Download reports of HSSDownloadManager, called on the main thread.
 */
public interface HSSDownloadListener
{
    /** Progress: bytes downloaded, total bytes (0 when unknown), percent complete. */
    void onProgressChanged(HSSDownload download, long downloadedBytes, long totalBytes, double percent);

    /** The download's error changed (null when cleared). */
    void onErrorChanged(HSSDownload download, HSSDownloadError error);

    /** The download's state changed. */
    void onStateChanged(HSSDownload download, HSSDownloadState state);

    /** The download's status changed. */
    void onStatusChanged(HSSDownload download, HSSDownloadStatus status);
}
