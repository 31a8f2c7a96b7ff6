/*
 * Shows one row per channel with its now/next programs, below the options dropdown shared with
 * TVGuideFr. constructLayout builds the RecyclerView and a TVNowNextAdapter whose tap plays the
 * channel. A self-reposting task on a Handler asks CollectionMgr to reload the now/next data into
 * that adapter. onResume schedules the task and onPause cancels it, so reloads happen only between
 * those two calls. selectGenre reloads through NavAssetMgr in the same way as the guide.
 */
package tv.galderel.vod.fragments.collection.tv;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.rvTVGuide.TVNowNextAdapter;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.collection.VodCollectionFr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * TV now/next of a "tv-now-next" collection: one row per channel with the program on now (with
 * its progress) and the next one. The rows are reloaded every minute while the screen shows. A
 * row plays its channel; the options (genre filter, reminders) are behind the three-dot dropdown.
 */
public class TVNowNextFr extends BaseFragment {
    private static final String TAG = TVNowNextFr.class.getSimpleName();

    /**
     * 60 × 1000 = 60000 ms, one minute between reloads.
     */
    private static final long REFRESH_MS = 60 * 1000;

    private DataStore dataStore;
    private Collection collection;
    private LinearLayout container;
    private TVNowNextAdapter adapter;
    /**
     * Created with the creating thread's Looper, so the refresh task runs on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Before constructLayout the adapter is null, and the screen may not be resumed; in
            // either case this round skips the load.
            if (adapter != null && isResumed()) {
                CollectionMgr.getInstance().loadNowNextData(collection, adapter);
            }
            // The task always reposts itself, so the loop only stops when removeCallbacks cancels
            // it.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    public static TVNowNextFr newInstance(Collection collection) {
        TVNowNextFr fr = new TVNowNextFr();
        fr.initFragment();
        // A new now/next screen starts unfiltered.
        collection.activeGenre = null;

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
        View rootView = inflater.inflate(R.layout.layout_tv_now_next, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        Helper.setupToolbar(getActivity(), view, null, Menu.Icon.IC_BACK);
        constructLayout();
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        container.removeAllViews();
        LayoutInflater vi = getActivity().getLayoutInflater();

        TVGuideFr.addOptionsDropdown(this, vi, container, collection);

        // The list template is attached directly, and the RecyclerView is then found through the
        // container.
        vi.inflate(R.layout.tmpl_rv_live_tv, container, true);
        RecyclerView list = (RecyclerView) container.findViewById(R.id.rvLiveTv);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        list.setNestedScrollingEnabled(false);
        list.setMotionEventSplittingEnabled(false);
        list.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        adapter = new TVNowNextAdapter(new TVNowNextAdapter.OnItemClickListener() {
            @Override
            public boolean onChannelClick(Asset channel) {
                Log.d(TAG, "onChannelClick: " + channel.name);
                NavAssetMgr.getInstance().openAssetForWatch(channel.id);
                return false;
            }
        });
        list.setAdapter(adapter);
        // the events the collection was loaded with
        adapter.notifyDataSetChanged();

        Helper.setAnalyticsScreen(getActivity(), dataStore.getLocationByTypeAndSlug(collection.type, collection.slug));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ScreenMgr.getInstance().refreshScreen();
        // Pending runs are removed first, so resuming more than once keeps a single loop. The
        // first reload comes one minute after resume, not at once.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, REFRESH_MS);
    }

    @Override
    public void onPause() {
        // The loop is stopped before the fragment pauses; otherwise the task would keep reposting
        // itself, with each round skipped because the fragment is not resumed.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    /**
     * Reloads the channels with the genre chosen in the genre list; the view is rebuilt when they
     * have arrived.
     */
    public void selectGenre(Genre genre) {
        // An ALL_GENRES slug clears the filter; any other genre filters by its name.
        String filter = VodCollectionFr.ALL_GENRES.equals(genre.slug) ? null : genre.name;
        collection.activeGenre = filter;
        NavAssetMgr.getInstance().loadTvGuide(collection, filter);
    }
}
