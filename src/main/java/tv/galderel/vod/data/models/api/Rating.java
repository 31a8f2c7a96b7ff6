/*
 * Content rating of an asset: numeric id, code and name.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Rating implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String code;
    public String name;
}
