/*
 * Runs the search screen: a text field with type-ahead suggestions above a one-column poster grid
 * of results. Picking a suggestion hides the keyboard and opens that asset, while the keyboard's
 * search key stores the query in DataStore, clears the list and asks NavAssetMgr to search, whose
 * callback replaces the list and calls refreshResults. refreshResults rebuilds the grid adapter
 * and hooks the enclosing scroll view, so reaching the bottom fetches more results from the API
 * after a short delay, with the loading panel shown meanwhile. The fields are shared by all these
 * callbacks, and onCreate must run before onCreateView because onCreateView reads dataStore.
 */
package tv.galderel.vod.fragments.menu;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.rvPoster.VerticalAdapterSearch;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridDecoration;
import tv.galderel.vod.components.rvSearch.AutoCompleteAdapter;
import tv.galderel.vod.components.rvSearch.DelayAutoCompleteTextView;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.collection.CollectionStructure;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class SearchFr extends BaseFragment
{
    private static final String logTag = SearchFr.class.getSimpleName();

    /**
     * Set in onCreate and used by onCreateView, the search action and the paging code.
     */
    DataStore dataStore = null;

    View rootView = null;
    DelayAutoCompleteTextView searchInput = null;
    RecyclerView posterGrid = null;
    /**
     * Replaced as a whole by each search callback, then handed to the adapter that refreshResults
     * builds.
     */
    ArrayList<Asset> assets = new ArrayList<>();
    /**
     * Rebuilt on every refreshResults call; the paging callback appends fetched assets to whatever
     * adapter this field holds when results arrive.
     */
    VerticalAdapterSearch searchAdapter = null;
    LinearLayout container = null;
    /**
     * Its visibility also serves as the "page load in progress" flag: the scroll listener ignores
     * scrolling while it is visible.
     */
    RelativeLayout loadingPanel = null;

    /**
     * init() is called before the arguments are set, and the tree is stored under the "TreeMgr"
     * key.
     */
    public static SearchFr newInstance(CollectionStructure tree)
    {
        SearchFr f = new SearchFr();
        f.init();

        Bundle bundle = new Bundle();
        bundle.putSerializable("TreeMgr", tree);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate");

        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Log.d(logTag, "onCreateView");

        rootView = inflater.inflate(R.layout.layout_search, parent, false);
        Helper.setDefaultBackground(rootView);

        container = (LinearLayout)rootView.findViewById(R.id.llContainer);
        container.setMotionEventSplittingEnabled(false);

        String[] keys = {"_search_", "_Search_", "_SEARCH_"};
        String title = dataStore.translateAny(keys);
        // The translated title is upper-cased here, so whichever of the three key spellings
        // translateAny matches, the toolbar shows the same text.
        Helper.setupToolbar(getActivity(), rootView, title.toUpperCase(), new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        searchInput = (DelayAutoCompleteTextView)rootView.findViewById(R.id.et_book_title);
        searchInput.setHint(dataStore.translate("_hint_search_"));
        // Suggestions are requested once a single character has been typed.
        searchInput.setThreshold(1);
        searchInput.setAdapter(new AutoCompleteAdapter(getActivity()));
        // The same progress bar is looked up again below as pb and tinted with the configured
        // progress colour.
        searchInput.setLoadingIndicator((android.widget.ProgressBar) rootView.findViewById(R.id.pb_loading_indicator));

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items in the suggestion adapter are Asset objects, so the selected row is cast
                // directly.
                Asset selected = (Asset) adapterView.getItemAtPosition(position);
                Log.d(logTag, "clicked asset: " + selected.name);

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                NavAssetMgr.getInstance().loadAsset(selected.id);
            }
        });

        // add poster grid section
        final View posterGridView = inflater.inflate(R.layout.tmpl_poster_grid, null);
        container.addView(posterGridView);

        View loadingMoreView = inflater.inflate(R.layout.tmpl_loading_more, null);
        container.addView(loadingMoreView);

        // These lookups go through container, so they only find their views after the two
        // templates have been added above.
        loadingPanel = (RelativeLayout)container.findViewById(R.id.loadingPanel);

        final ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.pb_loading_indicator);
        final ProgressBar pbMore = (ProgressBar)rootView.findViewById(R.id.pbLoadingMore);

        UIColors colors = UIConfigMgr.getInstance().getColors();
        pb.getIndeterminateDrawable().setColorFilter(colors.progressColor, PorterDuff.Mode.MULTIPLY);
        pbMore.getIndeterminateDrawable().setColorFilter(colors.progressColor, PorterDuff.Mode.MULTIPLY);

        RelativeLayout rlPosterGrid = (RelativeLayout)container.findViewById(R.id.rlPosterGrid);
        int pixelSize = (int)this.getActivity().getResources().getDimension(R.dimen.stdPadding4X);
        rlPosterGrid.setPadding(pixelSize, pixelSize, pixelSize, pixelSize);

        posterGrid = (RecyclerView) container.findViewById(R.id.rvPosterGrid);

        double itemCount = DisplayMgr.getInstance().getStructure().verticalPoster.itemCount;

        // One column, vertical orientation, not reversed, so results form a single vertical list
        // of posters.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, 1, false);

        posterGrid.setLayoutManager(layoutManager);

        // The span count of 1 passed here must match the layout manager's span count above.
        posterGrid.addItemDecoration(new VerticalPosterGridDecoration(1, (int) DisplayMgr.getInstance().getStructure().verticalPoster.spacing));

        posterGrid.setHasFixedSize(true);
        // Nested scrolling is off so the outer CustomNestedScrollView does the scrolling; that is
        // where refreshResults attaches the endless-scroll listener.
        posterGrid.setNestedScrollingEnabled(false);
        posterGrid.setMotionEventSplittingEnabled(false);
        posterGrid.setFocusable(false);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. It returns true even for empty text, which
                // consumes the key; other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    Log.d(logTag, "Perform search: " + v.getText().toString());

                    if (!v.getText().toString().isEmpty()) {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // initiate search
                        dataStore.setSearchParams(v.getText().toString(), 0);
                        // The old list is emptied right away, before results arrive.
                        assets.clear();

                        NavAssetMgr.getInstance().search(new NavAssetMgr.OnTaskCompleted() {
                            @Override
                            public void onResults(ArrayList<Asset> assetList) {
                                // The field is pointed at the new list rather than copied, and
                                // refreshResults then builds a new adapter on it.
                                assets = assetList;
                                refreshResults();
                            }
                        });
                    }

                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        Log.d(logTag, "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Log.d(logTag, "onDetach");

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        Log.d(logTag, "onResume");

        super.onResume();

        // trigger keyboard
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        ((InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(logTag, "onViewCreated");
    }

    /**
     * The old adapter is emptied and redrawn first. A new adapter and scroll listener are
     * installed only when the stored pageSize is above zero; with pageSize 0 the grid keeps its
     * old, now empty adapter and no paging listener is added.
     */
    public void refreshResults()
    {
        ComponentFactory.getInstance();

        if(searchAdapter != null)
        {
            searchAdapter.clearAssets();
            searchAdapter.notifyDataSetChanged();
        }

        searchAdapter = null;

        if (dataStore.getSearchParams().pageSize > 0)
        {
            searchAdapter = new VerticalAdapterSearch(this.getActivity(), assets, new VerticalAdapterSearch.OnItemClickListener() {
                @Override
                public boolean onItemClick(Asset asset) {
                    // The ScreenMgr lock stops a quick second tap from loading another asset
                    // before the first one opens.
                    if (!ScreenMgr.getInstance().isLocked()) {
                        ScreenMgr.getInstance().lock();
                        NavAssetMgr.getInstance().loadAsset(asset.id);
                    }

                    return false;
                }
            });

            posterGrid.setAdapter(searchAdapter);

            // The layout must nest container directly inside a CustomNestedScrollView, or this
            // cast fails.
            CustomNestedScrollView nestedScrollView = ((CustomNestedScrollView) container.getParent());
            nestedScrollView.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {

                @Override
                public void onScrolled(CustomNestedScrollView v, int x, int y, int oldx, int oldy) {

                    View view = v.getChildAt(v.getChildCount() - 1);

                    // This gives how far the last child's bottom edge lies below the visible area.
                    // For example, a bottom of 2000, a height of 800 and scrollY 1200 give diff 0,
                    // meaning the end of the content is on screen.
                    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                    // A request is already pending, so this check stops duplicate page loads while
                    // the panel is shown.
                    if(loadingPanel.getVisibility() == View.VISIBLE)
                    {
                        return;
                    }

                    // if diff is zero, then the bottom has been reached
                    if (diff == 0) {
                        Log.d(logTag, "item count: " + posterGrid.getAdapter().getItemCount());
                        Log.d(logTag, "total asset count: " + DataStore.getInstance().getSearchParams().pageSize);
                        // pageSize is treated as the total number of results. With pageSize 40 and
                        // 40 items already in the grid, no further request is made.
                        if(posterGrid.getAdapter().getItemCount() >= DataStore.getInstance().getSearchParams().pageSize)
                        {
                            return;
                        }

                        // display loading panel
                        loadingPanel.setVisibility(View.VISIBLE);

                        // load more after a delay
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The current item count is read when the delayed task runs and is
                                // sent with the query and DisplayMgr's page size, so each request
                                // depends on how many items the grid already holds.
                                final int listSize = posterGrid.getAdapter().getItemCount();
                                DeodApiClient.getApiInterface().searchAssets(dataStore.getSearchParams().query,
                                        DisplayMgr.getInstance().getPageSize(), listSize)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnError(new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable)
                                            {
                                                // This only logs; the subscriber's onError below
                                                // hides the panel so that a later scroll can try
                                                // again.
                                                Log.d(logTag, "doOnError: " + throwable.getMessage());
                                            }
                                        })
                                        .subscribe(new Observer<ApiResponse>() {
                                            @Override
                                            public void onError(Throwable e) {
                                                // Hiding the panel clears the in-progress flag even
                                                // when the request fails.
                                                loadingPanel.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onCompleted()
                                            {
                                                if(posterGrid != null)
                                                {
                                                    Log.d(logTag, "adapter item count: " + posterGrid.getAdapter().getItemCount());
                                                    // Hiding the panel and redrawing happen once, after
                                                    // every onNext has appended its assets.
                                                    loadingPanel.setVisibility(View.GONE);
                                                    posterGrid.getAdapter().notifyDataSetChanged();
                                                }
                                            }

                                            @Override
                                            public void onNext(ApiResponse apiResponse)
                                            {
                                                ArrayList<Asset> fetchedAssets = (ArrayList<Asset>) apiResponse.result;
                                                for (Asset asset : fetchedAssets)
                                                {
                                                    // Assets are appended one by one to the current
                                                    // adapter, without a redraw; the redraw happens in
                                                    // onCompleted.
                                                    searchAdapter.addAsset(asset);
                                                }
                                            }
                                        });
                            }
                        }, 1500);
                    }
                }
            });
        }
    }
}
