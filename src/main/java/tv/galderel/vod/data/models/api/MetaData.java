/*
 * Extra figures of an ApiResponse: a total count, a sub-profile limit, a delete flag, an event
 * date range, and total, used and remaining seconds.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class MetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int total;
    public int maxSubProfileCount;
    public boolean delete;
    public String eventMinStartDate;
    public String eventMaxEndDate;
    public int totalSeconds;
    public int usedSeconds;
    public int remainingSeconds;
}
