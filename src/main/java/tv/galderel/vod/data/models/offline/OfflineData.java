/*
 * Snapshot of app settings, resource strings, the root Collection and the user in one serializable
 * object; the root Collection carries its child tree through its childs list.
 */
package tv.galderel.vod.data.models.offline;

import java.io.Serializable;
import java.util.ArrayList;
import tv.galderel.vod.data.models.api.ApplicationSetting;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.ResourceString;
import tv.galderel.vod.data.models.api.User;

public class OfflineData implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<ApplicationSetting> appSettings;
    public ArrayList<ResourceString> resourceStrings;
    public Collection rootCollection;
    public User user;
}
