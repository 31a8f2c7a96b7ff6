/*
 * Shows a collection's web links as a vertical grid, where a tap opens the link's name and URL in
 * the web view screen. The collection arrives as a serialized argument and is read back in
 * onViewCreated, after onCreate has taken the DataStore singleton. constructLayout then clears the
 * container, builds the grid through the component factory and reports the analytics location.
 * Taps go through ScreenMgr's shared lock, which is checked first and then taken before the web
 * view is shown.
 */
package tv.galderel.vod.fragments.collection;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.rvWebLink.VerticalWebLinkGridAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * A "web-link" collection: a vertical grid of web links that loads further pages while scrolling.
 * A link opens in the web view.
 */
public class WebLinkCollectionFr extends BaseFragment {
    private static final String TAG = WebLinkCollectionFr.class.getSimpleName();

    private DataStore dataStore;
    private Collection collection;
    private LinearLayout container;

    public static WebLinkCollectionFr newInstance(Collection collection) {
        WebLinkCollectionFr fr = new WebLinkCollectionFr();
        fr.initFragment();

        Bundle args = new Bundle();
        args.putSerializable("Collection", collection);
        fr.setArguments(args);

        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.layout_collection_weblink, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The collection is only read here, so it stays null until the view exists, and
        // constructLayout must not run earlier.
        collection = (Collection) getArguments().getSerializable("Collection");

        // The toolbar title is the upper-cased collection name; a null name gives a null title
        // instead of failing.
        Helper.setupToolbar(getActivity(), view, collection.name != null ? collection.name.toUpperCase() : null, Menu.Icon.IC_BACK);
        constructLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        // Clearing first means a repeated constructLayout replaces the grid instead of stacking a
        // second one.
        container.removeAllViews();

        // A missing list is replaced and stored back on the collection, so the adapter always gets
        // a list and holds the same object the collection does.
        if (collection.webLinks == null) {
            collection.webLinks = new ArrayList<>();
        }
        VerticalWebLinkGridAdapter adapter = new VerticalWebLinkGridAdapter(getActivity(), collection.webLinks,
                new VerticalWebLinkGridAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(Asset webLink) {
                        Log.d(TAG, "onItemClick: " + webLink.name);
                        // The tap is ignored while another screen is being opened or when the link
                        // has no URL; in both cases no lock is taken.
                        if (ScreenMgr.getInstance().isLocked() || Helper.isEmpty(webLink.url)) {
                            return false;
                        }
                        // The lock is taken before showScreen, so a quick second tap hits the
                        // isLocked check above.
                        ScreenMgr.getInstance().lock();
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, new WebViewData(webLink.name, webLink.url), false);
                        return false;
                    }
                });
        ComponentFactory.getInstance().createWebLinkGrid(collection, container, adapter);

        // The analytics screen is looked up by the collection's type and slug.
        Helper.setAnalyticsScreen(getActivity(), dataStore.getLocationByTypeAndSlug(collection.type, collection.slug));
    }
}
