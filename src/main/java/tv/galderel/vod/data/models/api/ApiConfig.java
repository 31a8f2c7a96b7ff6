/*
 * Serializable holder of one value, the base URI of the API.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class ApiConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String apiBaseUri;
}
