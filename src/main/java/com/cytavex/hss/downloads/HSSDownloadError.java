package com.cytavex.hss.downloads;

import java.io.Serializable;

/**
 * Why a download stopped. type is one of the TYPE_ constants, extra gives details (HTTP status or
 * message).
 */
public class HSSDownloadError implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The network failed or went away; the download resumes when it comes back. */
    public static final int TYPE_NETWORK = 1;
    /** The server refused the file (HTTP status in extra). */
    public static final int TYPE_HTTP = 2;
    /** The file could not be written to storage. */
    public static final int TYPE_STORAGE = 3;
    /** The content is protected and its licence could not be obtained. */
    public static final int TYPE_LICENSE = 4;

    public final int type;
    public final String extra;

    public HSSDownloadError(int type, String extra)
    {
        this.type = type;
        this.extra = extra;
    }

    @Override
    public String toString()
    {
        return type + "/" + extra;
    }
}
