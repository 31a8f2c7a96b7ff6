/*
 * Optional query parameters for fetching guide events; the boxed types let each one stay null when
 * it is not set.
 */
package tv.galderel.vod.data.models;

import java.io.Serializable;

public class EPGEventQueryParams implements Serializable {
    private static final long serialVersionUID = 1L;

    public Boolean events;
    public String eventStartDate;
    public String eventEndDate;
    public Integer eventTake;
}
