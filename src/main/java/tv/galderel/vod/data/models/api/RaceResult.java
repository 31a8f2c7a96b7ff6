/*
 * One finisher of a race: place and name, in Asset.raceResults.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class RaceResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public int position;
    public String name;
}
