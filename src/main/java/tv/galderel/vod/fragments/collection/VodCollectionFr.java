/*
 * Builds a collection screen from the argument Collection: banners, an optional genre dropdown,
 * and a vertical poster grid over collection.assets. The genre dropdown builds a GenreList with an
 * "all genres" entry and opens the GENRE_FILTER screen. GenreFilterFr then calls selectGenre,
 * which records the active genre and has NavAssetMgr reload the grid with that filter. The static
 * openAsset and addGenreDropdown helpers take everything as parameters, so other fragments in the
 * package can use them as well.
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

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.GenreList;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * A "vod" collection: optional banners, an optional genre dropdown and a vertical poster grid that
 * loads further pages while scrolling. A poster opens its asset.
 */
public class VodCollectionFr extends BaseFragment {
    private static final String TAG = VodCollectionFr.class.getSimpleName();

    /** Slug of the "all genres" entry put first in the genre list. */
    public static final String ALL_GENRES = "_all_genres_";

    private DataStore dataStore;
    /**
     * This field is protected so that subclasses can read the collection when they build their own
     * grids.
     */
    protected Collection collection;
    private LinearLayout container;
    private RecyclerView posterGrid;
    private TextViewBody genreText;

    public static VodCollectionFr newInstance(Collection collection) {
        VodCollectionFr fr = new VodCollectionFr();
        fr.initFragment();
        // A new screen starts unfiltered.
        collection.activeGenre = null;

        // The collection is stored after its activeGenre has been cleared. addGenreDropdown
        // therefore labels the dropdown with the translated all-genres text.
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
        View rootView = inflater.inflate(R.layout.layout_collection_vod, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The collection is read here, before constructLayout, which depends on it.
        collection = (Collection) getArguments().getSerializable("Collection");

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
        container.removeAllViews();

        LayoutInflater vi = getActivity().getLayoutInflater();
        ComponentFactory componentFactory = ComponentFactory.getInstance();

        if (collection.bannerCount > 0 && !Helper.isEmpty(collection.banners)) {
            vi.inflate(R.layout.tmpl_banner_slider, container, true);
            componentFactory.createBannerSlider(container, collection.banners);
        }

        // genreText is null when the collection has no genre filter. selectGenre checks for that.
        genreText = addGenreDropdown(this, vi, container, collection);

        // The grid adapter is handed collection.assets, so an empty list replaces null first.
        if (collection.assets == null) {
            collection.assets = new ArrayList<>();
        }
        posterGrid = createGrid(componentFactory, container);

        Helper.setAnalyticsScreen(getActivity(), dataStore.getLocationByTypeAndSlug(collection.type, collection.slug));
    }

    /**
     * The paged grid of the collection's assets; a tile opens its asset.
     */
    protected RecyclerView createGrid(ComponentFactory componentFactory, LinearLayout container) {
        // Collections without a cell layout use the "poster" layout.
        String posterType = collection.getCellLayout() != null ? collection.getCellLayout() : "poster";
        VerticalPosterGridAdapter adapter = new VerticalPosterGridAdapter(getActivity(), collection.assets, posterType,
                new VerticalPosterGridAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(Asset asset) {
                        Log.d(TAG, "onItemClick: " + asset.name);
                        openAsset(asset);
                        return false;
                    }
                });
        return componentFactory.createVerticalPosterGrid(collection, container, adapter);
    }

    /**
     * Shows the genre chosen in the genre list and reloads the grid with it; the "all genres"
     * entry removes the filter.
     */
    public void selectGenre(final Genre genre) {
        // The "all" entry, found by its slug, clears the filter. Any other genre filters by name,
        // so "Drama", for example, gives "Drama".
        final String filter = ALL_GENRES.equals(genre.slug) ? null : genre.name;
        collection.activeGenre = filter;
        if (genreText != null) {
            // The dropdown shows the tapped entry's name, including the translated all-genres
            // label.
            genreText.setText(genre.name);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // posterGrid is set only by constructLayout, so it is checked again when the
                // delayed task runs.
                if (posterGrid != null) {
                    NavAssetMgr.getInstance().loadCollectionInto(collection, posterGrid, filter);
                }
            }
        }, 50);
    }

    /**
     * Taps are ignored while the screen is locked. Otherwise the screen is locked before loading
     * starts, so repeated taps can't start a second load. Only the asset's id is passed on.
     */
    static void openAsset(Asset asset) {
        if (ScreenMgr.getInstance().isLocked()) {
            return;
        }
        ScreenMgr.getInstance().lock();
        NavAssetMgr.getInstance().loadAsset(asset.id);
    }

    /**
     * Adds the genre dropdown of a collection with a genre filter: it opens the genre list with an
     * "all genres" entry first. Returns the dropdown's text, or null when the collection has none.
     */
    static TextViewBody addGenreDropdown(final BaseFragment fragment, LayoutInflater vi, LinearLayout container, final Collection collection) {
        // The dropdown needs both a non-empty genre list and the collection's genreFilter flag.
        if (Helper.isEmpty(collection.genres) || !collection.genreFilter) {
            return null;
        }
        final DataStore dataStore = DataStore.getInstance();
        // The translated label serves both as the name of the "all" entry and as the active genre
        // when none is set. With no genre active, tapping "all" then matches by name in
        // GenreFilterFr and reloads nothing.
        final String allLabel = dataStore.translate("_All_Genres_");

        RelativeLayout item = (RelativeLayout) vi.inflate(R.layout.tmpl_dropdown, container, false);
        container.addView(item);
        String label = collection.getActiveGenre() != null ? collection.getActiveGenre() : allLabel;
        MaterialItem materialItem = new MaterialItem(item, MaterialViewType.DROPDOWN_DOWN_ARROW, label, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while navigation is locked. Otherwise navigation is locked so a
                // quick second tap can't open a second genre list.
                if (ScreenMgr.getInstance().isNavigationLocked()) {
                    return;
                }
                ScreenMgr.getInstance().lockNavigation();

                // A new list is built on each tap: the "all" entry first, then the collection's
                // genres. collection.genres itself is not changed.
                GenreList genreList = new GenreList();
                genreList.genres = new ArrayList<>();
                genreList.activeGenre = collection.getActiveGenre() != null ? collection.getActiveGenre() : allLabel;

                Genre all = new Genre();
                all.name = allLabel;
                all.slug = ALL_GENRES;
                genreList.genres.add(all);
                genreList.genres.addAll(collection.genres);

                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.GENRE_FILTER, genreList, false);
            }
        });
        Helper.configureMaterialItem(fragment.getActivity(), materialItem);
        // The dropdown's text view is returned so selectGenre can later show the chosen genre in
        // it.
        return (TextViewBody) item.findViewById(R.id.txtDropdown);
    }
}
