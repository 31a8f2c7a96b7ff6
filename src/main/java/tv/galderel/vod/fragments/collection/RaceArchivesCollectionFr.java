/*
 * Shows the race days of the race archive collection as poster rows under a filter dropdown. The
 * four filter fields feed both the dropdown label and the archive search. applyFilter searches
 * from skip 0 with the loading indicator on, then replaces the loaded days and rebuilds the
 * screen. Reaching the end of the scroll view calls loadMore, which searches with skip set to the
 * number of days already loaded and appends the new rows. loadingMore stops a new page from being
 * requested while one is pending. childCount, which is updated from each result's total, marks the
 * point where paging stops.
 */
package tv.galderel.vod.fragments.collection;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.MetaData;
import tv.galderel.vod.data.models.api.RaceArchivesSearchResultItem;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * The race archives (the race event calendar collection): a filter button, then one row of races
 * per race day, newest first. More days load while scrolling. The filter (location, venue, date
 * range) is edited in RaceArchivesFilterFr, which hands it back through applyFilter.
 */
public class RaceArchivesCollectionFr extends BaseFragment {
    private static final String TAG = RaceArchivesCollectionFr.class.getSimpleName();

    /** Date format of the archive search parameters. */
    private final SimpleDateFormat searchDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private DataStore dataStore;
    private Collection collection;
    private LinearLayout container;
    private CustomNestedScrollView scrollView;
    /**
     * Set true by loadMore and set false at the start of every search callback.
     */
    private boolean loadingMore;

    /* current filter: location code ("SA", "INT"), venue track code, date range; null = any */
    private String locationCode;
    /**
     * These filter fields start as null, so the first screen is unfiltered. Only applyFilter
     * changes them.
     */
    private String trackCode;
    private Date beginDate;
    private Date endDate;

    public static RaceArchivesCollectionFr newInstance(Collection collection) {
        RaceArchivesCollectionFr fr = new RaceArchivesCollectionFr();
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
        collection = (Collection) getArguments().getSerializable("Collection");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.layout_collection_race_archives, container, false);
        Helper.setDefaultBackground(rootView);

        this.scrollView = (CustomNestedScrollView) rootView.findViewById(R.id.scrollView);
        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        Helper.setupToolbar(getActivity(), view, collection.name != null ? collection.name.toUpperCase() : null, Menu.Icon.IC_BACK);

