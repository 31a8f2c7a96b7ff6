/*
 * Shows a live-TV collection. newInstance stores the Collection in the fragment arguments, and
 * onViewCreated reads it back. constructLayout then builds an optional banner slider, an optional
 * genre dropdown and a vertical channel list. Tapping the dropdown opens the GENRE_FILTER screen
 * with an all-channels entry plus the collection's genres. selectGenre then updates the dropdown
 * text and reloads the list through NavAssetMgr. constructLayout clears the container first, so
 * each call rebuilds every view and reassigns genreText and liveTvList.
 */
package tv.galderel.vod.fragments.collection.tv;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvTVChannels.ChannelAdapter;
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
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class TVCollectionFr extends BaseFragment {
    final private static String TAG = TVCollectionFr.class.getSimpleName();
    private DataStore dataStore;
    private Collection collection;
    private LinearLayout container;
    private RecyclerView liveTvList;
    private TextViewBody genreText;

    public static TVCollectionFr newInstance(final Collection collection) {
        TVCollectionFr fr = new TVCollectionFr();
        fr.initFragment();
        // activeGenre is cleared on the passed object before it is stored, so a new screen starts
        // unfiltered. This also changes the caller's Collection instance.
        collection.activeGenre = null;

        Bundle args = new Bundle();
        args.putSerializable("Collection", collection);
        fr.setArguments(args);

        return fr;
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");

        // Clearing first keeps repeated calls from stacking duplicate banners, dropdowns and
        // lists.
        container.removeAllViews();

        // Layout Service
        LayoutInflater vi = getActivity().getLayoutInflater();
        ComponentFactory componentFactory = ComponentFactory.getInstance();

        // Banner
        if (collection.bannerCount > 0) {
            vi.inflate(R.layout.tmpl_banner_slider, this.container, true);
            componentFactory.createBannerSlider(this.container, this.collection.banners);
        }

        // Genre
        if (!Helper.isEmpty(collection.genres) && collection.genreFilter) {
            // Render
            RelativeLayout item = (RelativeLayout) vi.inflate(R.layout.tmpl_dropdown, container, false);
            this.container.addView(item);
            MaterialItem materialItem = new MaterialItem(item, MaterialViewType.DROPDOWN_DOWN_ARROW, collection.getActiveGenre(), true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show Genre Filter
                    if (!ScreenMgr.getInstance().isNavigationLocked()) {
                        ScreenMgr.getInstance().lockNavigation();

                        Log.d(TAG, "Clicked to genre filter...");

                        GenreList genreList = new GenreList();
                        genreList.activeGenre = collection.getActiveGenre();

                        // A synthetic first entry with slug "_all_genres_" and a translated label
                        // precedes the collection's genres in their order, so 3 genres give a list
                        // of 4.
                        Genre allChannelsGenre = new Genre();
                        allChannelsGenre.name = DataStore.getInstance().translate("_All_Channels_");
                        allChannelsGenre.slug = "_all_genres_";

                        genreList.genres.add(allChannelsGenre);
                        for (Genre genre : collection.genres) {
                            genreList.genres.add(genre);
                        }
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.GENRE_FILTER, genreList, false);
                    }
                }
            });
            Helper.configureMaterialItem(getActivity(), materialItem);
            genreText = item.findViewById(R.id.txtDropdown);
        }

        // Live TV
        this.container.addView(vi.inflate(R.layout.tmpl_rv_live_tv, null));
        liveTvList = this.container.findViewById(R.id.rvLiveTv);

        // Use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        liveTvList.setLayoutManager(layoutManager);
        liveTvList.setHasFixedSize(true);
        liveTvList.setNestedScrollingEnabled(false);
        liveTvList.setMotionEventSplittingEnabled(false);
        liveTvList.setFocusable(false);

        // Divider styling
        Drawable drawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.divider_transparent , null);

        // The divider is mutated on a fresh copy, so the size and colour changes do not alter
        // other users of the shared drawable resource.
        GradientDrawable gd = (GradientDrawable) drawable.getConstantState().newDrawable().mutate();
        // Define the drawable's intrinsic size to be the desired width and height of the separator line
        gd.setSize(2, (int) getActivity().getResources().getDimension(R.dimen.stdPadding2X));
        // The divider is filled with the background colour, so it reads as empty space rather than
        // a visible line.
        gd.setColor(UIConfigMgr.getInstance().getColors().backgroundColor);
        // Divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(liveTvList.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(gd);
        liveTvList.addItemDecoration(dividerItemDecoration);


        ChannelAdapter adapter = new ChannelAdapter(collection.assets, new ChannelAdapter.OnItemClickListener() {
            @Override
            public boolean onAssetClick(Asset asset) {
                Log.d(TAG, "onItemClick: " + asset.name);
                // A tapped channel is opened for watching by its asset id.
                NavAssetMgr.getInstance().openAssetForWatch(asset.id);
                return false;
            }
        });

        liveTvList.setAdapter(adapter);

        // The analytics name is looked up from the collection's type and slug rather than built
        // from its title.
        String analyticName = dataStore.getLocationByTypeAndSlug(collection.type, collection.slug);
        Helper.setAnalyticsScreen(getActivity(), analyticName);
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

        View rootView = inflater.inflate(R.layout.layout_collection_live_tv, container, false);

        // Resize
        Helper.setDefaultBackground(rootView);

        this.container = rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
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
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The Collection is read back from the arguments, so a recreated fragment gets the same
        // collection from its Bundle.
        collection = (Collection) getArguments().getSerializable("Collection");

        // Setup Title
        Helper.setupToolbar(getActivity(), view, null, new Menu.Icon[]{Menu.Icon.IC_BACK});
        constructLayout();
    }

    /**
     * The dropdown label and activeGenre update at once, but the list reload is posted 50 ms
     * later. new Handler() binds to the calling thread's Looper, so this must be called on a
     * thread that has one, normally the main thread. genreText must already exist, meaning the
     * dropdown was rendered.
     */
    public void selectGenre(final String genre) {
        collection.activeGenre = genre;
        genreText.setText(genre);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NavAssetMgr.getInstance().loadCollectionInto(collection, liveTvList, genre);
            }
        }, 50);
    }

}
