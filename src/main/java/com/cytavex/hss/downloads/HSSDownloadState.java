package com.cytavex.hss.downloads;

/**
 * Whether a download is being transferred: RUNNING, PAUSED by request, WAITING for its turn or
 * for a usable network, DONE (finished, or stopped for good by an error).
 */
public enum HSSDownloadState
{
    RUNNING,
    PAUSED,
    WAITING,
    DONE
}
