/*
 * One day entry of the programme guide: its index, key, display name and start timestamp.
 */
package tv.galderel.vod.data.models;

import java.io.Serializable;

public class EPGDayItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;
    public String key;
    public String name;
    public long startTs;
}
