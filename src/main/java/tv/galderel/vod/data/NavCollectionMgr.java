/*
 * Constructing one only calls DataStore.getInstance() and keeps no state.
 */
package tv.galderel.vod.data;

import android.app.Activity;

public class NavCollectionMgr {

    public NavCollectionMgr(Activity activity) {
        DataStore.getInstance();
    }
}
