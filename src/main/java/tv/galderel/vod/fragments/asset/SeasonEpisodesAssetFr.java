/*
 * Shows one season or episode asset (the data store's pending asset): title, short summary, login
 * or subscribe buttons, video buttons, and an expandable episode list. onCreateView builds the
 * empty container, and onViewCreated fills it from the asset and wires the RecyclerView through a
 * RecyclerViewExpandableItemManager that wraps EpisodeAdapter. The two group listeners keep at
 * most one episode group open and remember which one. onSaveInstanceState stores the manager's
 * state so the next onViewCreated can restore it. onDestroyView releases the manager, RecyclerView
 * and wrapped adapter, and onDetach stops the 500 ms self-reposting runnable.
 */
package tv.galderel.vod.fragments.asset;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvEpisode.EpisodeAdapter;
import tv.galderel.vod.components.rvEpisode.EpisodeExpandableDataProvider;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.PayPlan;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Registers itself as the expand and collapse listener, so the expandable manager calls back into
 * this fragment whenever a group in the episode list opens or closes.
 */
public class SeasonEpisodesAssetFr extends BaseFragment implements
        RecyclerViewExpandableItemManager.OnGroupCollapseListener,
        RecyclerViewExpandableItemManager.OnGroupExpandListener
{
    private final static String TAG = SeasonEpisodesAssetFr.class.getSimpleName();

    // Store
    private DataStore dataStore;
    private ComponentFactory componentFactory;

    private Asset asset;
    private LinearLayout containerLayout;
    private LinearLayout videoButtonsLayout;
    private Asset episodesAsset;

    private RecyclerView episodeRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewExpandableItemManager expandableItemManager;

    EpisodeAdapter episodeAdapter;
    /**
     * Position of the open episode group, or -1 when none is open. The field lives on the
     * fragment, not the view, so it survives onDestroyView and onViewCreated re-expands that group
     * when the view is rebuilt.
     */
    private int expandedGroupPosition = -1;
    /**
     * Set in onDetach and checked by pollRunnable, so the runnable stops reposting itself once the
     * fragment leaves its activity.
     */
    private boolean detached = false;

    private Handler handler = new Handler();
    /**
     * Reposts itself on the handler every 500 ms for as long as the fragment is attached. It is
     * first posted at the end of onViewCreated, and only for a logged-in user.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (detached) {
                return;
            }
            handler.postDelayed(pollRunnable, 500);
        }
    };


    public static SeasonEpisodesAssetFr newInstance() {
        SeasonEpisodesAssetFr fragment = new SeasonEpisodesAssetFr();
        fragment.markAsScreen();
        return fragment;
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        // Clears the remembered position only if the group that closed is the one recorded. This
        // way, collapsing an older group does not wipe out the group that onGroupExpand has just
        // recorded.
        if (expandedGroupPosition == groupPosition) {
            expandedGroupPosition = -1;
        }
    }

    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        // Gives accordion behaviour: the new group is recorded, then every other open group is
        // collapsed. For example, with groups 0 to 3 and group 1 open, expanding group 3 sets the
        // field to 3 and collapses group 1, and the collapse check leaves it at 3.
        expandedGroupPosition = groupPosition;
        for (int i = 0; i < expandableItemManager.getGroupCount(); i++) {
            if (i == groupPosition) {
                continue;
            }
            if (expandableItemManager.isGroupExpanded(i)) {
                expandableItemManager.collapseGroup(i);
            }
        }
    }


    /**
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        dataStore = DataStore.getInstance();
        componentFactory = ComponentFactory.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.layout_season_episodes, container, false);
        Helper.setDefaultBackground(view);

        /**
         *  Layout Container
         */
        containerLayout = view.findViewById(R.id.llContainer);
        // Turns off multi-touch splitting, so two children of the container cannot receive
        // separate touches at the same moment.
        containerLayout.setMotionEventSplittingEnabled(false);
        // Adds the episode RecyclerView template into llContainer. onViewCreated later looks up
        // rvEpisode inside it.
        inflater.inflate(R.layout.tmpl_rv_episode, containerLayout, true);


        return view;
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        // Releases in this order: manager, then RecyclerView adapter and animator, then the
        // wrapped adapter chain. Each field is nulled afterwards, so a repeated call skips the
        // parts already freed and nothing keeps the destroyed view alive.
        if (expandableItemManager != null) {
            expandableItemManager.release();
            expandableItemManager = null;
        }

        if (episodeRecyclerView != null) {
            episodeRecyclerView.setItemAnimator(null);
            episodeRecyclerView.setAdapter(null);
            episodeRecyclerView = null;

        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        layoutManager = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        detached = true;
        handler.removeMessages(0);
        handler = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ScreenMgr.getInstance().updateScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        if (expandableItemManager != null) {
            // The key must match the one read in onViewCreated. Otherwise the expanded and
            // collapsed state of the groups is lost on recreation.
            outState.putParcelable("RecyclerViewExpandableItemManager", expandableItemManager.getSavedState());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // Layout Inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The pending asset must already be set in DataStore before this screen is shown, because
        // the fields below read it without a null check.
        asset = dataStore.getPendingAsset();

        /**
         *  Top Bar and Sidebar
         */
        if (ScreenMgr.getCurrentScreen().type == ScreenMgr.Type.SEASON) {
            Helper.setAnalyticsScreen(getActivity(), asset.type + ":"+asset.name);
        } else if (ScreenMgr.getCurrentScreen().type == ScreenMgr.Type.EPISODES) {
            Helper.setAnalyticsScreen(getActivity(), asset.type + ":"+asset.name);
        }
        Helper.setupToolbar(getActivity(), view, "", new Menu.Icon[]{Menu.Icon.IC_BACK});

        TextViewBody txtShowTitleSortName = (TextViewBody) view.findViewById(R.id.txtShowTitleSortName);
        txtShowTitleSortName.setText(asset.title);

        TextViewBody txtSummaryShort = (TextViewBody) view.findViewById(R.id.txtSummaryShort);
        txtSummaryShort.setText(asset.summaryShort);

        /**
         *  Login Buttons
         */
        RelativeLayout rlLoginButtons = view.findViewById(R.id.rlLoginButtons);
        LinearLayout llButtonsLogin = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rlLoginButtons, false);
        rlLoginButtons.addView(llButtonsLogin);

        // Only a logged-out user sees the login button, which opens the LOGIN screen.
        if (!AuthMgr.isLoggedIn()) {
            // Container Login-Buttons
            LinearLayout llButtonLogin = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, llButtonsLogin, false);
            llButtonsLogin .addView(llButtonLogin);

            // Button Login
            View btnLayout = inflater.inflate(R.layout.tmpl_button, llButtonLogin, false);
            llButtonLogin.addView(btnLayout);

            MaterialItem btnLogin = new MaterialItem(btnLayout, MaterialViewType.BUTTON_ACCENT, dataStore.translate("_Login_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, false);
                }
            });

            Helper.configureMaterialItem(getActivity(), btnLogin);
        }

        /**
         *  Subscribe Buttons
         */
        if (AuthMgr.isLoggedIn()) {
            // The purchase section appears only when the user is logged in, holds no entitlements
            // for this asset, and the current screen is SEASON rather than EPISODES.
            if (Helper.isEmpty(this.asset.entitlements) && ScreenMgr.getCurrentScreen().type == ScreenMgr.Type.SEASON) {

                if (!Helper.isEmpty(asset.payPlans)) {
                    Log.d(TAG,"mAsset.payPlans.size(): "+asset.payPlans.size());

                    RelativeLayout rlPayPlans = view.findViewById(R.id.rlPayPlans);
                    LinearLayout llButtonsPayPlans = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rlPayPlans, false);
                    rlPayPlans.addView(llButtonsPayPlans);

                    for (int i = 0; i < asset.payPlans.size(); i++) {
                        // Tags each of the season's own pay plans with the season asset's id, so a
                        // purchase made from the list refers to this asset.
                        asset.payPlans.get(i).setAssetId(asset.id);

                    }

                    ComponentFactory.getInstance().createPayPlanList(llButtonsPayPlans, asset.payPlans);
                }

                /**
                 *  Subscribe Button with PackagesCollection
                 */
                ArrayList<Asset> collPackages = asset.packages;

                if (!Helper.isEmpty(collPackages)) {
                    ArrayList<PayPlan> payPlanList = new ArrayList<PayPlan>();
                    // Flattens the pay plans of every package into one list. Each plan is tagged
                    // with its own package's id rather than the season's, so two packages with one
                    // plan each give two buttons that point to different packages.
                    for (Asset pkg : collPackages) {
                        for (PayPlan payPlan : pkg.payPlans) {
                            payPlan.setAssetId(pkg.id);
                            payPlanList.add(payPlan);
                        }
                    }

                    RelativeLayout rlPackagePayPlans = view.findViewById(R.id.rlPackagePayPlans);
                    LinearLayout llSubscribePayPlans = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rlPackagePayPlans, false);
                    rlPackagePayPlans.addView(llSubscribePayPlans);
                    ComponentFactory.getInstance().createPayPlanList(llSubscribePayPlans, payPlanList);
                }

                // Find package Eduvod
                boolean bEduvod = false;
                if (!Helper.isEmpty(collPackages)) {
                    for (Asset pkg : collPackages) {
                        // Compares the slug as "eduvod".equals would not: a package with a null
                        // slug would throw here.
                        if (pkg.slug.equals("eduvod")) {
                            bEduvod = true;
                            break;
                        }
                    }

                /**
                 *  Button Activate Section
                 */
                    final boolean activateNow = bEduvod;

                    // Adds a second section to the same rlPackagePayPlans container, after the
                    // package pay-plan list.
                    RelativeLayout rlActivatePayPlans = view.findViewById(R.id.rlPackagePayPlans);
                    LinearLayout llActivatePayPlans = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rlActivatePayPlans, false);
                    rlActivatePayPlans.addView(llActivatePayPlans);

                    View btnLayout = inflater.inflate(R.layout.tmpl_button, llActivatePayPlans, false);
                    llActivatePayPlans.addView(btnLayout);

                    MaterialItem btnActivate;
                    btnActivate = new MaterialItem(btnLayout, MaterialViewType.BUTTON_SECONDARY, dataStore.translate(bEduvod ? "_Activate_Now_":"_Subscribe_Now_"), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG,"onclick Subscribe !!");
                            // On an eduvod package the button opens this asset. Otherwise it shows
                            // the collection that DataStore returns for all packages, and the
                            // label switches between the two translation keys to match.
                            if (activateNow) {
                                CollectionMgr.getInstance().openAsset(asset.id);
                            } else {
                                CollectionMgr.getInstance().showCollection(dataStore.findAllPackagesCollection());
                            }
                        }
                    });

                    Helper.configureMaterialItem(getActivity(), btnActivate);

                }
            }
        }

        /**
         *  Asset Video Buttons
         */
        RelativeLayout rlVideoButtons = view.findViewById(R.id.rlVideoButtons);
        videoButtonsLayout = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rlVideoButtons, false);
        rlVideoButtons.addView(videoButtonsLayout);

        // ComponentFactory decides which play or download buttons to show from the asset and adds
        // them to this section.
        componentFactory.addVideoButtons(videoButtonsLayout, asset);


        /**
         *  Episodes Recycler View
         */
        episodesAsset = new Asset();
        episodesAsset.childs = new ArrayList<>();

        if (!Helper.isEmpty(asset.childs)) {

            episodesAsset.name = asset.name;
            episodesAsset.titleBrief = asset.titleBrief;
            episodesAsset.childs.clear();

            for (Asset child : asset.childs) {
                if (child.type.contentEquals("episode") || child.type.contentEquals("race")) {
                    episodesAsset.childs.add(child);
                }
            }
        }

        // Init recycler view
        episodeRecyclerView = (RecyclerView) getView().findViewById(R.id.rvEpisode);

        layoutManager = new LinearLayoutManager(getActivity());

        // Restores the group state saved in onSaveInstanceState when the fragment is recreated.
        // With no saved bundle, the manager starts with its default state.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManager") : null;
        expandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);

        // Attach expand /collapse listener
        expandableItemManager.setOnGroupExpandListener(this);
        expandableItemManager.setOnGroupCollapseListener(this);

        // Adapter
        final EpisodeExpandableDataProvider dataProvider = new EpisodeExpandableDataProvider(episodesAsset);

        episodeAdapter = new EpisodeAdapter(getActivity(), dataProvider);
        // Wrap the adapter by expandableItemManager
        wrappedAdapter = expandableItemManager.createWrappedAdapter(episodeAdapter);

        final SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();
        // Turning off change animations avoids the item flashing when a group's row is updated
        // during expand or collapse.
        animator.setSupportsChangeAnimations(false);

        // Set RecyclerView attributes
        episodeRecyclerView.setLayoutManager(layoutManager);
        episodeRecyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        episodeRecyclerView.setItemAnimator(animator);
        // Nested scrolling is disabled so this list scrolls with the surrounding layout instead of
        // on its own.
        episodeRecyclerView.setNestedScrollingEnabled(false);
        episodeRecyclerView.setHasFixedSize(false);

        // Attach recycler view
        expandableItemManager.attachRecyclerView(episodeRecyclerView);

        // Re-expand the previously expanded group
        if (expandedGroupPosition != -1) {
            // Reopens the group remembered from a previous view of this same fragment instance.
            expandableItemManager.expandGroup(expandedGroupPosition);
        }

        // Polling while logged in
        if (AuthMgr.isLoggedIn()) {
            // Refreshes the download state shown by the adapter once, then starts the 500 ms
            // repost loop. Both happen only for a logged-in user.
            episodeAdapter.refreshDownloadStatus(getActivity());
            handler.post(pollRunnable);
        }

    }
}
