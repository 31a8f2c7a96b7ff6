/*
 * Access and refresh token pair with the user they belong to.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    public String accessToken;
    public String refreshToken;
    public User user;
}
