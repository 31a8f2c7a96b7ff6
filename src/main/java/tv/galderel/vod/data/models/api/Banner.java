/*
 * Serializable banner: id, name, link URL, image URL and images, plus flags for authentication and
 * URL resolving, and a nullable new-page flag.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class Banner implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String url;
    public String imgUrl;
    public ArrayList<Image> images;
    public boolean authenticationRequired;
    public boolean urlResolve;
    public Boolean urlNewPage;
}
