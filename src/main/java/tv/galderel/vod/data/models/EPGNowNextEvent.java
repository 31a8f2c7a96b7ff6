/*
 * The current and the next guide event of one channel, with their duration texts and the played
 * percentage of the current event.
 */
package tv.galderel.vod.data.models;

import java.io.Serializable;
import tv.galderel.vod.data.models.api.EPGEvent;

public class EPGNowNextEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public int channelId;
    public EPGEvent now;
    public EPGEvent next;
    public String nowDurationTxt;
    public String nextDurationTxt;
    public float playedPercentage;
}
