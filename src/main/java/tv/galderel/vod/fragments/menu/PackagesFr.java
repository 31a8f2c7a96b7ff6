/*
 * Shows one package collection passed in through the fragment arguments. onViewCreated optionally
 * builds a banner slider, fills in the name and summary, and collects the collection's "pack"
 * assets under a root asset. It then wraps a package adapter in the expandable item manager so
 * each package can be expanded. The two group listeners collapse any other open group and track an
 * index in expandedGroup, which is expanded again whenever the view is rebuilt. The manager's
 * state is saved with the instance state and passed to the next manager. onDestroyView releases
 * the manager, adapter and list so none of them outlives the view.
 */
package tv.galderel.vod.fragments.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvPackage.PackageAdapter;
import tv.galderel.vod.components.rvPackage.PackageExpandableDataProvider;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Screen for one package collection: an optional banner slider, the collection name and summary,
 * and an expandable list of its package assets (type "pack"). It listens to group changes so it can keep track
 * of one remembered group.
 */
public class PackagesFr extends BaseFragment
        implements RecyclerViewExpandableItemManager.OnGroupCollapseListener,
        RecyclerViewExpandableItemManager.OnGroupExpandListener {
    private static final String logTag = PackagesFr.class.getSimpleName();

    private DataStore dataStore;
    private ComponentFactory componentFactory;

    private Collection collection;
    private Asset rootAsset;

    private LinearLayout container;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerViewExpandableItemManager expandableManager;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Index of the group to expand when the view is built. It starts at 0, so the first package
     * opens on first display. As a plain field it lasts only as long as this fragment instance and
     * is not written to the saved state.
     */
    private int expandedGroup = 0;

    public static PackagesFr newInstance(Collection packagesCollection) {
        PackagesFr f = new PackagesFr();
        f.markAsScreen();
        Bundle args = new Bundle();
        // onViewCreated reads the collection back under this same key.
        args.putSerializable("Collection", packagesCollection);
        f.setArguments(args);
        return f;
    }

    /*
    **  ---------------------------------------------------------------------
    **  Interfaces/Listeners
    **  ---------------------------------------------------------------------
     */
    @Override
    public void onGroupCollapse(int groupIndex, boolean fromUser, Object payload) {
        // Reset the remembered group when another group collapses.
        if (expandedGroup != groupIndex) {
            // A collapse of the remembered group keeps its index, so that group opens again when
            // the view is rebuilt; any other collapse sets the index back to 0.
            expandedGroup = 0;
        }
    }

    @Override
    public void onGroupExpand(int groupIndex, boolean fromUser, Object payload) {
        expandedGroup = groupIndex;
        // Only expand one group at a time.
        for (int i = 0; i < expandableManager.getGroupCount(); i++) {
            // Collapses every other expanded group, so expanding one package closes the previously
            // open one.
            if (i != groupIndex && expandableManager.isGroupExpanded(i)) {
                expandableManager.collapseGroup(i);
            }
        }
    }


    /*
    **  ---------------------------------------------------------------------
    **  Fragment Methods
    **  ---------------------------------------------------------------------
     */

    /**
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        dataStore = DataStore.getInstance();
    }

    /**
     * onCreateView.
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_package, container, false);

        this.container = (LinearLayout) v.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);

        return v;
    }

    /**
     * onDestroyView.
     */
    @Override
    public void onDestroyView() {
        Log.d(logTag, "onDestroyView");
        super.onDestroyView();
        Log.d(logTag, "onDestroyView");

        if (expandableManager != null) {
            // Released before the list is torn down. The list is then detached from its animator
            // and adapter, and releaseAll releases the wrapper adapter chain built by
            // createWrappedAdapter.
            expandableManager.release();
            expandableManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (adapter != null) {
            WrapperAdapterUtils.releaseAll(adapter);
            adapter = null;
        }
        layoutManager = null;

        super.onDestroyView();
    }

    /**
     * onDetach.
     */
    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }


    /**
     * onResume.
     */
    @Override
    public void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
    }


    /**
     * onSaveInstanceState.
     *
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(logTag, "onSaveInstanceState");

        if (expandableManager != null) {
            // Saved under the key onViewCreated reads, so the expand and collapse state is handed
            // to the next manager.
            outState.putParcelable(
                    "RecyclerViewExpandableItemManager", expandableManager.getSavedState());
        }

    }

    /**
     * onViewCreated.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");

        dataStore = DataStore.getInstance();
        componentFactory = ComponentFactory.getInstance();
        // The arguments must hold the collection set by newInstance; getArguments() is not
        // null-checked here.
        collection = (Collection) getArguments().getSerializable("Collection");

        Helper.setDefaultBackground(v);

        // Setup toolbar.
        Helper.setupToolbar(getActivity(), v, null, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        LayoutInflater layoutInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The slider template is inflated and built only when the collection has at least one
        // banner; otherwise rlBanners stays as the layout defines it.
        if (collection.banners.size() > 0) {
            RelativeLayout rlBanners = (RelativeLayout) v.findViewById(R.id.rlBanners);
            layoutInflater.inflate(R.layout.tmpl_banner_slider, rlBanners, true);
            componentFactory.createBannerSlider(rlBanners,
                    collection.banners);
        }

        // Recycler view.
        layoutInflater.inflate(R.layout.tmpl_rv_common, container, true);

        // Package title and summary.
        TextView txtPackageName = (TextViewBody) v.findViewById(R.id.txtPackageName);
        txtPackageName.setText(collection.name);
        TextView txtPackageSummary = (TextViewBody) v.findViewById(R.id.txtPackageSummary);
        txtPackageSummary.setText(collection.summary);

        rootAsset = new Asset();
        rootAsset.childs = new ArrayList<>();

        Log.d(logTag, "type: " + collection.name);
        for (Asset childAsset : collection.assets) {
            Log.d(logTag, "name: " + childAsset.name);
            Log.d(logTag, "type: " + childAsset.type);
            // Only assets typed "pack" become entries; others are only logged.
            if (childAsset.type.contentEquals("pack")) {
                rootAsset.name = "";
                rootAsset.titleBrief = "";
                // Assign package id to each pay plan.
                for (int i = 0; i < childAsset.payPlans.size(); ++i) {
                    // Each pay plan is given the id of the package it belongs to.
                    childAsset.payPlans.get(i).setAssetId(childAsset.id);
                }
                rootAsset.childs.add(childAsset);
                // Runs once for each pack asset, always with this collection's locationSlug.
                dataStore.setLocationBySlug(collection.locationSlug);
            }
        }

        // Recycler view.
        recyclerView = (RecyclerView) getView().findViewById(R.id.rvCommon);
        layoutManager = new LinearLayoutManager(getActivity());

        // expandable item manager
        Parcelable savedState =
                (savedInstanceState != null)
                ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManager")
                : null;
        // Built from the state saved in onSaveInstanceState, or from null when there is none.
        expandableManager = new RecyclerViewExpandableItemManager(savedState);
        expandableManager.setOnGroupExpandListener(this);
        expandableManager.setOnGroupCollapseListener(this);

        //adapter
        final PackageExpandableDataProvider packageExpandableDataProvider
                = new PackageExpandableDataProvider(rootAsset);
        final PackageAdapter packageAdapter = new PackageAdapter(packageExpandableDataProvider);
        // The wrapped adapter, not packageAdapter, is what the list uses, so the manager sits
        // between list positions and groups. It is kept in the adapter field so onDestroyView can
        // release it.
        adapter = expandableManager.createWrappedAdapter(packageAdapter);

        // Change animations are turned off below so a row that rebinds when its group toggles is
        // not cross-faded.
        final SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();

        // Disable change animations.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setNestedScrollingEnabled(false);
        // Expanding and collapsing groups inserts and removes rows, so the list's size is not
        // declared fixed.
        recyclerView.setHasFixedSize(false);

        // Expand the remembered group.
        expandableManager.attachRecyclerView(recyclerView);
        // attachRecyclerView runs after the adapter is set. Expanding the remembered group also
        // triggers onGroupExpand, which collapses any other group restored from the saved state.
        if (expandedGroup != -1) {
            expandableManager.expandGroup(expandedGroup);
        }

        // The analytics screen name is looked up from the collection's type and slug.
        String pageName = dataStore.getLocationByTypeAndSlug(collection.type, collection.slug);
        Helper.setAnalyticsScreen(getActivity(), pageName);
    }
}
