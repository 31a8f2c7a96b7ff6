/*
 * Lists the download filter choices and applies the one the user taps. The caller passes Genre
 * objects whose names are label keys; newInstance stores them in the arguments bundle under
 * "GenreList" and onCreate reads them back. A tap stores the key in DataStore only when it differs
 * from the current one, asks the DownloadsFr found by its canonical-name tag to refresh, and then
 * closes this screen. ScreenMgr is told about a new screen level from both onViewCreated and
 * onResume.
 */
package tv.galderel.vod.fragments.menu.myAccount.myStuff;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.rvGenres.DownloadsGenreAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DownloadsGenreFilterFr extends BaseFragment {

    private static final String TAG = DownloadsGenreFilterFr.class.getSimpleName();

    private DataStore dataStore;

    private ArrayList<Genre> genres;

    private LinearLayout container;

    private RecyclerView recyclerView;

    public static DownloadsGenreFilterFr newInstance(ArrayList<Genre> genres) {
        DownloadsGenreFilterFr fragment = new DownloadsGenreFilterFr();
        fragment.initialize();

        Bundle args = new Bundle();
        // Because the list is kept in the arguments bundle, it is still there when the system
        // re-creates the fragment.
        args.putSerializable("GenreList", genres);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // With no arguments, genres stays null and is passed to the adapter as is.
        if (getArguments() != null) {
            genres = (ArrayList<Genre>) getArguments().getSerializable("GenreList");
        }

        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View fragmentRootView = inflater.inflate(R.layout.layout_genres, container, false);
        Helper.setDefaultBackground(fragmentRootView);

        this.container = (LinearLayout)fragmentRootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled (false);   // disable multi-touch splitting

        // attachToRoot is true, so the list template is added inside the container, and rvCommon
        // is found later through the root view in onViewCreated.
        View view = inflater.inflate(R.layout.tmpl_rv_common, this.container, true);

        return fragmentRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        String title = dataStore.findCollectionName("nav", "link", "downloads");
        Helper.setupToolbar(getActivity(), view, (title != null ? title.toUpperCase() : ""), new Menu.Icon[] {
                Menu.Icon.IC_CLOSE
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.rvCommon);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false/*doesnt get reversed order*/);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        Helper.addDividerDecoration(getActivity(), recyclerView);

        // specify an adapter
        DownloadsGenreAdapter adapter = new DownloadsGenreAdapter(getActivity(), genres, new DownloadsGenreAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Genre item) {
                Log.d(TAG, "onItemClick: " + item.name);

                // Picking the label that is already active skips the write and the refresh, but
                // the screen still closes.
                if(!dataStore.getAllDownloadsLabel().contentEquals(item.name)) {
                    // DownloadsFr reads this label when it builds its content.
                    dataStore.setAllDownloadsLabel(item.name);

                    // the downloads screen below rebuilds its list with the new filter
                    BaseFragment downloadsFr = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(DownloadsFr.class.getCanonicalName());
                    if (downloadsFr != null) {
                        downloadsFr.refresh();
                    }
                }

                // close this screen
                ScreenMgr.getInstance().closeScreen();

                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        // tell screen mgr that we are in new screen (override stack) level
        ScreenMgr.getInstance().pushScreenLevel();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // tell screen mgr that we are in new screen (override stack) level
        ScreenMgr.getInstance().pushScreenLevel();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }
}
