/*
 * Builds the home screen from the DataStore's root collection instead of from an argument
 * collection. The collections with the HOME_SLUGS slugs come first, in that order, followed by the
 * rest of flattenCollections that are not already listed. A collection with no assets, web links
 * or children is dropped. Each remaining collection becomes a row through the inherited
 * addCollectionRow at depth 0.
 */
package tv.galderel.vod.fragments.collection;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.utilities.Helper;

/**
 * The home screen: the menu and my-library icons, then one row per collection of the navigation
 * root that the start-up loaded: recommendations, recently watched, then the race archives
 * (DataStore.flattenCollections). Empty collections are left out.
 */
public class HomeFr extends GenericCollectionFr {
    private static final String TAG = HomeFr.class.getSimpleName();

    /** Slugs of the root's collections shown first, in this order. */
    private static final String[] HOME_SLUGS = {"recommendation-tvod", "recommendation-svod", "recently-watched"};

    public static HomeFr newInstance() {
        HomeFr fr = new HomeFr();
        fr.markAsScreen();
        // An empty Bundle keeps getArguments non-null for the inherited onResume. There,
        // IsTitleHidden reads as false, so ScreenMgr refreshes the screen.
        fr.setArguments(new Bundle());
        return fr;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // super is not called, so no collection is read from the arguments.
        Helper.setupToolbar(getActivity(), view, null, Menu.Icon.IC_MENU, Menu.Icon.IC_MY_LIBRARY);
        constructLayout();
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        container.removeAllViews();

        LayoutInflater vi = getActivity().getLayoutInflater();
        for (Collection c : getHomeCollections()) {
            addCollectionRow(vi, c, 0);
        }

        Helper.setAnalyticsScreen(getActivity(), "Home");
    }

    private ArrayList<Collection> getHomeCollections() {
        ArrayList<Collection> res = new ArrayList<>();
        Collection root = dataStore.getRootCollection();
        if (root == null) {
            return res;
        }

        for (String slug : HOME_SLUGS) {
            Collection c = dataStore.findCollectionBySlug(root, slug);
            // A slug that is missing from the root, or whose collection is empty, is skipped, and
            // the other slugs keep their order.
            if (c != null && hasItems(c)) {
                res.add(c);
            }
        }
        for (Collection c : dataStore.flattenCollections(root)) {
            // contains uses Collection.equals, so a collection already placed by slug is not added
            // a second time.
            if (!res.contains(c) && hasItems(c)) {
                res.add(c);
            }
        }
        return res;
    }

    private static boolean hasItems(Collection c) {
        // A collection counts as non-empty if any one of its three lists has entries.
        return !Helper.isEmpty(c.assets) || !Helper.isEmpty(c.webLinks) || !Helper.isEmpty(c.childs);
    }
}
