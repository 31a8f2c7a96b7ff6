/*
 * Serializable pair of advisory code and name, kept in Asset.advisories.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Advisory implements Serializable {
    private static final long serialVersionUID = 1L;

    public String code;
    public String name;
}
