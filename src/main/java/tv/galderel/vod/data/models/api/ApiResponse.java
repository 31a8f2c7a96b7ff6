/*
 * Generic serializable envelope of an API reply: status code, typed result, metadata and error.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class ApiResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public int status;
    public T result;
    public MetaData metaData;
    public ApiError error;
}
