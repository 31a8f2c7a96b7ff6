package com.cytavex.hss.downloads;

/**
 * Step a download has reached: created, asking the server about the file, transferring the
 * bytes, finishing (content checks and licence), finished.
 */
public enum HSSDownloadStatus
{
    STATUS_INIT,
    STATUS_RETRIEVING_INFOS,
    STATUS_DOWNLOADING,
    STATUS_FINISHING,
    STATUS_FINISHED
}