        // More race days are loaded when the end of the list is reached.
        scrollView.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {
            @Override
            public void onScrolled(CustomNestedScrollView sv, int x, int y, int oldx, int oldy) {
                // diff is the bottom of the content minus the bottom of the visible area. For
                // example, content bottom 3000, view height 1000 and scrollY 2000 give 0, which
                // triggers a load. A load also needs no other load pending and fewer days loaded
                // than childCount.
                View content = sv.getChildAt(sv.getChildCount() - 1);
                int diff = content.getBottom() - (sv.getHeight() + sv.getScrollY());
                if (diff <= 0 && !loadingMore && collection.childs.size() < collection.childCount) {
                    loadMore();
                }
            }
        });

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
        container.removeAllViews();

        LayoutInflater vi = getActivity().getLayoutInflater();

        // Filter
        RelativeLayout filterItem = (RelativeLayout) vi.inflate(R.layout.tmpl_dropdown, container, false);
        // The dropdown is rebuilt on every constructLayout, so its label always shows the current
        // filter.
        container.addView(filterItem);
        MaterialItem materialItem = new MaterialItem(filterItem, MaterialViewType.DROPDOWN_DOWN_ARROW, getFilterLabel(), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });
        Helper.configureMaterialItem(getActivity(), materialItem);

        // Race days
        if (Helper.isEmpty(collection.childs)) {
            // If the search returned no days, a padded "no results" text appears under the filter.
            TextViewBody noResults = (TextViewBody) vi.inflate(R.layout.tmpl_text_view_body, container, false);
            noResults.setText(dataStore.translate("_msg_no_results_found_"));
            int padding = (int) getResources().getDimension(R.dimen.stdPadding4X);
            noResults.setPadding(padding, padding, padding, padding);
            container.addView(noResults);
        } else {
            // Every day in the collection goes through addRaceDay, so the first build and later
            // appended pages produce the same kind of row.
            for (Collection day : collection.childs) {
                addRaceDay(day);
            }
        }
    }

    private void addRaceDay(Collection day) {
        // A day without assets adds no row.
        if (!Helper.isEmpty(day.assets)) {
            ComponentFactory.getInstance().addPosterGridWithTitle(container, day);
        }
    }

    private String getFilterLabel() {
        // With location "SA", no track, a begin date and no end date, the label is the translated
        // filter word, then ": SA, " and the short begin date followed by " - ". With no filter
        // set, only the word remains.
        StringBuilder label = new StringBuilder(dataStore.translate("_Filter_"));
        ArrayList<String> parts = new ArrayList<>();
        if (locationCode != null) {
            parts.add(locationCode);
        }
        if (trackCode != null) {
            parts.add(trackCode);
        }
        // This short date in the default locale is for display only. The search uses
        // searchDateFormat.
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        if (beginDate != null || endDate != null) {
            parts.add((beginDate != null ? dateFormat.format(beginDate) : "") + " - " + (endDate != null ? dateFormat.format(endDate) : ""));
        }
        if (!parts.isEmpty()) {
            label.append(": ").append(android.text.TextUtils.join(", ", parts));
        }
        return label.toString();
    }

    private void openFilter() {
        // Taps are ignored while ScreenMgr is locked. This method does not lock the screen itself.
        if (ScreenMgr.getInstance().isLocked()) {
            return;
        }
        // The filter screen gets this fragment's tag along with the current filter values, so it
        // opens already showing the current filter.
        RaceArchivesFilterFr.Params params = new RaceArchivesFilterFr.Params(getTag(), locationCode, trackCode, beginDate, endDate);
        ScreenMgr.getInstance().showSubScreen(RaceArchivesFilterFr.newInstance(params));
    }

    /**
     * Called by the filter screen: searches the archives again from the first race day with the
     * given filter (all null = no filter).
     */
    public void applyFilter(String locationCode, String trackCode, Date beginDate, Date endDate) {
        Log.d(TAG, "applyFilter: " + locationCode + ", " + trackCode + ", " + beginDate + ", " + endDate);
        this.locationCode = locationCode;
        this.trackCode = trackCode;
        this.beginDate = beginDate;
        this.endDate = endDate;

        // Skip 0 makes the callback clear the loaded days, rebuild the screen and scroll back to
        // the top.
        search(0, true);
    }

    private void loadMore() {
        // The flag is set before the 500 ms delay, so scroll events during the wait don't queue
        // more loads.
        loadingMore = true;
        // Let the scroll settle before the request, like the paged grids do.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The next page starts after the days already loaded. With 20 days loaded, for
                // example, skip is 20.
                search(collection.childs.size(), false);
            }
        }, 500);
    }

    private void search(final int skip, boolean showLoading) {
        // The track code takes precedence over the location code, so only one of them is sent.
        // Dates are sent in searchDateFormat, or as null when open.
        CollectionMgr.getInstance().searchRaceArchives(null, trackCode != null ? trackCode : locationCode,
                beginDate != null ? searchDateFormat.format(beginDate) : null,
                endDate != null ? searchDateFormat.format(endDate) : null,
                DisplayMgr.getInstance().getPageSize(), skip, showLoading,
                new CollectionMgr.OnSearchArchivesCompleteListener() {
                    @Override
                    public void onSearchComplete(ArrayList<RaceArchivesSearchResultItem> searchResults, int totalItems) {
                        // The flag is cleared even for null results or a detached fragment, so a
                        // later scroll can try again.
                        loadingMore = false;
                        if (searchResults == null || !isAdded()) {
                            return;
                        }
                        // The race days of this page, made like those of the loaded collection.
                        Collection page = new Collection();
                        // The page is a scratch collection. mergeResponses fills page.childs with
                        // day collections, which carry this collection's location and location
                        // slug.
                        page.location = collection.location;
                        page.locationSlug = collection.locationSlug;
                        ApiResponse<ArrayList<RaceArchivesSearchResultItem>> response = new ApiResponse<>();
                        response.result = searchResults;
                        response.metaData = new MetaData();
                        response.metaData.total = totalItems;
                        CollectionMgr.getInstance().mergeResponses(page, null, null, null, null, null, response);
                        ArrayList<Collection> days = page.childs;

                        // A new filter (skip 0) replaces the loaded days. A later page is appended
                        // to them.
                        if (skip == 0) {
                            collection.childs.clear();
                        }
                        // totalItems becomes the bound that the scroll listener compares with the
                        // number of loaded days.
                        collection.childCount = totalItems;
                        collection.childs.addAll(days);

                        if (skip == 0) {
                            // After a new filter the whole screen is rebuilt and scrolled to the
                            // top. For an appended page, only rows for the new days are added.
                            constructLayout();
                            scrollView.scrollTo(0, 0);
                        } else {
                            for (Collection day : days) {
                                addRaceDay(day);
                            }
                        }
                    }
                });
    }
}
