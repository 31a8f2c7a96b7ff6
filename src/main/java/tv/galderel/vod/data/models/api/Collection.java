/*
 * Serializable catalog collection that holds assets, banners, web links, genres and child
 * collections, along with their counts and free-form string attributes. getCellLayout scans those
 * attributes for the "cell-layout:" prefix and returns what follows it.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class Collection implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String CELL_LAYOUT = "cell-layout:";

    public int id;
    public String name;
    public String slug;
    public String type;
    public String location;
    public String locationSlug;
    public String url;
    public String summary;
    public String activeGenre;
    public int level;
    public int assetCount;
    public int bannerCount;
    public int childCount;
    public int webLinkCount;
    public ArrayList<Asset> assets;
    /** Never null (PackagesFr reads its size): empty until the banners are fetched. */
    public ArrayList<Banner> banners = new ArrayList<>();
    public ArrayList<Asset> webLinks;
    public ArrayList<Genre> genres;
    /**
     * Starts empty, so a newly built Collection always has a list of children to iterate.
     */
    public ArrayList<Collection> childs = new ArrayList<>();
    public ArrayList<String> attributes;
    public boolean authenticationRequired;
    public boolean genreFilter;
    public boolean urlResolve;

    public String getActiveGenre() {
        return activeGenre;
    }

    public String getName() {
        return name;
    }

    /** The value of the "cell-layout:" attribute (e.g. "poster-landscape"), or null. */
    public String getCellLayout() {
        // Returns on the first match only; a null list and null entries are skipped.
        if (attributes != null) {
            for (String attribute : attributes) {
                if (attribute != null && attribute.startsWith(CELL_LAYOUT)) {
                    // Strips the prefix, so "cell-layout:grid" yields "grid" and a bare
                    // "cell-layout:" yields an empty string.
                    return attribute.substring(CELL_LAYOUT.length());
                }
            }
        }
        return null;
    }
}
