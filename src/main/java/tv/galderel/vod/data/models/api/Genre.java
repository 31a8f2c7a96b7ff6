/*
 * Serializable genre with a display name and a slug.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Genre implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String slug;
}
