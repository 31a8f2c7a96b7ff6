/*
 * Serializable catalog item that nests its images, videos, child, related and package assets, pay
 * plans, EPG data and container. Its helpers read the optional container so callers need no null
 * check, and derive a watched share from the bookmark and the duration.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class Asset implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String title;
    public String titleBrief;
    public String heading;
    public String type;
    public String slug;
    public String summary;
    public String summaryShort;
    public String summaryLong;
    public String url;
    public String imgUrl;
    public int year;
    public int duration;
    public int expiresIn;
    public int bookmarkPosition;
    public boolean isHD;
    public ArrayList<Image> images;
    public ArrayList<Video> videos;
    public ArrayList<Asset> childs;
    public ArrayList<Asset> related;
    public ArrayList<Asset> packages;
    public ArrayList<PayPlan> payPlans;
    public ArrayList<Object> entitlements;
    public ArrayList<Genre> genres;
    public ArrayList<Person> persons;
    public ArrayList<Advisory> advisories;
    public ArrayList<RaceResult> raceResults;
    public Rating rating;
    public AssetEPGEvent epgEvent;
    public ArrayList<EPGEvent> epgEvents;
    public AssetContainer container;
    public User createdBy;
    public TimeshiftBlackout timeshiftBlackout;

    /** Type of the container (playlist, favorites, ...) the asset was opened from, or null. */
    public String getContainerType() {
        return container == null ? null : container.type;
    }

    /**
     * Boxed, so a missing container yields null rather than 0.
     */
    public Integer getContainerPlaylistId() {
        return container == null ? null : container.playlistId;
    }

    public Integer getContainerPosition() {
        return container == null ? null : container.position;
    }

    /** Share of the asset already watched (bookmark position against duration), 0 to 100. */
    public int getWatchedPercent() {
        // A zero or negative duration or bookmark counts as nothing watched, and this check also
        // keeps the division below from dividing by zero.
        if (duration <= 0 || bookmarkPosition <= 0) {
            return 0;
        }
        // Multiplies in long so a large position cannot overflow int, then caps at 100: bookmark
        // 1800 of duration 3600 gives 50, and bookmark 4000 gives 100.
        return (int) Math.min(100L, bookmarkPosition * 100L / duration);
    }
}
