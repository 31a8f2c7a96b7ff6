/*
 * Asset list stored against the user it belongs to, so that the cached assets of one user stay
 * apart from those of another.
 */
package tv.galderel.vod.data.models.download;

import java.io.Serializable;
import java.util.ArrayList;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.User;

public class UserBasedAssetCache implements Serializable {
    private static final long serialVersionUID = 1L;

    public User user;
    public ArrayList<Asset> assets;
}
