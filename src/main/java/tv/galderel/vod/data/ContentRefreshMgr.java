/*
 * Constructing the manager only calls DataStore.getInstance().
 */
package tv.galderel.vod.data;

import android.app.Activity;

public class ContentRefreshMgr {

    public ContentRefreshMgr (Activity activity) {
        DataStore.getInstance();
    }

}
