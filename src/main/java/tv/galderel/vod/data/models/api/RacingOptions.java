/*
 * Racing options of ApiApplication: the latest-archives and event-calendar collections, and an
 * optional calendar size.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class RacingOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public Collection raceArchivesLatestCollection;
    public Collection raceEventCalendarCollection;
    public Integer raceEventCalendarCollectionSize;
}
