/*
 * Race track identified by country abbreviation, track code and track name, all set at once
 * through the constructor.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class RaceVenue implements Serializable {
    private static final long serialVersionUID = 1L;

    public String countryAbbreviation;
    public String trackCode;
    public String trackName;

    public RaceVenue(String countryAbbreviation, String trackCode, String trackName) {
        this.countryAbbreviation = countryAbbreviation;
        this.trackCode = trackCode;
        this.trackName = trackName;
    }
}
