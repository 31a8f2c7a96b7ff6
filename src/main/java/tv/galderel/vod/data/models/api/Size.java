/*
 * One rendition of an Image: a scale string and its URL.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Size implements Serializable {
    private static final long serialVersionUID = 1L;

    public String scale;
    public String url;
}
