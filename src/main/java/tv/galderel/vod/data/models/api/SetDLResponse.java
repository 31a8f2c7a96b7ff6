/*
 * Reply to a download request: the continuee flag and a refusal reason.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class SetDLResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean continuee;
    public ApiError reason;
}
