/*
 * Shows the user's rented and owned titles as a poster grid that loads further pages as the user
 * scrolls to the end. onCreate takes the DataStore singleton. onCreateView chooses between a "no
 * item" message and the poster grid plus loading-more templates, using DataStore's extra-assets
 * total. onViewCreated sets the toolbar and, only when that total is positive, wires the adapter,
 * grid and scroll listener. That listener requests more rented or owned assets from the API and
 * appends them to the adapter. Tapping a poster asks NavAssetMgr to load that asset.
 */
package tv.galderel.vod.fragments.menu.myAccount.myStuff;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridAdapter;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridDecoration;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class RentedOwnedFr extends BaseFragment {

    private static final String TAG = RentedOwnedFr.class.getSimpleName();

    /**
     * Set in onCreate and used for the total, the seeded asset list and the toolbar title.
     */
    DataStore dataStore;

    LinearLayout container;

    CustomNestedScrollView scrollView;

    /**
     * Only assigned when the total is above zero; onViewCreated reads it under the same condition.
     */
    View posterGridView;
    RelativeLayout posterGridLayout;
    /**
     * Holds the loading-more template whose loadingPanel the scroll listener shows and hides.
     */
    View loadingView;
    /**
     * Created once per fragment and kept across view recreation, so appended pages survive.
     */
    VerticalPosterGridAdapter adapter;
    RecyclerView recyclerView;

    public static RentedOwnedFr create() {
        return new RentedOwnedFr();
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

        View view = inflater.inflate(R.layout.layout_my_acc_rented_owned, container, false);
        Helper.setDefaultBackground(view);

        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);

        // This test and the one in onViewCreated must match; otherwise onViewCreated would read a
        // posterGridView that was never inflated.
        if(dataStore.getExtraAssetsTotal() == 0){
            // add text view and set text to _msg_rentedowned_no_item_
            TextViewBody tvNoItem = (TextViewBody) inflater.inflate(R.layout.tmpl_text_view_body, container, false);
            tvNoItem.setText(DataStore.getInstance().translate("_msg_rentedowned_no_item_"));
            tvNoItem.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            int padding = (int) getActivity().getResources().getDimension(R.dimen.stdPadding4X);
            tvNoItem.setPadding(padding, padding, padding, padding);
            this.container.addView(tvNoItem);
        } else {
            posterGridView = inflater.inflate(R.layout.tmpl_poster_grid, container, false);
            // Added after the grid so the loading indicator appears below the last row of posters.
            loadingView = inflater.inflate(R.layout.tmpl_loading_more, null);

            this.container.addView(posterGridView);
            this.container.addView(loadingView);
        }

        return view;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // The title is the name of the "rented-owned" nav link from DataStore, upper-cased.
        final String title = dataStore.findCollectionName(
                "nav", "link", "rented-owned").toUpperCase();
        Helper.setupToolbar(getActivity(), view,
                title,
                new Menu.Icon[]{Menu.Icon.IC_BACK});

        // A zero total leaves only the toolbar; no grid, adapter or paging is set up.
        if(dataStore.getExtraAssetsTotal() > 0) {

            scrollView = (CustomNestedScrollView) view.findViewById(R.id.scrollView);

            posterGridLayout = (RelativeLayout) posterGridView.findViewById(R.id.rlPosterGrid);
            recyclerView = (RecyclerView) posterGridView.findViewById(R.id.rvPosterGrid);

            for (Asset asset : dataStore.getExtraAssets())
                Log.d(TAG, "RentedOwned asset name: " + asset.name + " expiresIn: " + asset.expiresIn);

            // A non-null adapter means the view was recreated, and it already holds the assets
            // loaded so far.
            if (adapter == null) {
                adapter = new VerticalPosterGridAdapter(getActivity(), dataStore.getExtraAssets(), "poster",
                        new VerticalPosterGridAdapter.OnItemClickListener() {
                            @Override
                            public boolean onItemClick(Asset asset) {

                                // The lock is taken only if no other screen action holds it. It is
                                // not released here; loadAsset runs with it held and the click
                                // returns false.
                                if (!ScreenMgr.getInstance().isLocked()) {
                                    ScreenMgr.getInstance().lock();

                                    NavAssetMgr.getInstance().loadAsset(asset.id);
                                }
                                return false;
                            }
                        });
            }

            int padding = (int) getActivity().getResources().getDimension(R.dimen.stdPadding3X);
            posterGridLayout.setPadding(padding, padding, padding, padding);

            // The layout config supplies the column count, truncated to int; for example, 2.0
            // gives two columns.
            int noOfColumns = (int) DisplayMgr.getInstance().getLayoutConfig().posterGrid.itemCount;

            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), noOfColumns, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new VerticalPosterGridDecoration(1, (int) DisplayMgr.getInstance().getLayoutConfig().posterGrid.spacing));
            recyclerView.setHasFixedSize(true);
            // With nested scrolling off, the outer scroll view moves the whole grid, so the end of
            // the list is detected from that view's position.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setMotionEventSplittingEnabled(false);
            recyclerView.setFocusable(false);
            recyclerView.setAdapter(adapter);

            scrollView.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {
                @Override
                public void onScrolled(CustomNestedScrollView scrollView, int x, int y, int oldX, int oldY) {
                    // This measures how far the last child's bottom lies below the visible area.
                    // Example: bottom 3000, height 1200, scrollY 1800 gives 0, which triggers a
                    // page load.
                    View view = scrollView.getChildAt(scrollView.getChildCount() - 1);

                    int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                    // if diff is zero, then the bottom has been reached
                    final RelativeLayout loadingPanel = (RelativeLayout) container.findViewById(R.id.loadingPanel);
                    // While the panel is visible a page is pending, so further scroll events are
                    // ignored until it is hidden again.
                    if (loadingPanel.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    if (diff == 0) {
                        Log.d(TAG, "item count: " + recyclerView.getAdapter().getItemCount());
                        Log.d(TAG, "total rented owned asset count: " + DataStore.getInstance().getExtraAssetsTotal());

                        // No request is made once the adapter count reaches the total; for
                        // example, 25 items against a total of 25 stops paging.
                        if (recyclerView.getAdapter().getItemCount() >= DataStore.getInstance().getExtraAssetsTotal())
                            return;

                        // do pagination.. i.e. fetch new data
                        loadingPanel.setVisibility(View.VISIBLE);

                        // The fetch starts after 1500 ms on the UI thread's looper, with the panel
                        // already showing so scrolling cannot queue a second fetch.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // The current item count is the offset, so each request continues
                                // where the grid ends. Example: 30 items shown means the next page
                                // starts at 30.
                                int offset = recyclerView.getAdapter().getItemCount();

                                // The request runs on the io scheduler and its callbacks on the
                                // main thread, where the adapter and the panel can be changed.
                                DeodApiClient.getApiInterface().fetchRentedOwned(DisplayMgr.getInstance().getPageSize(), offset)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnError(new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                Log.d(TAG, "doOnError: " + throwable.getMessage());
                                            }
                                        })
                                        .subscribe(new Observer<ApiResponse>() {
                                            @Override
                                            public void onError(Throwable throwable) {
                                                // Hiding the panel on failure lets the next scroll
                                                // to the bottom request the same offset again.
                                                loadingPanel.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onCompleted() {

                                                Log.d(TAG, "adapter item count: " + recyclerView.getAdapter().getItemCount());
                                                recyclerView.getAdapter().getItemCount();
                                                DataStore.getInstance().getExtraAssetsTotal();

                                                loadingPanel.setVisibility(View.GONE);
                                                // Appending happens in onNext, but the grid is
                                                // refreshed only here, once per page, after the
                                                // panel is hidden to allow the next fetch.
                                                recyclerView.getAdapter().notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onNext(ApiResponse t) {
                                                // Each asset in the response result, cast to an
                                                // Asset list, is appended to the adapter in order.
                                                for (Asset asset : (ArrayList<Asset>) t.result) {
                                                    adapter.addAsset(asset);
                                                }
                                            }
                                        });
                            }
                        }, 1500);
                    }
                }
            });
        }

        applyLayout();
    }

    /**
     * No orientation-specific sizing is done for this screen; the call at the end of onViewCreated
     * has no effect.
     */
    @Override
    public void applyLayout() {
    }
}
