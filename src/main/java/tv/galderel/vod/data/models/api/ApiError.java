package tv.galderel.vod.data.models.api;

import java.io.Serializable;

/** The {@code error} of an {@link ApiResponse} and the {@code reason} of a refused session or download: a translation key. */
public class ApiError implements Serializable {
    private static final long serialVersionUID = 1L;

    public String key;
}
