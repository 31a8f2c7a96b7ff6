/*
 * One race-archive search group: a display date string and the assets under it.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class RaceArchivesSearchResultItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String programDateDisplay;
    public ArrayList<Asset> assets;
}
