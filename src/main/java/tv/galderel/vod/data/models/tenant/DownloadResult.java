/*
 * Outcome of a download: a success flag and a message.
 */
package tv.galderel.vod.data.models.tenant;

import java.io.Serializable;

public class DownloadResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean success;
    public String message;
}
