package tv.galderel.vod.fragments.collection;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvPoster.VerticalPosterInfoGridAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * A "vod-info" collection: like the vod collection, but each grid tile shows the asset's title
 * under its poster.
 */
public class VodInfoCollectionFr extends BaseFragment {
    private static final String TAG = VodInfoCollectionFr.class.getSimpleName();

    private DataStore dataStore;
    private Collection collection;
    private LinearLayout container;
    private RecyclerView posterGrid;
    private TextViewBody genreText;

    public static VodInfoCollectionFr newInstance(Collection collection) {
        VodInfoCollectionFr fr = new VodInfoCollectionFr();
        fr.initFragment();
        // A new screen starts unfiltered.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.layout_collection_vod_info, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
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

        genreText = VodCollectionFr.addGenreDropdown(this, vi, container, collection);

        if (collection.assets == null) {
            collection.assets = new ArrayList<>();
        }
        VerticalPosterInfoGridAdapter adapter = new VerticalPosterInfoGridAdapter(getActivity(), collection.assets,
                new VerticalPosterInfoGridAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(Asset asset) {
                        Log.d(TAG, "onItemClick: " + asset.name);
                        VodCollectionFr.openAsset(asset);
                        return false;
                    }
                });
        posterGrid = componentFactory.createPosterInfoGrid(collection, container, adapter);

        Helper.setAnalyticsScreen(getActivity(), dataStore.getLocationByTypeAndSlug(collection.type, collection.slug));
    }

    /**
     * Shows the genre chosen in the genre list and reloads the grid with it; the "all genres"
     * entry removes the filter.
     */
    public void selectGenre(final Genre genre) {
        final String filter = VodCollectionFr.ALL_GENRES.equals(genre.slug) ? null : genre.name;
        collection.activeGenre = filter;
        if (genreText != null) {
            genreText.setText(genre.name);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (posterGrid != null) {
                    NavAssetMgr.getInstance().loadCollectionInto(collection, posterGrid, filter);
                }
            }
        }, 50);
    }
}
