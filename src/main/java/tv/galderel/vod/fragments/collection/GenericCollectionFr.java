/*
 * Builds a scrolling column of views from the Collection stored in the fragment arguments: a
 * banner slider and summary first, then one row per child, chosen from the child's type and what
 * it holds. onCreateView keeps the container, and onViewCreated reads the arguments, shows or
 * hides the title bar and then calls constructLayout. constructLayout clears the container first,
 * so it can be run again to rebuild the screen. Nested "gen" children are expanded by addChildren
 * and addCollectionRow calling each other, with depth counting the levels below the top. Every row
 * that opens a collection goes through ScreenMgr's lock, so extra taps are dropped while the
 * screen is locked.
 */
package tv.galderel.vod.fragments.collection;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * A "gen" collection: optional banners and summary, then one titled row per child collection
 * (posters, posters with titles, or web links). Children without items of their own show as a
 * list entry that opens them. Also used as a page of TabCollectionFr, with the toolbar hidden.
 */
public class GenericCollectionFr extends BaseFragment {
    private static final String TAG = GenericCollectionFr.class.getSimpleName();

    /** Nested "gen" children are drawn inline down to this depth. */
    private static final int MAX_DEPTH = 3;

    /**
     * These fields are protected because HomeFr fills the same container through the inherited
     * addCollectionRow and uses dataStore for its own lookups.
     */
    protected DataStore dataStore;
    protected Collection collection;
    protected LinearLayout container;

    public static GenericCollectionFr newInstance(Collection collection, boolean hideTitle) {
        GenericCollectionFr fr = new GenericCollectionFr();
        fr.initFragment();

        // The collection and the title flag live in the arguments Bundle rather than in fields, so
        // a re-created fragment gets them back.
        Bundle args = new Bundle();
        args.putSerializable("Collection", collection);
        args.putBoolean("IsTitleHidden", hideTitle);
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
        View rootView = inflater.inflate(R.layout.layout_collection_generic, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        // With splitting turned off, a second finger on another row is not delivered to it as a
        // separate touch, so two rows can't be tapped at the same moment.
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The collection is read here, before constructLayout needs it. HomeFr overrides this
        // method without calling super, so in HomeFr the field stays null.
        collection = (Collection) getArguments().getSerializable("Collection");
        boolean hideTitle = getArguments().getBoolean("IsTitleHidden", false);

        if (hideTitle) {
            // a page inside the tabs of the parent screen, which has the toolbar
            view.findViewById(R.id.rlTitle).setVisibility(View.GONE);
        } else {
            // A collection without a name passes null as the title.
            Helper.setupToolbar(getActivity(), view, collection.name != null ? collection.name.toUpperCase() : null, Menu.Icon.IC_BACK);
        }
        constructLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Only a standalone screen asks ScreenMgr to refresh. A page shown inside tabs skips this
        // call.
        if (!getArguments().getBoolean("IsTitleHidden", false)) {
            ScreenMgr.getInstance().refreshScreen();
        }
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        container.removeAllViews();

        LayoutInflater vi = getActivity().getLayoutInflater();

        // The slider needs both a positive bannerCount and a non-empty banner list.
        if (collection.bannerCount > 0 && !Helper.isEmpty(collection.banners)) {
            // The slider template is attached to the container first, and createBannerSlider is
            // then given the container rather than the new view.
            vi.inflate(R.layout.tmpl_banner_slider, container, true);
            ComponentFactory.getInstance().createBannerSlider(container, collection.banners);
        }

        if (!Helper.isEmpty(collection.summary)) {
            TextViewBody summary = (TextViewBody) vi.inflate(R.layout.tmpl_text_body, container, false);
            summary.setText(collection.summary);
            container.addView(summary);
        }

        addChildren(vi, collection, 0);

        // Analytics are reported only when both type and slug are known, because both are needed
        // for the location lookup.
        if (collection.type != null && collection.slug != null) {
            Helper.setAnalyticsScreen(getActivity(), dataStore.getLocationByTypeAndSlug(collection.type, collection.slug));
        }
    }

    /**
     * Top-level children are added with depth 0. Each level of nested "gen" expansion adds one.
     */
    protected void addChildren(LayoutInflater vi, Collection parent, int depth) {
        if (Helper.isEmpty(parent.childs)) {
            return;
        }
        for (Collection child : parent.childs) {
            addCollectionRow(vi, child, depth);
        }
    }

    /**
     * One row per collection, chosen by its type and what it holds.
     */
    protected void addCollectionRow(LayoutInflater vi, final Collection child, int depth) {
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        // A null type becomes an empty string, so the contentEquals checks below don't throw. Such
        // a child then falls through to the titled poster grid if it has assets, or to a list item
        // if it has none.
        String type = child.type != null ? child.type : "";
        // The title row and the list item share this listener. The lock makes further taps do
        // nothing until it is released. The location slug is set before showCollection runs.
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ScreenMgr.getInstance().isLocked()) {
                    return;
                }
                ScreenMgr.getInstance().lock();
                dataStore.setLocationBySlug(child.locationSlug);
                CollectionMgr.getInstance().showCollection(child);
            }
        };

        // The order of the branches decides the row type. A "vod-info" child with assets gets the
        // untitled grid. A "vod" child with assets gets the titled grid. A "link" child, or a
        // "web-link" child with no links and no assets, becomes a list item.
        if (type.contentEquals("web-link") && !Helper.isEmpty(child.webLinks)) {
            componentFactory.addWebLinkGridWithTitle(container, child);
        } else if (type.contentEquals("vod-info") && !Helper.isEmpty(child.assets)) {
            componentFactory.addPosterGrid(container, child);
        } else if (!type.contentEquals("gen") && !type.contentEquals("link") && !Helper.isEmpty(child.assets)) {
            componentFactory.addPosterGridWithTitle(container, child);
        } else if (type.contentEquals("gen") && !Helper.isEmpty(child.childs) && depth < MAX_DEPTH) {
            LinearLayout titleRow = (LinearLayout) vi.inflate(R.layout.tmpl_text_body_title, container, false);
            TextViewBodyTitle title = (TextViewBodyTitle) titleRow.findViewById(R.id.txtBodyTitle);
            title.setText(child.name);
            // the title opens the collection, as the titles of poster rows do
            titleRow.setOnClickListener(open);
            container.addView(titleRow);
            // Grandchildren go into the same container straight after their parent's title row, so
            // nesting appears as a flat run of rows.
            addChildren(vi, child, depth + 1);
        } else {
            // This is the fallback for every child not drawn as a grid or expanded inline. It is a
            // single entry that opens the child.
            View item = vi.inflate(R.layout.tmpl_gen_list_item, container, false);
            container.addView(item);
            MaterialItem materialItem = new MaterialItem(item, MaterialViewType.GENERIC_LIST_ITEM, child.name, true, open);
            Helper.configureMaterialItem(getActivity(), materialItem);
        }
    }
}
