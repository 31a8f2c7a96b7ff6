/*
 * Shows a genre list as a vertical RecyclerView under a toolbar with a close icon. onCreate makes
 * sure that genreList and its genres are never null and that activeGenre is set before the adapter
 * sees them. A tap first finds the screen that opened the list and closes this screen. The genre
 * is then handed to the screen found, but only if it differs from the active one. selectGenre
 * dispatches on the target's class, because each collection screen takes the genre in its own
 * form.
 */
package tv.galderel.vod.fragments.collection;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.rvGenres.GenreAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.GenreList;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.collection.tv.TVCollectionFr;
import tv.galderel.vod.fragments.collection.tv.TVGuideFr;
import tv.galderel.vod.fragments.collection.tv.TVNowNextFr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Lists the genres of the collection screen below it (TV channels, TV now/next, TV guide, VOD and
 * VOD-info collections). Picking one closes this list and hands the genre to that screen, which
 * reloads its items.
 */
public class GenreFilterFr extends BaseFragment {
    private static final String TAG = GenreFilterFr.class.getSimpleName();

    private DataStore dataStore;
    private GenreList genreList;
    private LinearLayout container;

    public static GenreFilterFr newInstance(GenreList genreList) {
        GenreFilterFr fragment = new GenreFilterFr();
        fragment.initialize();

        Bundle args = new Bundle();
        args.putSerializable("GenreList", genreList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        dataStore = DataStore.getInstance();

        // Missing arguments, a missing list or a missing genre list are each replaced by empty
        // values, so the adapter and the click handler never see null.
        if (getArguments() != null) {
            genreList = (GenreList) getArguments().getSerializable("GenreList");
        }
        if (genreList == null) {
            genreList = new GenreList();
        }
        if (genreList.genres == null) {
            genreList.genres = new java.util.ArrayList<>();
        }
        // No genre chosen yet means the first entry (all genres) is the active one.
        if (genreList.activeGenre == null) {
            // For genres named "All" and "Drama", for example, activeGenre becomes "All". With no
            // genres it becomes "", so the contentEquals check below always has a non-null
            // argument.
            genreList.activeGenre = genreList.genres.isEmpty() ? "" : genreList.genres.get(0).name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.layout_genres, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        // The common RecyclerView template is attached to the container here. onViewCreated later
        // finds it as rvCommon.
        inflater.inflate(R.layout.tmpl_rv_common, this.container, true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        Helper.setupToolbar(getActivity(), view, dataStore.translate("_Filter_").toUpperCase(), Menu.Icon.IC_CLOSE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvCommon);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The list's size doesn't change with its contents, and nested scrolling is off, so the
        // list does not take part in an enclosing scrolling parent's nested scrolling.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        Helper.addDividerDecoration(getActivity(), recyclerView);

        GenreAdapter adapter = new GenreAdapter(getActivity(), genreList, new GenreAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Genre genre) {
                Log.d(TAG, "onItemClick: " + genre.name);

                // The target is found before closeScreen runs, while getCurrentScreen and
                // getPreviousScreen still describe the back stack with this list on it.
                Fragment target = findGenreTarget();

                // close this list first, the screen below then reloads with the new genre
                ScreenMgr.getInstance().closeScreen();

                // Genres are compared by name. Tapping the genre that is already active only
                // closes the list, and nothing reloads.
                if (!genre.name.contentEquals(genreList.activeGenre)) {
                    selectGenre(target, genre);
                }
                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        ScreenMgr.getInstance().pushScreenLevel();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ScreenMgr.getInstance().pushScreenLevel();
    }

    /**
     * The screen that opened this list: the current screen of the back stack, or the one under it
     * when this list itself is counted as the current screen.
     */
    private Fragment findGenreTarget() {
        // The current entry is tried first. The fragment != this check skips this list when it is
        // the current entry, so the previous entry is then used.
        ScreenMgr.BackStackItem[] candidates = {ScreenMgr.getCurrentScreen(), ScreenMgr.getPreviousScreen()};
        for (ScreenMgr.BackStackItem item : candidates) {
            if (item == null || item.tag == null) {
                continue;
            }
            // Tags are looked up in the activity's support fragment manager. An entry whose tag
            // matches no fragment is skipped.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(item.tag);
            if (fragment != null && fragment != this) {
                return fragment;
            }
        }
        return null;
    }

    private void selectGenre(Fragment target, Genre genre) {
        // TVCollectionFr takes a name string or null. The other screens take the Genre object and
        // handle the "all" slug themselves.
        if (target instanceof TVCollectionFr) {
            // the channel list starts with no genre (null); its "all" entry goes back to that
            ((TVCollectionFr) target).selectGenre(VodCollectionFr.ALL_GENRES.equals(genre.slug) ? null : genre.name);
        } else if (target instanceof VodCollectionFr) {
            // also the vod-info collection
            ((VodCollectionFr) target).selectGenre(genre);
        } else if (target instanceof TVNowNextFr) {
            ((TVNowNextFr) target).selectGenre(genre);
        } else if (target instanceof TVGuideFr) {
            ((TVGuideFr) target).selectGenre(genre);
        } else {
            // A null target, or a screen of any other class, ends here. Nothing changes apart from
            // the log entry.
            Log.d(TAG, "no screen takes the genre " + genre.name);
        }
    }
}
