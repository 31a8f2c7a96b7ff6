/*
 * Shows the signed-in user's downloaded assets as a poster grid, filtered by a label that
 * DataStore keeps. populateContent adds a dropdown that opens the filter screen, then builds one
 * AssetDownloadItem per cached asset by counting that asset's completed, active and scheduled
 * downloads, and keeps only the items that match the current label. When nothing matches under the
 * all-downloads label, a translated empty message replaces the dropdown; otherwise a grid adapter
 * is built over the list. A handler loop, started at the end of populateContent, asks the adapter
 * to redraw its download overlays until onDetach sets the detached flag.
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

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.util.ArrayList;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvPoster.DownloadedVerticalPosterGridAdapter;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridDecoration;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.download.AssetDownloadInfo;
import tv.galderel.vod.data.models.download.AssetDownloadItem;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.data.models.download.UserBasedAssetCache;
import tv.galderel.vod.download.ScheduledDownload;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DownloadsFr extends BaseFragment {

    private static final String TAG = DownloadsFr.class.getSimpleName();

    private DataStore dataStore;

    private DeodService deodService;

    /**
     * rootView is kept so populateContent can look up the scroll view later; posterGridView and
     * loadingView are inflated only when the list has items.
     */
    private View rootView, posterGridView, loadingView;

    /**
     * populateContent appends to this layout in order: the dropdown, then either the empty message
     * or the poster grid followed by the loading view.
     */
    private LinearLayout container;

    private TextViewBody dropdownText;

    private RelativeLayout posterGridLayout;

    private RecyclerView recyclerView;

    private DownloadedVerticalPosterGridAdapter adapter;

    /**
     * Rebuilt on each populateContent from loadDownloadItems and handed to the adapter.
     */
    private ArrayList<AssetDownloadItem> downloadItems;

    /**
     * Set in onDetach; refreshTask reads it before anything else, so a run that is still queued
     * stops the loop instead of rescheduling.
     */
    boolean detached = false;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * refreshTask runs on that thread.
     */
    Handler handler = new Handler();

    public static DownloadsFr newInstance() {
        return new DownloadsFr();
    }

    // refreshes the download overlays every 2 seconds until the fragment is detached
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // This check must stay ahead of handler.postDelayed, because onDetach sets handler to
            // null after raising the flag.
            if(detached)    return;
            if (adapter != null) {
                adapter.updateOverlayInfo();
            }
            handler.postDelayed(this, 2000);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        dataStore = DataStore.getInstance();
        // deodService is used only by loadDownloadItems, to list the user's downloads.
        deodService = DeodServiceClient.getInstance().getService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.layout_my_acc_downloads, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout)rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled (false);   // disable multi-touch splitting

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // The title is the name of the nav collection whose link is "downloads"; a null name
        // leaves the toolbar title empty.
        String title = dataStore.findCollectionName("nav", "link", "downloads");

        Helper.setupToolbar(getActivity(), view, (title != null ? title.toUpperCase() : ""), new Menu.Icon[] {
                Menu.Icon.IC_BACK
        });

        populateContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        // The flag is raised before the handler is dropped, so a refreshTask run that slips
        // through returns without touching the null handler.
        detached = true;
        handler.removeMessages(0);
        handler = null;
        super.onDetach();
    }

    @Override
    public void populateContent() {
        // getActivity must be non-null here, so this may only run while the fragment is attached.
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        RelativeLayout item = (RelativeLayout)layoutInflater.inflate(R.layout.tmpl_dropdown, container, false);
        // The dropdown is added first so it always sits at the top of the container.
        container.addView(item);

        // The item starts with the translated all-downloads text; the text line below then
        // replaces it with the label that is currently active.
        MaterialItem dropdownItem = new MaterialItem(item, MaterialViewType.DROPDOWN_DOWN_ARROW, dataStore.translate("_All_Downloads_"), true, new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                // Taps are ignored while ScreenMgr reports itself busy.
                if(!ScreenMgr.getInstance().isBusy()) {

                    ScreenMgr.getInstance().dismissInfoScreen();

                    Log.d(TAG, "Clicked to genre filter...");

                    ArrayList<Genre> genres = new ArrayList<Genre>();
                    // These four keys are the exact strings that loadDownloadItems compares with
                    // the stored label, because the filter screen stores the picked name as that
                    // label. Renaming one here means renaming it there too.
                    String[] labels = {"_All_Downloads_", "_Completed_Downloads_", "_Active_Downloads_", "_Scheduled_Downloads_"};
                    for (int i = 0; i < 4; i++) {
                        Genre tmpGenre = new Genre();
                        tmpGenre.name = labels[i];
                        genres.add(tmpGenre);
                    }

                    // load genre filter screen
                    ScreenMgr.getInstance().loadScreen(ScreenMgr.Type.MY_ACC_DOWNLOADS_GENRE_FILTER, genres, false);
                }
            }
        });
        Helper.configureMaterialItem(getActivity(), dropdownItem);
        dropdownText = (TextViewBody) item.findViewById(R.id.txtDropdown);
        // For example, after "_Active_Downloads_" is picked, the dropdown shows that key's
        // translation.
        dropdownText.setText(dataStore.translate(dataStore.getAllDownloadsLabel()));

        downloadItems = loadDownloadItems();

        if(downloadItems.size()==0) {
            // no results
            if(dataStore.getAllDownloadsLabel().contentEquals("_All_Downloads_")) {
                item.setVisibility(View.GONE);

                TextViewBody noResultsText = (TextViewBody)layoutInflater.inflate(R.layout.tmpl_text_view_body, container, false);
                noResultsText.setText(dataStore.translate("_msg_download_no_item_message_"));
                noResultsText.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");

                int noResultsTextPadding = (int) getActivity().getResources().getDimension(R.dimen.stdPadding4X);
                noResultsText.setPadding(noResultsTextPadding, noResultsTextPadding, noResultsTextPadding, noResultsTextPadding);

                container.addView(noResultsText);
            }
        } else {
            item.setVisibility(View.VISIBLE);

            posterGridView = layoutInflater.inflate(R.layout.tmpl_poster_grid, container, false);
            // Inflated with no parent, so the root layout parameters in its XML are not applied
            // before it is added.
            loadingView = layoutInflater.inflate(R.layout.tmpl_loading_more, null);

            container.addView(posterGridView);
            container.addView(loadingView);

            CustomNestedScrollView scrollView = (CustomNestedScrollView) rootView.findViewById(R.id.scrollView);

            // recycler view related
            posterGridLayout = (RelativeLayout) posterGridView.findViewById(R.id.rlPosterGrid);
            recyclerView = (RecyclerView) posterGridView.findViewById(R.id.rvPosterGrid);

            for (AssetDownloadItem tmpDwItem :
                    downloadItems) {
                Log.d(TAG, "Download asset name: " + tmpDwItem.asset.name);
            }

            // A tap loads the asset by id through NavAssetMgr, unless ScreenMgr is busy; it
            // returns false either way.
            adapter = new DownloadedVerticalPosterGridAdapter(getActivity(), downloadItems, new DownloadedVerticalPosterGridAdapter.OnItemClickListener() {
                @Override
                public boolean onItemClick(AssetDownloadItem item) {
                    if (!ScreenMgr.getInstance().isBusy()) {
                        ScreenMgr.getInstance().dismissInfoScreen();

                        // load asset related data
                        NavAssetMgr.getInstance().loadAsset(item.asset.id);
                    }

                    return false;
                }
            });

            int padding = (int) getActivity().getResources().getDimension(R.dimen.stdPadding4X);
            posterGridLayout.setPadding(padding, padding, padding, padding);

            // The column count comes from the display config and is cast to int, so any fractional
            // part is dropped.
            int verticalSpan = (int) DisplayMgr.getInstance().getConfig().posterGrid.itemCount;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), verticalSpan, LinearLayout.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(new VerticalPosterGridDecoration(1, (int) DisplayMgr.getInstance().getConfig().posterGrid.spacing));

            recyclerView.setHasFixedSize(true);
            // With nested scrolling off, the grid leaves scrolling to the enclosing scroll view
            // and does not scroll on its own.
            recyclerView.setNestedScrollingEnabled (false);
            recyclerView.setMotionEventSplittingEnabled (false);
            recyclerView.setFocusable (false);

            recyclerView.setAdapter(adapter);
        }

        // This runs on both branches, so the overlay loop is started even when the list is empty
        // and the adapter is null; refreshTask skips the update in that case.
        handler.removeMessages(0);
        // refreshTask runs right away and then repeats every 2000 ms via its own postDelayed.
        // a rebuilt view (new filter) keeps the one loop already running
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }


    /**
     * Returns the assets from the user's local cache that match the active filter label, each
     * paired with its download counts. A null cache gives an empty list, which populateContent
     * shows as no results. The user's download list and schedule list are fetched again for each
     * asset, so the work grows with the number of assets times the number of downloads.
     */
    private ArrayList<AssetDownloadItem> loadDownloadItems() {
        // get assets from local user data
        UserBasedAssetCache assetUserCache = UserDataMgr.getInstance().getAssetCache(getActivity(), AuthMgr.getUser());

        ArrayList<AssetDownloadItem> itemList = new ArrayList<AssetDownloadItem>();
        if(assetUserCache != null) {

            for (Asset tmpAsset : assetUserCache.assets) {
                ArrayList<AssetVideo> videosToDownload;

                videosToDownload = ComponentFactory.getInstance().getDownloadVideos(true, tmpAsset, "trailer");
                for (AssetVideo video : videosToDownload) {
                    HSSDownload download = deodService.findVideoDownload(AuthMgr.getUser(), video);
                }

                videosToDownload = ComponentFactory.getInstance().getDownloadVideos(true, tmpAsset, "preview");
                videosToDownload.size();
                for (AssetVideo video : videosToDownload) {
                    HSSDownload download = deodService.findVideoDownload(AuthMgr.getUser(), video);
                }

                videosToDownload = ComponentFactory.getInstance().getDownloadVideos(true, tmpAsset, "freeview");
                videosToDownload.size();
                for (AssetVideo video : videosToDownload) {
                    HSSDownload download = deodService.findVideoDownload(AuthMgr.getUser(), video);
                }

                videosToDownload = ComponentFactory.getInstance().getDownloadVideos(true, tmpAsset, "main");
                videosToDownload.size();
                for (AssetVideo video : videosToDownload) {
                    HSSDownload download = deodService.findVideoDownload(AuthMgr.getUser(), video);
                }

                // The counters start at zero for each asset, so an asset with no matching
                // downloads ends with all three at zero.
                AssetDownloadInfo info = new AssetDownloadInfo();

                info.completedCnt = 0;
                info.activeCnt = 0;
                info.scheduledCnt = 0;

                for(HSSDownload download : deodService.getUserDownloads(AuthMgr.getUser())) {
                    // The cast assumes every user download carries a DownloadableVideoData extra.
                    DownloadableVideoData dviData = (DownloadableVideoData)download.getSerializableExtra();
                    if(dviData.asset.id == tmpAsset.id) {
                        // Finished with state DONE counts as completed. Downloading in RUNNING,
                        // PAUSED or WAITING counts as active, and so does any other status with a
                        // non-null error. Anything else is counted nowhere, for example
                        // downloading in some other state, or finished but not DONE with no error.
                        if (download.getStatus() == HSSDownloadStatus.STATUS_FINISHED && download.getState() == HSSDownloadState.DONE) {
                            info.completedCnt++;
                        } else if (download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                            if (download.getState() == HSSDownloadState.RUNNING) {
                                info.activeCnt++;
                            } else if (download.getState() == HSSDownloadState.PAUSED) {
                                info.activeCnt++;
                            } else if (download.getState() == HSSDownloadState.WAITING) {
                                info.activeCnt++;
                            }
                        }
                        else {
                            if(download.getError() != null) {
                                info.activeCnt++;
                            }
                        }
                    }
                }

                // Each scheduled entry whose asset id equals this asset's id adds one, so two
                // schedules for the same asset give scheduledCnt 2.
                ArrayList<ScheduledDownload> list = UserDataMgr.getInstance().getScheduledDownloads(getActivity(), AuthMgr.getUser());
                for(ScheduledDownload schDownload : list) {
                    Log.d(TAG, "asset.id: "+tmpAsset.id);
                    Log.d(TAG, "schDownload.asset.id: "+schDownload.asset.id);
                    Log.d(TAG, "schDownload.asset.name: "+schDownload.asset.name);

                    if(schDownload.asset.id == tmpAsset.id) {
                        info.scheduledCnt++;
                    }
                }

                AssetDownloadItem assetItem = new AssetDownloadItem();
                assetItem.asset = tmpAsset;
                assetItem.downloadInfo = info;

                // filter items by "filter option" setting
                if(dataStore.getAllDownloadsLabel().contentEquals("_All_Downloads_")) {
                    if(info.completedCnt > 0 || info.activeCnt > 0 || info.scheduledCnt > 0) {
                        itemList.add(assetItem);
                    }
                } else if(dataStore.getAllDownloadsLabel().contentEquals("_Completed_Downloads_") && info.completedCnt > 0) {
                    itemList.add(assetItem);
                } else if(dataStore.getAllDownloadsLabel().contentEquals("_Active_Downloads_") && info.activeCnt > 0) {
                    itemList.add(assetItem);
                } else if(dataStore.getAllDownloadsLabel().contentEquals("_Scheduled_Downloads_") && info.scheduledCnt > 0) {
                    itemList.add(assetItem);
                }

            }
        }

        return itemList;
    }
}
