/*
 * One key/value text resource, as kept in OfflineData.resourceStrings.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class ResourceString implements Serializable {
    private static final long serialVersionUID = 1L;

    public String key;
    public String value;
}
