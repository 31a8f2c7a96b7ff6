/*
 * Builds the views of a video-on-demand app for one activity: paging poster and web-link grids, a
 * banner slider, horizontal poster rows, pay-plan and race-result lists, and an asset's watch,
 * download and quality buttons. Each builder inflates a template into the caller's LinearLayout
 * and wires its click handlers. Most handlers return at once when ScreenMgr reports a lock, and
 * otherwise take the lock before acting, so a second tap during a transition does nothing.
 * Download buttons are chosen from an HSS download's error, state and status, and changes are
 * reported to DownloadRulesMgr. The paging grids share the loadingPanel field as their in-flight
 * flag.
 */
package tv.galderel.vod.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.AssetDetailBottomSheetDialog;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.components.rvGeneric.GenericAdapter;
import tv.galderel.vod.components.rvPayPlan.PayPlanAdapter;
import tv.galderel.vod.components.rvPoster.HorizontalPosterGridAdapter;
import tv.galderel.vod.components.rvPoster.HorizontalPosterGridDecoration;
import tv.galderel.vod.components.rvPoster.HorizontalPosterInfoGridAdapter;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridAdapter;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridDecoration;
import tv.galderel.vod.components.rvPoster.VerticalPosterInfoGridAdapter;
import tv.galderel.vod.components.rvRaceResult.RaceResultAdapter;
import tv.galderel.vod.components.rvSlider.Animations.DescriptionAnimation;
import tv.galderel.vod.components.rvSlider.Indicators.PagerIndicator;
import tv.galderel.vod.components.rvSlider.SliderLayout;
import tv.galderel.vod.components.rvSlider.SliderTypes.BaseSliderView;
import tv.galderel.vod.components.rvSlider.SliderTypes.TextSliderView;
import tv.galderel.vod.components.rvVideoButton.VideoButton;
import tv.galderel.vod.components.rvWebLink.HorizontalWebLinkGridAdapter;
import tv.galderel.vod.components.rvWebLink.HorizontalWebLinkGridDecoration;
import tv.galderel.vod.components.rvWebLink.VerticalWebLinkGridAdapter;
import tv.galderel.vod.components.rvWebLink.VerticalWebLinkGridDecoration;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.Common;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.DownloadRulesMgr;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Banner;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Image;
import tv.galderel.vod.data.models.api.PayPlan;
import tv.galderel.vod.data.models.api.RaceResult;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.SetDLResponse;
import tv.galderel.vod.data.models.api.Size;
import tv.galderel.vod.data.models.api.Video;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.download.ScheduledDownload;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.SerializationUtils;
import tv.telkomone.vod.R;

/**
 * Also acts as the click listener of every slide that createBannerSlider builds, so a banner tap
 * arrives in onSliderClick. The unchecked suppression covers the casts of apiResponse.result to
 * ArrayList<Asset> in the three paging grids.
 */
@SuppressWarnings("unchecked")
public class ComponentFactory implements BaseSliderView.OnSliderClickListener {

    private static final String logTag = "ComponentFactory";
    /**
     * Serves as the context for inflating, for dialogs, for resources and for starting activities.
     * Every builder and dialog here depends on the activity given to the constructor.
     */
    private AppCompatActivity activity;

    /**
     * Each constructor call overwrites this, so it holds the most recently created factory. It is
     * null until the first factory is built.
     */
    private static ComponentFactory instance;

    /**
     * Registers the new object as the shared instance before anything else can use it. It also
     * caches the DataStore singleton, which supplies translations and location slugs to every
     * method.
     */
    public ComponentFactory(AppCompatActivity activity) {
        this.activity = activity;
        instance = this;
        dataStore = DataStore.getInstance();
    }

    /**
     * Returns the factory from the last constructor call, or null if none has been built yet. A
     * new factory for a new activity replaces the old one here.
     */
    public static ComponentFactory getInstance() {
        return instance;
    }

    /**
     * Builds a vertical web-link grid whose later pages load as the enclosing scroll view reaches
     * its bottom. The caller passes an adapter that already holds the first page, and each later
     * page is appended through adapter.addAsset. parentLayout's parent must be a
     * CustomNestedScrollView for the cast below to succeed. The inflated loading template must
     * contain loadingPanel and pbLoadingMore. Returns the grid's RecyclerView.
     */
    public RecyclerView createWebLinkGrid
            (
                    final Collection collection,
                    LinearLayout parentLayout,
                    final VerticalWebLinkGridAdapter adapter
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the template's root layout params are only applied once
        // addView below attaches the view.
        View view = mInflater.inflate(R.layout.tmpl_weblink_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        // get the loading more layout
        View loadingMore = mInflater.inflate(R.layout.tmpl_loading_more, null);
        // The loading-more template is added right after the grid, so its spinner appears below
        // the last row of cells.
        parentLayout.addView(loadingMore);

        //padding
        RelativeLayout rlWebLinkGrid =
                (RelativeLayout) view.findViewById(R.id.rlWebLinkGrid);
        // The stdPadding4X dimension is converted to whole pixels, and that one value pads all
        // four sides of the grid container.
        int screenPadding = (int) activity.getResources().getDimension(R.dimen.stdPadding4X);
        rlWebLinkGrid.setPadding(screenPadding, screenPadding, screenPadding, screenPadding);

        final RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvWebLinkGrid);

        // The configured column count is cast to int, which drops any fraction; for example, 2.9
        // in the config gives two columns.
        int spanCount = (int) DisplayMgr.getInstance().getLayoutConfig().verticalWebLinkGrid.itemCount;
        recyclerView.setLayoutManager
                (new GridLayoutManager
                        (activity, spanCount, GridLayoutManager.VERTICAL, false));

        // The decoration takes its spacing from the web-link section of the layout config and is
        // cast to whole pixels like the column count.
        recyclerView.addItemDecoration
                (new VerticalWebLinkGridDecoration(GridLayoutManager.VERTICAL,
                        (int) DisplayMgr.getInstance().getLayoutConfig().verticalWebLinkGrid.spacing));

        // Nested scrolling is turned off, so the outer CustomNestedScrollView does all the
        // scrolling. The paging listener below watches that outer view, not the grid.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // With splitting off, one multi-finger gesture cannot press two cells at the same time.
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);

        // The panel is stored in the shared field, not in a local. The scroll listener reads the
        // field on every event, so a later paging grid built by this factory replaces the panel
        // that this listener checks. findViewById returns the first loadingPanel found anywhere in
        // parentLayout.
        loadingPanel = (RelativeLayout) parentLayout.findViewById(R.id.loadingPanel);
        ProgressBar pbLoadingMore = (ProgressBar) loadingPanel.findViewById(R.id.pbLoadingMore);
        // The spinner drawable is tinted with the configured progress color using MULTIPLY
        // blending.
        pbLoadingMore.getIndeterminateDrawable().setColorFilter
                (UIConfigMgr.getInstance().getColors().progressColor, PorterDuff.Mode.MULTIPLY);

        // The grid's parent layout must sit directly inside a CustomNestedScrollView. The paging
        // listener is attached to that scroll view.
        final CustomNestedScrollView nestedSV = (CustomNestedScrollView)
                parentLayout.getParent();
        nestedSV.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {
            @Override
            public void onScrolled(CustomNestedScrollView scrollView, int x,
                                   int y, int oldX, int oldY) {
                // The last child is the scroll view's content, and diff is how far its bottom lies
                // below the visible bottom edge. For example, a content bottom of 2400, a height
                // of 1800 and scrollY of 600 give a diff of 0, which means fully scrolled.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                // A visible panel marks a page request as in flight, so scroll events are ignored
                // until it is hidden again. It is set back to GONE in onCompleted or onError.
                if (loadingPanel.getVisibility() == View.VISIBLE) {
                    return;
                }
                // Only an exact zero triggers paging. Any positive distance, even a single pixel,
                // waits for further scrolling.
                if (diff == 0) {
                    Log.d(logTag, "item count: " + recyclerView.getAdapter().getItemCount());
                    Log.d(logTag, "total asset count: " + collection.webLinkCount);

                    // Stops once the adapter holds as many items as the collection reports. For
                    // example, 40 shown out of a webLinkCount of 40 loads nothing more.
                    if (recyclerView.getAdapter().getItemCount() >= collection.webLinkCount) {
                        // all items loaded
                        return;
                    }

                    // The panel is shown before the delayed request, so the visibility check above
                    // ignores scroll events for the whole 1500 ms wait and for the network call.
                    loadingPanel.setVisibility(View.VISIBLE);

                    // The Handler is bound to the looper of the thread that created it. Scroll
                    // callbacks run on the UI thread, so the runnable also runs there after 1500
                    // ms.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The number of items already shown is sent next to the page size, so
                            // each request follows on from the items loaded so far.
                            int itemCount = recyclerView.getAdapter().getItemCount();
                            int id = collection.id;
                            Observable<ApiResponse> call = DeodApiClient.getApiInterface()
                                    .fetchWebLinks(id, DisplayMgr.getInstance().getWebLinkPageSize(), itemCount);

                            // The network call runs on an IO thread and its callbacks run on the
                            // main thread. This matters because onNext and onCompleted touch the
                            // adapter and views.
                            call
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable t) {
                                            Log.d(logTag, "doOnError: " + t.getMessage());
                                        }
                                    })
                                    .subscribe(new Observer<ApiResponse>() {

                                        // Hiding the panel re-arms paging, so the next scroll to
                                        // the bottom retries with the same item count.
                                        @Override
                                        public void onError(Throwable e) {
                                            loadingPanel.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            // The adapter is refreshed once, after every item of
                                            // the page has arrived. Hiding the panel then allows
                                            // the next page to load.
                                            Log.d(logTag, "adapter item count: " +
                                                    recyclerView.getAdapter().getItemCount());
                                            loadingPanel.setVisibility(View.GONE);
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onNext(ApiResponse apiResponse) {

                                            // The result is cast to a list of Asset, and each web
                                            // link is appended in the order the server sent it.
                                            ArrayList<Asset> webLinks = (ArrayList<Asset>) apiResponse.result;
                                            for (Asset webLink : webLinks) {
                                                adapter.addAsset(webLink);
                                            }
                                        }
                                    });

                        }
                    }, 1500);

                }
            }
        });

        return recyclerView;
    }

    /**
     * These three fields hold the selection made by the latest addDownloadButtons call. The click
     * handlers built there use copies taken when built, so later calls do not change what older
     * buttons act on.
     */
    private ScheduledDownload scheduledDownload;
    private HSSDownload hssDownload;
    private AssetVideo assetVideo;

    /**
     * Visible within the package and shared by the three paging grid builders, each of which
     * overwrites it. Its visibility serves as the in-flight flag that their scroll listeners
     * check.
     */
    RelativeLayout loadingPanel;

    /**
     * Set in the constructor. Used for translation keys such as _Watch_ and for setting the
     * current location from a slug.
     */
    private DataStore dataStore;

    /**
     * Builds an asset page's main action buttons in a fixed order: recording, trailer, preview,
     * free view, YouTube, main watch, then remove from downloads. It adds one view per button to
     * parentLayout and returns the VideoButton list. An asset with no videos gets no buttons and
     * an empty list. Buttons without their own listener get a shared one, which either plays the
     * stream or opens the download/watch options.
     */
    public ArrayList<VideoButton> addVideoButtons
            (
                    LinearLayout parentLayout,
                    final Asset asset
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<VideoButton> videoButtons = new ArrayList<>();
        // The service is used below to count this user's finished downloads of the asset.
        final DeodService deodService = DeodServiceClient.getInstance().getService();

        if (!Helper.isEmpty(asset.videos)) {

            // recording
            AssetVideo streamVideo = getStreamVideo(false, asset, "record");
            // The recording list is always empty, so the recording button appears only when a
            // stream with role record exists. The shared handler then always sends its click
            // straight to the player.
            ArrayList<AssetVideo> downloadVideos = new ArrayList<>();
            if (streamVideo != null || downloadVideos.size() > 0) {
                videoButtons.add
                        (
                                new VideoButton
                                        (
                                                Common.ButtonType.BUTTON_TYPE_WATCH,
                                                dataStore.translate("_Watch_Recording_"),
                                                asset,
                                                streamVideo,
                                                downloadVideos,
                                                null
                                        )
                        );
            }

            // trailer
            streamVideo = getStreamVideo(false, asset, "trailer");
            // Trailers need no entitlement. A trailer that can only be downloaded, with no stream,
            // still gets a button, and its click opens the options dialog.
            downloadVideos = getDownloadVideos(false, asset, "trailer");
            if (streamVideo != null || downloadVideos.size() > 0) {

                videoButtons.add
                        (
                                new VideoButton
                                        (
                                                Common.ButtonType.BUTTON_TYPE_TRAILER,
                                                dataStore.translate("_Trailer_"),
                                                asset,
                                                streamVideo,
                                                downloadVideos,
                                                null
                                        )
                        );
            }

            // preview
            if (Helper.isEmpty(asset.entitlements)) {
                // not subscribed (allow preview)
                streamVideo = getStreamVideo(false, asset, "preview");
                // This is reached only when the asset has no entitlements, so a user who holds one
                // never sees a preview button.
                downloadVideos = getDownloadVideos(false, asset, "preview");
                if (streamVideo != null || downloadVideos.size() > 0) {
                    videoButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BUTTON_TYPE_PREVIEW,
                                                    dataStore.translate("_Preview_"),
                                                    asset,
                                                    streamVideo,
                                                    downloadVideos,
                                                    null
                                            )
                            );
                }
            }

            // freeview
            streamVideo = getStreamVideo(false, asset, "freeview");
            // The label follows the stream video: Listen for audio and Watch otherwise. A free
            // view that can only be downloaded is labelled Watch because streamVideo is null.
            downloadVideos = getDownloadVideos(false, asset, "freeview");
            if (streamVideo != null || downloadVideos.size() > 0) {
                videoButtons.add
                        (
                                new VideoButton
                                        (
                                                Common.ButtonType.BUTTON_TYPE_WATCH,
                                                streamVideo != null && streamVideo.isAudio ?
                                                        dataStore.translate("_Listen_For_Free_") :
                                                        dataStore.translate("_Watch_For_Free_"),
                                                asset,
                                                streamVideo,
                                                downloadVideos,
                                                null
                                        )
                        );
            }

            // youtube
            AssetVideo youtubeVideo = getYoutubeVideo(false, asset, "freeview");
            // With this empty list, the shared handler below sends the YouTube button straight to
            // the player with the YouTube video.
            ArrayList<AssetVideo> youtubeVideos = new ArrayList<>();
            if (youtubeVideo != null) {
                videoButtons.add
                        (
                                new VideoButton
                                        (
                                                Common.ButtonType.BUTTON_TYPE_WATCH,
                                                dataStore.translate("_Watch_For_Free_"),
                                                asset,
                                                youtubeVideo,
                                                youtubeVideos,
                                                null
                                        )
                        );
            }

            // watch
            streamVideo = getStreamVideo(true, asset, "main");
            // Main content passes requireEntitlements as true. Without entitlements both lookups
            // come back empty or null, so no Watch or Listen button is built.
            downloadVideos = getDownloadVideos(true, asset, "main");
            if (streamVideo != null || downloadVideos.size() > 0) {
                videoButtons.add
                        (
                                new VideoButton
                                        (
                                                Common.ButtonType.BUTTON_TYPE_WATCH,
                                                streamVideo != null && streamVideo.isAudio ?
                                                        dataStore.translate("_Listen_") :
                                                        dataStore.translate("_Watch_"),
                                                asset,
                                                streamVideo,
                                                downloadVideos,
                                                null
                                        )
                        );
            }

            // remove from downloads
            if(AuthMgr.isLoggedIn() && deodService.getFinishedDownloadCount(AuthMgr.getUser(), asset.id)
                    > 0) {
                // Shown only to a logged-in user who has at least one finished download of this
                // asset; a count of 1 adds the button and 0 does not. The button carries its own
                // listener, so the shared handler below is not attached to it.
                videoButtons.add
                        (
                                new VideoButton
                                        (
                                                Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE,
                                                dataStore.translate("_Remove_from_Downloads_"),
                                                asset,
                                                null,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // This handler returns when the screen is locked but
                                                        // takes no lock itself. The confirmation dialog
                                                        // opens over the current screen.
                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                            return;
                                                        }

                                                        // confirm
                                                        final CustomAlertDialog alertDialog =
                                                                new CustomAlertDialog(activity);
                                                        alertDialog.setTitle(dataStore.translate("_msg_title_warning_"));

                                                        alertDialog.setMessage(dataStore.translate("_msg_confirm_to_remove_downloaded_videos_"));
                                                        alertDialog.setPositiveText(dataStore.translate("_Yes_"));
                                                        alertDialog.setNegativeText(dataStore.translate("_No_"));

                                                        final Dialog dialog = alertDialog.getDialog();
                                                        // Back dismisses the dialog. Because onKey returns
                                                        // true for every key, all other key events are
                                                        // consumed as well and never reach the dialog's
                                                        // default handling.
                                                        dialog.setOnKeyListener(
                                                                new DialogInterface.OnKeyListener()
                                                                {
                                                                    @Override
                                                                    public boolean onKey(
                                                                            DialogInterface dialog,
                                                                            int keyCode,
                                                                            KeyEvent e
                                                                    ) {
                                                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                                            dialog.dismiss();
                                                                        }
                                                                        return true;
                                                                    }
                                                                }
                                                        );

                                                        alertDialog.setPositiveClick(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                                // Cancels every download of this asset for the user,
                                                                // then reports "removed" for the video of the asset's
                                                                // own download, taken before cancelling.
                                                                final AssetVideo removedVideo = ((DownloadableVideoData) deodService.findAssetDownload(AuthMgr.getUser(), asset.id).getSerializableExtra()).assetVideo;
                                                                deodService.cancelAssetDownloads(AuthMgr.getUser(), asset.id);

                                                                // The removal is reported for the video captured
                                                                // above, with that video's own role. The callback
                                                                // only logs the response.
                                                                DownloadRulesMgr.getInstance().setDownloadState(removedVideo.id, "removed", removedVideo.videoRole, new DownloadRulesMgr.OnTaskCompleted() {

                                                                    @Override
                                                                    public void onTaskCompleted(SetDLResponse response) {
                                                                        Log.d(logTag, "Continue: "+response.continuee);
                                                                        Log.d(logTag, "Removed downloads");
                                                                    }
                                                                });
                                                            }
                                                        });

                                                        alertDialog.setNegativeClick(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                        // The dialog is shown only after both buttons and
                                                        // the key listener are wired.
                                                        dialog.show();

                                                    }
                                                }
                                        )
                        );
            }
        }

        // video buttons

        if (videoButtons.size() > 0) {

            for (final VideoButton button : videoButtons) {

                View.OnClickListener onClickListener;

                // Only buttons built without a listener get the shared one. In this method that is
                // every button except remove from downloads.
                if (button.getOnClickListener() == null) {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // All button types built here fall into this one branch. The
                            // recording, free view, YouTube and main buttons all use
                            // BUTTON_TYPE_WATCH.
                            switch (button.getType()) {

                                case BUTTON_TYPE_TRAILER:
                                case BUTTON_TYPE_PREVIEW:
                                case BUTTON_TYPE_WATCH:
                                case BTN_DOWNLOAD_CANCEL_REMOVE:

                                    if (ScreenMgr.getInstance().isLocked()) {
                                        return;
                                    }

                                    // The lock is taken before either path, so a repeated tap
                                    // returns at the check just above.
                                    ScreenMgr.getInstance().lock();

                                    // With no download videos the button is stream only. This
                                    // stream is never null: each button was created only when a
                                    // stream or some downloads existed, and the YouTube button
                                    // always has its video. Any open options dialog is dismissed
                                    // first.
                                    if (button.getDownloadVideos().size() == 0) {
                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.PLAYER, button.getAssetVideo(), false);
                                        return;
                                    }

                                    String requestedQuality = "";
                                    // The role comes from the stream video when there is one,
                                    // otherwise from the first download video. On this path the
                                    // list has at least one entry.
                                    String videoRole = (button.getAssetVideo() != null) ? button.getAssetVideo().videoRole : button.getDownloadVideos().get(0).videoRole;
                                    // The options open with an empty quality and mode 0, for the
                                    // asset and the role found above.
                                    DialogDownloadWatchOptions.getInstance()
                                            .show(
                                                    activity,
                                                    asset,
                                                    videoRole,
                                                    requestedQuality,
                                                    0);
                                    break;
                            }
                        }
                    };

                    button.setOnClickListener(onClickListener);
                }

                View view;
                MaterialItem item;
                // Remove from downloads uses the plain template as a secondary button. Every other
                // type gets the accent template and is recorded as BUTTON_TYPE_WATCH with the true
                // flag, whatever its own type.
                if (button.getType() == Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE) {
                    view = mInflater.inflate(R.layout.tmpl_button, null);
                    item = new MaterialItem(view, MaterialViewType.BUTTON_SECONDARY,
                            Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE, button.getTitle(), false, button.getOnClickListener());
                } else {
                    view = mInflater.inflate(R.layout.tmpl_accent_button, null);
                    item = new MaterialItem(view, MaterialViewType.BUTTON_ACCENT,
                            Common.ButtonType.BUTTON_TYPE_WATCH, button.getTitle(), true, button.getOnClickListener());
                }
                // The built item is kept on the VideoButton, so callers of the returned list can
                // reach each button's view.
                button.materialItem = item;

                // Two dp, converted by DisplayMgr.dpToPx, pad only the bottom edge, which leaves a
                // small gap between stacked buttons.
                int paddingPx = (int) DisplayMgr.dpToPx(2, activity);
                item.view.setPadding(0, 0, 0, paddingPx);

                Helper.configureMaterialItem(activity, item);

                // add the new button to the parent layout
                parentLayout.addView(view);
            }

            // Inside this block the count is at least one, so the layout is always made visible
            // here. With no buttons the layout keeps the visibility the caller gave it.
            int longButtonCount = videoButtons.size();
            if (longButtonCount > 0) {
                int videoButtonLayoutVisibility = View.VISIBLE;
                parentLayout.setVisibility(videoButtonLayoutVisibility);
            }
        }

        return videoButtons;
    }

    /**
     * Builds the download buttons for one video role of an asset. A watch-online button comes
     * first when a stream exists. The remaining buttons depend on the first download video that
     * already has an HSS download or a schedule for the user: an error gives restart and cancel,
     * each download state gets its own set, a schedule gives download now, unschedule and
     * settings, and otherwise a plain Download button. Any exception while building is caught and
     * logged.
     */
    public void addDownloadButtons
            (
                    LinearLayout parentLayout,
                    final Asset asset,
                    final String videoRole
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<VideoButton> detailButtons = new ArrayList<>();

        final DeodService deodService = DeodServiceClient.getInstance().getService();

        try {

            if (!Helper.isEmpty(asset.videos)) {

                ArrayList<AssetVideo> downloadVideos;

                // Inflated against parentLayout to get layout params but not attached. It is
                // appended after the buttons as a closing section.
                LinearLayout detailLayout =
                        (LinearLayout) mInflater.inflate(R.layout.tmpl_detail_section, parentLayout, false);

                // watch online button
                final AssetVideo streamVideo = getStreamVideo(false, asset, videoRole);
                // Neither lookup requires entitlements. For a logged-out user the download list is
                // empty, which leaves at most the watch-online button.
                downloadVideos = getDownloadVideos(false, asset, videoRole);
                // The label is Listen Online for an audio stream and Watch Online otherwise.
                if (streamVideo != null) {
                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_WATCH_ONLINE,
                                                    streamVideo.isAudio ?
                                                            dataStore.translate("_Listen_Online_") :
                                                            dataStore.translate("_Watch_Online_"),
                                                    asset,
                                                    streamVideo,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            if(ScreenMgr.getInstance().isLocked()) {
                                                                return;
                                                            }

                                                            ScreenMgr.getInstance().lock();
                                                            DialogDownloadWatchOptions.getInstance().dismiss();
                                                            // The player receives the final stream video
                                                            // captured when the button was built.
                                                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.PLAYER, streamVideo, false);
                                                        }
                                                    }
                                            )
                            );
                }

                // download
                this.assetVideo = null;
                this.scheduledDownload = null;
                this.hssDownload = null;
                for (AssetVideo video : downloadVideos) {

                    // The loop writes the instance fields assetVideo, scheduledDownload and
                    // hssDownload, not locals. It stops at the first download video that has an
                    // HSS download or a schedule for the current user. If none has one, assetVideo
                    // ends as the last video in the list and both other fields are null. If the
                    // list is empty, all three fields stay null.
                    this.assetVideo = video;
                    // For example, with SD and HD download videos where only HD has a schedule,
                    // the loop runs past SD and stops on HD with scheduledDownload set.
                    scheduledDownload = UserDataMgr.getInstance().findScheduledDownload(activity, AuthMgr.getUser(), assetVideo);
                    hssDownload = deodService.findVideoDownload(AuthMgr.getUser(), assetVideo);

                    if (hssDownload != null || scheduledDownload != null) {
                        break;
                    }
                }

                final AssetVideo assetVideo = this.assetVideo;
                final ScheduledDownload scheduledDownload = this.scheduledDownload;
                final HSSDownload hssDownload = this.hssDownload;

                // An HSS download takes precedence over a schedule: if both exist, only download
                // buttons are built. A state and status pair that matches none of the branches
                // below, such as DONE with a status other than finishing or finished, adds no
                // download buttons.
                if (hssDownload != null) {

                    // An error outranks every state and status, and leads only to restart and
                    // cancel.
                    if (hssDownload.getError() != null) {

                        Log.e(logTag, "Download Error: " + hssDownload.getError().type);

                        // restart download button
                        detailButtons.add
                                (
                                        new VideoButton
                                                (
                                                        Common.ButtonType.BTN_DOWNLOAD_RESTART,
                                                        dataStore.translate("_Restart_Download_"),
                                                        asset,
                                                        assetVideo,
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                                if(ScreenMgr.getInstance().isLocked()) {
                                                                    return;
                                                                }

                                                                ScreenMgr.getInstance().lock();
                                                                DialogDownloadWatchOptions.getInstance().dismiss();

                                                                // A restart is blocked by the Wi-Fi-only setting or
                                                                // by two running downloads. In either case
                                                                // canDownload shows the matching dialog.
                                                                if (canDownload(true)) {

                                                                    // resume download
                                                                    deodService.resumeDownload(hssDownload);

                                                                    // remove previous file
                                                                    deodService.removeDownload(AuthMgr.getUser(), assetVideo);

                                                                    // download
                                                                    DownloadableVideoData downloadableVideoData = (DownloadableVideoData) hssDownload.getSerializableExtra();
                                                                    // The restart reuses the download data stored on the
                                                                    // failed HSS download. DownloadRulesMgr is then told
                                                                    // the video is downloading again.
                                                                    deodService.startDownload(downloadableVideoData, false);
                                                                    DownloadRulesMgr.getInstance().setDownloadState(assetVideo.id, "downloading", assetVideo.videoRole, new DownloadRulesMgr.OnTaskCompleted() {

                                                                        @Override
                                                                        public void onTaskCompleted(SetDLResponse response) {
                                                                            Log.d(logTag, "Continue: " + response.continuee);
                                                                            Log.d(logTag, "Downloading downloads");

                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                )
                                );

                        // cancel download
                        detailButtons.add
                                (
                                        new VideoButton
                                                (
                                                        Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE,
                                                        dataStore.translate("_Cancel_Download_"),
                                                        asset,
                                                        assetVideo,
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {


                                                                // The options are dismissed before the lock check,
                                                                // so they close even when the tap is otherwise
                                                                // ignored. No lock is taken before the confirmation
                                                                // dialog opens.
                                                                DialogDownloadWatchOptions.getInstance().dismiss();
                                                                if(ScreenMgr.getInstance().isLocked()) {
                                                                    return;
                                                                }

                                                                DialogDownloadWatchOptions.getInstance().dismiss();
                                                                confirmCancelDownload(assetVideo);
                                                            }
                                                        }
                                                )
                                );

                    } else {

                        // no error

                        if (hssDownload.getState() == HSSDownloadState.PAUSED &&
                                hssDownload.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING)
                        { // paused while downloading

                            // Partial offline playback is offered only when isDownloadPresent
                            // reports data for this download.
                            if (deodService.isDownloadPresent(hssDownload)) {

                                // partial download
                                detailButtons.add
                                        (
                                                new VideoButton
                                                        (
                                                                Common.ButtonType.BTN_DOWNLOAD_WATCH_PARTIAL_OFFLINE,
                                                                dataStore.translate("_Watch_Partial_Download_Offline_"),
                                                                asset,
                                                                assetVideo,
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {

                                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                                            return;
                                                                        }

                                                                        ScreenMgr.getInstance().lock();
                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        // Offline playback is addressed by the HSS
                                                                        // download's id, not by the asset video.
                                                                        Helper.playOfflineVideo(hssDownload.getId(), activity);
                                                                    }
                                                                }
                                                        )
                                        );
                            }

                            // continue download
                            detailButtons.add
                                    (
                                            new VideoButton
                                                    (
                                                            Common.ButtonType.BTN_DOWNLOAD_PAUSE_CONTINUE,
                                                            dataStore.translate("_Continue_Download_"),
                                                            asset,
                                                            assetVideo,
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {

                                                                    if(ScreenMgr.getInstance().isLocked()) {
                                                                        return;
                                                                    }

                                                                    ScreenMgr.getInstance().lock();
                                                                    DialogDownloadWatchOptions.getInstance().dismiss();
                                                                    if (canDownload(true)) {
                                                                        // This resumes the same HSS download object. Nothing
                                                                        // is reported to DownloadRulesMgr from this handler.
                                                                        deodService.resumeDownload(hssDownload);
                                                                    }
                                                                }
                                                            })
                                    );

                            // cancel download
                            detailButtons.add
                                    (
                                            new VideoButton
                                                    (
                                                            Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE,
                                                            dataStore.translate("_Cancel_Download_"),
                                                            asset,
                                                            assetVideo,
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {

                                                                    if(ScreenMgr.getInstance().isLocked()) {
                                                                        return;
                                                                    }

                                                                    DialogDownloadWatchOptions.getInstance().dismiss();
                                                                    confirmCancelDownload(assetVideo);
                                                                }
                                                            }
                                                    )
                                    );

                        } else if ((hssDownload.getState() == HSSDownloadState.RUNNING
                                || hssDownload.getState() == HSSDownloadState.WAITING) &&
                                hssDownload.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING)
                        { // downloading

                            // RUNNING and WAITING are handled alike as long as the status is
                            // STATUS_DOWNLOADING. markDismissed runs while the buttons are being
                            // built, and only when downloaded data exists.
                            if (deodService.isDownloadPresent(hssDownload)) {

                                DialogDownloadWatchOptions.getInstance().markDismissed();

                                // watch while downloading in progress
                                detailButtons.add
                                        (
                                                new VideoButton
                                                        (
                                                                Common.ButtonType.BTN_DOWNLOAD_WATCH_WHILE_DOWNLOADING,
                                                                dataStore.translate("_Watch_Offline_While_Downloading_"),
                                                                asset,
                                                                assetVideo,
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {

                                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                                            return;
                                                                        }

                                                                        ScreenMgr.getInstance().lock();
                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        Helper.playOfflineVideo(hssDownload.getId(), activity);
                                                                    }
                                                                }
                                                        )
                                        );
                            }

                            // pause download
                            detailButtons.add
                                    (
                                            new VideoButton
                                                    (
                                                            Common.ButtonType.BTN_DOWNLOAD_PAUSE_CONTINUE,
                                                            dataStore.translate("_Pause_Download_"),
                                                            asset,
                                                            assetVideo,
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {

                                                                    if(ScreenMgr.getInstance().isLocked()) {
                                                                        return;
                                                                    }

                                                                    ScreenMgr.getInstance().lock();
                                                                    DialogDownloadWatchOptions.getInstance().dismiss();
                                                                    // This pauses the captured HSS download. As with
                                                                    // resume, no state is reported here.
                                                                    deodService.pauseDownload(hssDownload);
                                                                }
                                                            }
                                                    )
                                    );

                            // cancel download
                            detailButtons.add
                                    (
                                            new VideoButton
                                                    (
                                                            Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE,
                                                            dataStore.translate("_Cancel_Download_"),
                                                            asset,
                                                            assetVideo,
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {

                                                                    DialogDownloadWatchOptions.getInstance().dismiss();
                                                                    if(ScreenMgr.getInstance().isLocked()) {
                                                                        return;
                                                                    }

                                                                    DialogDownloadWatchOptions.getInstance().dismiss();
                                                                    confirmCancelDownload(assetVideo);
                                                                }
                                                            }
                                                    )
                                    );

                        } else if (hssDownload.getState() == HSSDownloadState.DONE) {

                            // DONE with STATUS_FINISHING is offered the same set as a running
                            // download: offline playback, pause and cancel. Here the playback
                            // button uses the BTN_DOWNLOAD_WATCH_OFFLINE type.
                            if (hssDownload.getStatus() == HSSDownloadStatus.STATUS_FINISHING) {

                                // watch offline while downloading
                                detailButtons.add
                                        (
                                                new VideoButton
                                                        (
                                                                Common.ButtonType.BTN_DOWNLOAD_WATCH_OFFLINE,
                                                                dataStore.translate("_Watch_Offline_While_Downloading_"),
                                                                asset,
                                                                assetVideo,
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {

                                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                                            return;
                                                                        }

                                                                        ScreenMgr.getInstance().lock();
                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        Helper.playOfflineVideo(hssDownload.getId(), activity);
                                                                    }
                                                                }
                                                        )
                                        );

                                // pause download
                                detailButtons.add
                                        (
                                                new VideoButton
                                                        (
                                                                Common.ButtonType.BTN_DOWNLOAD_PAUSE_CONTINUE,
                                                                dataStore.translate("_Pause_Download_"),
                                                                asset,
                                                                assetVideo,
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {

                                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                                            return;
                                                                        }

                                                                        ScreenMgr.getInstance().lock();
                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        deodService.pauseDownload(hssDownload);
                                                                    }
                                                                }
                                                        )
                                        );

                                // cancel download
                                detailButtons.add
                                        (
                                                new VideoButton
                                                        (
                                                                Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE,
                                                                dataStore.translate("_Cancel_Download_"),
                                                                asset,
                                                                assetVideo,
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        DialogDownloadWatchOptions.getInstance().dismiss();

                                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                                            return;
                                                                        }

                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        confirmCancelDownload(assetVideo);
                                                                    }
                                                                }
                                                        )
                                        );

                            } else if (hssDownload.getStatus() == HSSDownloadStatus.STATUS_FINISHED) {

                                // watch offline
                                DownloadRulesMgr.getInstance().setDownloadState(assetVideo.id, "downloaded", assetVideo.videoRole, new DownloadRulesMgr.OnTaskCompleted() {

                                    // This callback belongs to a report sent while the buttons are
                                    // built, not on a click. Each time the options are built for a
                                    // finished download, "downloaded" is sent again. The callback
                                    // only logs.
                                    @Override
                                    public void onTaskCompleted(SetDLResponse response) {

                                        Log.d(logTag, "Continue: " + response.continuee);
                                        Log.d(logTag, "Removed downloads");
                                    }
                                });

                                detailButtons.add
                                        (
                                                new VideoButton
                                                        (
                                                                Common.ButtonType.BTN_DOWNLOAD_WATCH_OFFLINE,
                                                                dataStore.translate("_Watch_Offline_"),
                                                                asset,
                                                                assetVideo,
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {

                                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                                            return;
                                                                        }

                                                                        ScreenMgr.getInstance().lock();
                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        Helper.playOfflineVideo(hssDownload.getId(), activity);
                                                                    }
                                                                }
                                                        )
                                        );

                                // remove from downloads
                                detailButtons.add
                                        (
                                                new VideoButton
                                                        (
                                                                Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE,
                                                                dataStore.translate("_Remove_from_Downloads_"),
                                                                asset,
                                                                assetVideo,
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        if(ScreenMgr.getInstance().isLocked()) {
                                                                            return;
                                                                        }

                                                                        DialogDownloadWatchOptions.getInstance().dismiss();
                                                                        // A finished download goes through
                                                                        // confirmRemoveDownload, which sends no state
                                                                        // report, unlike the cancel path.
                                                                        confirmRemoveDownload(assetVideo);
                                                                    }
                                                                }
                                                        )
                                        );

                            }
                        }
                    }
                } else if (scheduledDownload != null) {

                    // download now button
                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_DOWNLOAD_NOW,
                                                    dataStore.translate("_Download_Now_"),
                                                    asset,
                                                    assetVideo,
                                                    new View.OnClickListener() {
                                                        // For a scheduled video this takes the lock, logs
                                                        // the role and reports "downloading" to
                                                        // DownloadRulesMgr. The schedule entry itself is
                                                        // left untouched by this handler.
                                                        @Override
                                                        public void onClick(View v) {

                                                            if(ScreenMgr.getInstance().isLocked()) {
                                                                return;
                                                            }

                                                            ScreenMgr.getInstance().lock();
                                                            Log.d(logTag, "Clicked to Download type button: "+assetVideo.videoRole);

                                                            DownloadRulesMgr.getInstance().setDownloadState(assetVideo.id, "downloading", assetVideo.videoRole, new DownloadRulesMgr.OnTaskCompleted() {

                                                                @Override
                                                                public void onTaskCompleted(SetDLResponse response) {

                                                                    Log.d(logTag, "Continue: " + response.continuee);
                                                                    Log.d(logTag, "Downloading downloads");
                                                                }
                                                            });
                                                        }
                                                    }
                                            )
                            );

                    // remove from scheduled downloads
                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_DOWNLOAD_REMOVE_FROM_SCHEDULE,
                                                    dataStore.translate("_Remove_from_Scheduled_Downloads_"),
                                                    asset,
                                                    assetVideo,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            if(ScreenMgr.getInstance().isLocked()) {
                                                                return;
                                                            }

                                                            ScreenMgr.getInstance().lock();
                                                            DialogDownloadWatchOptions.getInstance().dismiss();
                                                            // Removes the schedule entry captured when the
                                                            // buttons were built, not one looked up again at
                                                            // click time.
                                                            UserDataMgr.getInstance().removeScheduledDownload(activity, scheduledDownload);
                                                        }
                                                    }
                                            )
                            );

                    // download settings
                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_DOWNLOAD_SETTINGS,
                                                    dataStore.translate("_General_Download_Settings_"),
                                                    asset,
                                                    assetVideo,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            if(ScreenMgr.getInstance().isLocked()) {
                                                                return;
                                                            }

                                                            ScreenMgr.getInstance().lock();
                                                            DialogDownloadWatchOptions.getInstance().dismiss();
                                                            // Opens the account's download settings screen with
                                                            // no data.
                                                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DOWNLOAD_SETTINGS, null, false);
                                                        }
                                                    }
                                            )
                            );
                } else if (assetVideo != null) {

                    // download button

                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_DOWNLOAD,
                                                    dataStore.translate("_Download_"),
                                                    asset,
                                                    assetVideo,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            if(ScreenMgr.getInstance().isLocked()) {
                                                                return;
                                                            }

                                                            ScreenMgr.getInstance().lock();
                                                            // The download list is fetched again at click time.
                                                            // One quality opens the options with that quality
                                                            // and mode 2; several open them with no quality and
                                                            // mode 1; none opens no dialog.
                                                            Log.d(logTag, "Clicked to Download type button: " + assetVideo.videoRole);

                                                            ArrayList<AssetVideo> videos =
                                                                    getDownloadVideos(false, asset, assetVideo.videoRole);

                                                            if (videos.size() == 1) {

                                                                DialogDownloadWatchOptions.getInstance()
                                                                        .show(activity,
                                                                                asset,
                                                                                assetVideo.videoRole,
                                                                                videos.get(0).quality,
                                                                                2);
                                                            } else if (videos.size() > 1) {
                                                                // several qualities: show the options
                                                                // with no selection and let the user choose
                                                                DialogDownloadWatchOptions.getInstance()
                                                                        .show(activity,
                                                                                asset,
                                                                                assetVideo.videoRole,
                                                                                "",
                                                                                1);
                                                            }
                                                        }
                                                    }
                                            )
                            );
                }

                // Buttons go straight into parentLayout. detailLayout is appended after them, and
                // only when at least one button exists.
                if (detailButtons.size() > 0) {

                    for (VideoButton button : detailButtons) {

                        View view;
                        MaterialItem item;
                        int paddingPx;

                        // The watch-online button gets the accent style, and the download-related
                        // types listed below share the secondary style. Both use the undecorated
                        // template with a 2 dp bottom gap.
                        switch (button.getType()) {

                            case BTN_WATCH_ONLINE:

                                view = mInflater.inflate(R.layout.tmpl_button_no_deco, null);
                                item = new MaterialItem(view, MaterialViewType.BUTTON_ACCENT_NO_DECO,
                                        button.getType(), button.getTitle(), false, button.getOnClickListener());
                                paddingPx = (int) DisplayMgr.dpToPx(2, activity);
                                item.view.setPadding(0, 0, 0, paddingPx);

                                Helper.configureMaterialItem(activity, item);

                                // add the new button to the view
                                parentLayout.addView(view);

                                break;

                            case BTN_DOWNLOAD_NOW:
                            case BTN_DOWNLOAD_WATCH_PARTIAL_OFFLINE:
                            case BTN_DOWNLOAD_WATCH_WHILE_DOWNLOADING:
                            case BTN_DOWNLOAD_WATCH_OFFLINE:
                            case BTN_DOWNLOAD_CANCEL_REMOVE:
                            case BTN_DOWNLOAD:
                            case BTN_DOWNLOAD_PAUSE_CONTINUE:
                            case BTN_DOWNLOAD_RESTART:
                            case BTN_DOWNLOAD_REMOVE_FROM_SCHEDULE:

                                view = mInflater.inflate(R.layout.tmpl_button_no_deco, null);
                                item = new MaterialItem(view, MaterialViewType.BUTTON_SECONDARY_NO_DECO,
                                        button.getType(), button.getTitle(), false, button.getOnClickListener());
                                paddingPx = (int) DisplayMgr.dpToPx(2, activity);
                                item.view.setPadding(0, 0, 0, paddingPx);

                                Helper.configureMaterialItem(activity, item);

                                // add the new button to the view
                                parentLayout.addView(view);

                                break;
                        }
                    }

                    parentLayout.addView(detailLayout);

                    int longButtonCount = detailButtons.size();
                    if (longButtonCount > 0) {
                        int videoButtonLayoutVisibility = View.VISIBLE;
                        parentLayout.setVisibility(videoButtonLayoutVisibility);
                    }
                }
            }
        } catch (Exception e) {

            // Only the message is logged. Buttons already added to parentLayout before the failure
            // stay in place.
            Log.d(logTag, e.getMessage());

        } finally {

            // Runs whether building succeeded or failed, and only logs.
            Log.d(logTag, "Downloading Video");

        }
    }
    /**
     * Asks the user to confirm cancelling a download. On Yes it reports the video as removed to
     * DownloadRulesMgr and then removes the user's download of it, without waiting for the
     * report's callback. No only closes the dialog.
     */
    public void confirmCancelDownload(final AssetVideo selectedVideo) {

        final DeodService deodService = DeodServiceClient.getInstance().getService();

        final CustomAlertDialog alertDialog = new CustomAlertDialog(activity);
        alertDialog.setTitle(dataStore.translate("_msg_title_warning_"));

        alertDialog.setMessage(dataStore.translate("_msg_confirm_to_cancel_download_"));
        alertDialog.setPositiveText(dataStore.translate("_Yes_"));
        alertDialog.setNegativeText(dataStore.translate("_No_"));

        final Dialog dialog = alertDialog.getDialog();

        alertDialog.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                DownloadRulesMgr.getInstance().setDownloadState(selectedVideo.id, "removed", selectedVideo.videoRole, new DownloadRulesMgr.OnTaskCompleted() {

                    @Override
                    public void onTaskCompleted(SetDLResponse response) {
                        Log.d(logTag, "Continue: "+response.continuee);
                        Log.d(logTag, "Removed downloads");


                    }
                });
                deodService.removeDownload(AuthMgr.getUser(), selectedVideo);
            }
        });

        alertDialog.setNegativeClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * The message key speaks of two videos, which matches the limit of two running downloads
     * checked in canDownload.
     */
    public void showMaxDownloadsDialog() {

        CustomAlertDialog alertDialog = new CustomAlertDialog(activity);
        alertDialog.setTitle(dataStore.translate("_msg_title_warning_"));
        alertDialog.setMessage(dataStore.translate("_msg_only_two_video_can_be_download_"));
        alertDialog.setPositiveText(dataStore.translate("_Ok_"));

        final Dialog dialog = alertDialog.getDialog();

        alertDialog.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shown by canDownload when downloads are limited to Wi-Fi and no Wi-Fi connection is present.
     * It has only an OK button, which closes it.
     */
    public void showWifiOnlyDialog() {

        CustomAlertDialog alertDialog = new CustomAlertDialog(activity);
        alertDialog.setTitle(dataStore.translate("_msg_title_warning_"));
        alertDialog.setMessage(dataStore.translate("_msg_only_on_wifi_"));
        alertDialog.setPositiveText(dataStore.translate("_Ok_"));

        final Dialog dialog = alertDialog.getDialog();

        alertDialog.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Works like confirmCancelDownload, except that on Yes it only removes the user's download of
     * the video and sends no state report.
     */
    public void confirmRemoveDownload(final AssetVideo selectedVideo) {

        final DeodService deodService = DeodServiceClient.getInstance().getService();

        final CustomAlertDialog alertDialog = new CustomAlertDialog(activity);
        alertDialog.setTitle(dataStore.translate("_msg_title_warning_"));

        alertDialog.setMessage(dataStore.translate("_msg_confirm_to_remove_download_"));
        alertDialog.setPositiveText(dataStore.translate("_Yes_"));
        alertDialog.setNegativeText(dataStore.translate("_No_"));

        final Dialog dialog = alertDialog.getDialog();

        alertDialog.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deodService.removeDownload(AuthMgr.getUser(), selectedVideo);
            }
        });

        alertDialog.setNegativeClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Routes a banner tap. It trims the url and removes one leading slash, sends a logged-out user
     * to login when the banner needs authentication, and then resolves the url on the server,
     * opens it in an external app, or hands it to openUrl.
     */
    @Override
    public void onSliderClick(final BaseSliderView slider) {

        if(ScreenMgr.getInstance().isLocked()) {
            return;
        }

        final Banner target = slider.getBanner();

        if (target.url != null) {
            Log.d(logTag, "Url length: " + target.url.length());

            // Removes trailing whitespace only; for example, "/movies/123 " becomes "/movies/123".
            // The change is written back onto the banner.
            target.url = target.url.replaceAll("\\s+$", "");

            // Drops a single leading slash, so "/movies/123" becomes "movies/123", while "//x"
            // keeps one slash.
            if (target.url.startsWith("/")) {
                target.url = target.url.substring(1, target.url.length());
            }
        }

        Log.d(logTag, "Name: " + target.name);
        Log.d(logTag, "ImgUrl: " + target.imgUrl);
        Log.d(logTag, "Url: " + target.url);
        Log.d(logTag, "UrlNewPage: " + target.urlNewPage);

        // The login screen takes the place of every other action, including server-side
        // resolution, when the banner requires authentication.
        if(target.authenticationRequired && !AuthMgr.isLoggedIn()) {

            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, false);
            return;
        }

        if (target.urlResolve) {

            // CollectionMgr resolves the address from the banner id. A null result shows nothing;
            // any other result opens in the in-app web view with an empty title.
            CollectionMgr.getInstance().resolveBannerUrl(target.id, new CollectionMgr.OnResolveUrlCompleteListener() {
                @Override
                public void onUrlResolved(String url) {
                    if (url != null) {
                        WebViewData webViewData = new WebViewData("", url);
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, webViewData, false);
                    }
                }
            });

            return;

        } else if(!Helper.isEmpty(target.urlNewPage)) {

            // When Helper.isEmpty reports urlNewPage as set, its value chooses between an external
            // app and in-app navigation.
            if(target.urlNewPage) {

                if (!target.url.startsWith("http://") &&
                        !target.url.startsWith("https://")) {

                    target.url = "http://" + target.url;
                }

                // open in an external browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target.url));
                // Hands the url to whichever activity handles ACTION_VIEW. If no app can handle
                // it, startActivity throws ActivityNotFoundException.
                activity.startActivity(i);

            } else {

                // open inside the app

                openUrl(target.url);
            }

        } else {
            // Banners whose urlNewPage is reported empty also go through openUrl.
            openUrl(target.url);
        }

    }

    /**
     * Returns whether a new or resumed download may start. It is false when downloads are limited
     * to Wi-Fi and no Wi-Fi is connected, or when two or more downloads are running; one running
     * gives true and two give false. The Wi-Fi check comes first, so only its dialog shows when
     * both apply.
     */
    public boolean canDownload(boolean showAlertMessages) {

        DeodService deodService = DeodServiceClient.getInstance().getService();
        if (UserDataMgr.getInstance().getDownloadSettings(activity).onlyOnWifi &&
                !Connectivity.isWifiConnected(activity)
                ) {
            if (showAlertMessages) {
                showWifiOnlyDialog();
            }
            return false;
        } else if
                (
                deodService.getRunningDownloadCount() >= 2
                ) {
            if (showAlertMessages) {
                showMaxDownloadsDialog();
            }
            return false;
        }
        return true;
    }

    /**
     * Wraps each playable download video of the role in an AssetVideo, in the order
     * Helper.filterPlayableVideos returns them. The result is never null: it is an empty list when
     * the user is logged out, or when entitlements are required and the asset has none.
     */
    public ArrayList<AssetVideo> getDownloadVideos
            (
                    boolean requireEntitlements,
                    Asset asset,
                    String videoRole
            ) {

        ArrayList<AssetVideo> assetVideos = new ArrayList<>();
        if (!AuthMgr.isLoggedIn())
            return assetVideos;
        if (requireEntitlements && Helper.isEmpty(asset.entitlements))
            return assetVideos;
        ArrayList<Video> videos =
                Helper.filterPlayableVideos(asset.videos, videoRole, "download", null);
        for (Video v : videos) {
            assetVideos.add(new AssetVideo(asset, v));
        }
        return assetVideos;
    }

    /**
     * Returns the video-podcast video that Helper.selectVideo picks for the role. It returns null
     * when none matches, or when entitlements are required and missing. Unlike getDownloadVideos,
     * it does not require a login.
     */
    public AssetVideo getPodcastVideo
            (
                    boolean requireEntitlements,
                    Asset asset,
                    String videoRole) {

        if (requireEntitlements && Helper.isEmpty(asset.entitlements))
            return null;

        Video video = Helper.selectVideo(asset.videos, videoRole, "video-podcast", null);
        AssetVideo assetVideo = null;
        if (video != null) {
            assetVideo = new AssetVideo(asset, video);
        }
        return assetVideo;
    }

    /**
     * Returns the stream video that Helper.selectVideo picks for the role, wrapped with its asset.
     * It returns null when none matches, or when entitlements are required and missing. Login is
     * not checked, so logged-out users can still get streams for roles that need no entitlement.
     */
    public AssetVideo getStreamVideo
            (
                    boolean requireEntitlements,
                    Asset asset,
                    String videoRole
            ) {

        if (requireEntitlements && Helper.isEmpty(asset.entitlements))
            return null;

        Video video = Helper.selectVideo(asset.videos, videoRole, "stream", null);
        AssetVideo assetVideo = null;
        if (video != null) {
            assetVideo = new AssetVideo(asset, video);
        }
        return assetVideo;
    }

    /**
     * Returns the first video in list order whose role equals videoRole exactly and whose
     * identifier is "youtube", or null if there is none or entitlements are required and missing.
     */
    public AssetVideo getYoutubeVideo
            (
                    boolean requireEntitlements,
                    Asset asset,
                    String videoRole
            ) {
        if (requireEntitlements && Helper.isEmpty(asset.entitlements))
            return null;

        AssetVideo assetVideo = null;
        for (Video v : asset.videos) {
            // Writes an empty string into any null encryption field of each Video it visits. These
            // are the asset's own objects, so the change stays on the asset.
            if (v.encryption == null)
                v.encryption = "";
            // Videos without a role or an identifier are skipped before the comparisons, so
            // contentEquals is never called on a null.
            if (Helper.isEmpty(v.role)) continue;
            if (Helper.isEmpty(v.identifier)) continue;
            // match role
            if (!v.role.contentEquals(videoRole)) continue;
            // match type
            if (!v.identifier.contentEquals("youtube")) continue;
            assetVideo = new AssetVideo(asset, v);
            break;
        }
        return assetVideo;
    }

    /**
     * Navigates to an in-app target named by a url or slug. The first path segment that parses as
     * a number opens that asset. Otherwise the whole url is compared with the locationSlug of
     * collections up to three levels below the root, and the matched collection's type picks the
     * screen. An empty url, no match or an unknown type only logs.
     */
    public void openUrl(String url) {

        Log.d(logTag, "Url: " + url);
        if (Helper.isEmpty(url)) {
            return;
        }

        // For example, "movies/123" splits into "movies" and "123": "movies" fails to parse and
        // "123" loads asset 123. NumberFormat parses a leading number and ignores the rest, so a
        // segment like "2020-best" loads 2020.
        String[] parts = url.split("/");
        for (String s : parts) {
            try {
                // Uses the default locale, so digit grouping and the decimal separator follow the
                // device settings.
                NumberFormat format = NumberFormat.getInstance();
                Number number = format.parse(s);
                // intValue drops any fraction; in a locale that uses a dot as the decimal
                // separator, "12.7" loads asset 12.
                int assetId = number.intValue();
                NavAssetMgr.getInstance().loadAsset(assetId);
                // The first numeric segment wins, and the slug search below is skipped.
                return;
            } catch (ParseException e) {
                // not a number, skip it
            }
        }

        Collection urlCollection = null;
        Collection rootCollection = dataStore.getRootCollection();
        // A match among the root's direct children ends the whole search. A deeper match only ends
        // its own inner loop, so a later deeper match, if found, replaces it.
        for (Collection secondaryCollection : rootCollection.childs) {
            if (secondaryCollection.locationSlug.contentEquals(url)) {
                urlCollection = secondaryCollection;
                break;
            }
            for (Collection primaryCollection : secondaryCollection.childs) {
                if (primaryCollection.locationSlug.contentEquals(url)) {
                    urlCollection = primaryCollection;
                    break;
                }
                for (Collection categoryCollection : primaryCollection.childs) {
                    if (categoryCollection.locationSlug.contentEquals(url)) {
                        urlCollection = categoryCollection;
                        break;
                    }
                }
            }
        }

        if (urlCollection != null) {

            Log.d(logTag, "urlCollection name: " + urlCollection.name);
            Log.d(logTag, "urlCollection type: " + urlCollection.type);
            Log.d(logTag, "urlCollection locationSlug: " + urlCollection.locationSlug);

            // Content collections of these four types set the current location from the slug and
            // then open the collection itself.
            if (urlCollection.type.contentEquals("vod")
                    || urlCollection.type.contentEquals("vod-info")
                    || urlCollection.type.contentEquals("tv")
                    || urlCollection.type.contentEquals("web-link")
                    ) {

                dataStore.setLocationBySlug(urlCollection.locationSlug);
                CollectionMgr.getInstance().showCollection(urlCollection);

            } else if (urlCollection.type.contentEquals("gen")) {

                // packages
                if (urlCollection.slug.contentEquals("packages")) {
                    // The packages slug opens the collection of all packages that DataStore finds,
                    // not the matched collection.
                    Collection packageCollection = dataStore.findAllPackagesCollection();
                    CollectionMgr.getInstance().showCollection(packageCollection);
                }
                // about
                else if (urlCollection.slug.contentEquals("about")) {
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.ABOUT, null, false);
                } else {
                    // Any other gen collection is handled like the content types above.
                    dataStore.setLocationBySlug(urlCollection.locationSlug);
                    CollectionMgr.getInstance().showCollection(urlCollection);
                }

            } else if (urlCollection.type.contentEquals("link")) {

                // A link collection's own url is used when it is set. Otherwise one is built by
                // plain concatenation of the base host, the language, "/", the slug and
                // "?ml=true", with no separator added between host and language.
                String serviceUrl = urlCollection.url;
                if (Helper.isEmpty(serviceUrl)) {
                    String baseUrl = DeodApiClient.getBaseHost();
                    String lang = DeodApiClient.getLanguage();
                    serviceUrl = baseUrl + lang + "/" + urlCollection.locationSlug + "?ml=true";
                }

                Log.d(logTag, serviceUrl);
                String pageTitle = urlCollection.name;
                // The web view is titled with the collection's name.
                WebViewData webViewData = new WebViewData(pageTitle, serviceUrl);
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, webViewData, false);
            }

        } else {
            Log.d(logTag, "urlCollection is null");
        }
    }

    /**
     * Fills the existing slider inside parentView with one TextSliderView per banner, in list
     * order. Each slide shows the image chosen for the configured template and scale and reports
     * taps to onSliderClick. The container is first resized to the configured banner height.
     * Returns the slider.
     */
    public SliderLayout createBannerSlider
            (
                    ViewGroup parentView,
                    ArrayList<Banner> banners
            ) {

        // slider container
        RelativeLayout rlSliderContainer =
                (RelativeLayout) parentView.findViewById(R.id.rlSliderContainer);

        // slider layout
        SliderLayout slider = (SliderLayout) rlSliderContainer.findViewById(R.id.slider);

        // set the container height to the banner height
        int height = DisplayMgr.getInstance().getBannerHeight();
        // The height is changed on the existing layout params object, so requestLayout is needed
        // to apply it.
        rlSliderContainer.getLayoutParams().height = height;
        rlSliderContainer.requestLayout();

        String template = DisplayMgr.getInstance().getLayoutConfig().banner.tmpl;
        String scale = DisplayMgr.getInstance().getLayoutConfig().banner.size;
        String imageUrl;

        for (Banner banner : banners) {

            // get target image for specific template type and scale
            imageUrl = "";
            // Every image with the configured template is searched, and the last size with a
            // matching scale wins. With no match, imgUrl stays the empty string.
            for (Image i : banner.images) {
                if (i.template.contentEquals(template)) {
                    for (Size s : i.sizes) {
                        if (s.scale.contentEquals(scale)) {
                            imageUrl = s.url;
                        }
                    }
                }
            }

            // The chosen url is written back onto the Banner, so the caller's banner objects are
            // changed.
            banner.imgUrl = imageUrl;
            BaseSliderView textSliderView = new TextSliderView(activity);
            textSliderView.setBanner(banner);
            textSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
            textSliderView.setOnSliderClickListener(this);
            slider.addSlider(textSliderView);

        }

        // With two or more slides the slider cycles automatically every 4000 ms with the default
        // transformer and a description animation. The indicator stays invisible.
        if (slider.getSliderCount() > 1) {
            slider.startAutoCycle();
            slider.setDuration(4000);
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            slider.setPresetTransformer(SliderLayout.Transformer.Default);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            slider.setCustomAnimation(new DescriptionAnimation());
        } else {
            // With one slide, or none, sliding and auto cycling are turned off and the indicator
            // is hidden.
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            slider.setSlidingEnableFlag(false);
            slider.stopAutoCycle();// no auto cycle
        }

        return slider;
    }

    /**
     * Builds the option buttons for one chosen quality of a role: download now, add to scheduled
     * downloads, and settings. Only the first download video whose quality equals the given one is
     * used. If the user is logged out or no quality matches, nothing is added and parentLayout is
     * left as it was.
     */
    public void addDownloadOptions
            (
                    LinearLayout parentLayout,
                    final Asset asset,
                    final String videoRole,
                    final String quality
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<VideoButton> detailButtons = new ArrayList<>();
        // detail section layout
        LinearLayout detailLayout =
                (LinearLayout) mInflater.inflate(R.layout.tmpl_detail_section, parentLayout, false);

        // download videos for the role
        final ArrayList<AssetVideo> downloadVideos = getDownloadVideos(false, asset, videoRole);

        final DeodService deodService = DeodServiceClient.getInstance().getService();

        AuthMgr authMgr = AuthMgr.getInstance();

        if (authMgr.isLoggedIn()) {
            // find a matching quality
            for (final AssetVideo downloadVideo : downloadVideos) {

                // The match is exact and case-sensitive; an empty quality matches only a video
                // whose quality is also empty.
                if (downloadVideo.quality.contentEquals(quality)) {

                    // download now
                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_DOWNLOAD_NOW,
                                                    dataStore.translate("_Download_Now_"),
                                                    asset,
                                                    downloadVideo,
                                                    new View.OnClickListener() {
                                                        // This handler neither checks nor takes the screen
                                                        // lock. It dismisses the options, then runs three
                                                        // steps in order, each gating the next: canDownload,
                                                        // a "downloading" report to DownloadRulesMgr, and a
                                                        // session request for the video.
                                                        @Override
                                                        public void onClick(View v) {
                                                            DialogDownloadWatchOptions.getInstance().dismiss();
                                                            if (canDownload(true)) {
                                                                DownloadRulesMgr.getInstance().setDownloadState(downloadVideo.id, "downloading", downloadVideo.videoRole, new DownloadRulesMgr.OnTaskCompleted() {
                                                                    @Override
                                                                    public void onTaskCompleted(SetDLResponse response) {
                                                                        Log.d(logTag, "Continue: " + response.continuee);
                                                                        // If the rules service answers with continuee false,
                                                                        // the flow ends in an error dialog whose message is
                                                                        // the translated reason key.
                                                                        if(response.continuee) {
                                                                            AuthMgr.getInstance().getSessionInfo(downloadVideo.id, downloadVideo.videoRole, new AuthMgr.OnTaskCompleted() {
                                                                                @Override
                                                                                public void onSessionInfo(SessionInfo sessionInfo) {
                                                                                    Log.d(logTag, "Continue: " + sessionInfo.continuee);
                                                                                    Log.d(logTag, "SessionId: " + sessionInfo.sessionId);
                                                                                    Log.d(logTag, "ServiceType: " + sessionInfo.serviceType);
                                                                                    Log.d(logTag, "SeekTime: " + sessionInfo.seekTime);
                                                                                    Log.d(logTag, "TimeShiftOffset: " + sessionInfo.timeShiftOffset);
                                                                                    Log.d(logTag, "EncodedAuthXml present: " + (sessionInfo.encodedAuthXml != null));
                                                                                    // A session whose continuee is true starts the
                                                                                    // download. Any other answer shows an error dialog
                                                                                    // built from the session's reason key.
                                                                                    if (sessionInfo.continuee) {
                                                                                        DownloadableVideoData downloadableVideoData = new DownloadableVideoData();
                                                                                        downloadableVideoData.user = AuthMgr.getUser();
                                                                                        downloadableVideoData.asset = new Asset();
                                                                                        // The download stores the object returned by
                                                                                        // SerializationUtils.deepCopy. The stripping below
                                                                                        // works on that object, not on the variable asset.
                                                                                        downloadableVideoData.asset = (Asset)SerializationUtils.deepCopy(asset); // deep copy
                                                                                        // strip the data
                                                                                        downloadableVideoData.asset.payPlans.clear();
                                                                                        if(downloadableVideoData.asset.packages != null) {
                                                                                            downloadableVideoData.asset.packages.clear();
                                                                                        }
                                                                                        // The download keeps its own AssetVideo, built from
                                                                                        // the matched video, along with the session returned
                                                                                        // above.
                                                                                        downloadableVideoData.assetVideo = new AssetVideo(downloadVideo);
                                                                                        downloadableVideoData.sessionInfo = new SessionInfo();
                                                                                        downloadableVideoData.sessionInfo = sessionInfo;
                                                                                        // The same service instance captured when the
                                                                                        // buttons were built starts the transfer.
                                                                                        deodService.startDownload(downloadableVideoData, false);
                                                                                    } else {
                                                                                        String headingContent = "_Error_";
                                                                                        final DataStore dataStore = DataStore.getInstance();

                                                                                        final CustomAlertDialog alertDialog
                                                                                                = new CustomAlertDialog(activity);
                                                                                        String title = dataStore.translate(headingContent);
                                                                                        alertDialog.setTitle(title);

                                                                                        String message =
                                                                                                dataStore.translate(sessionInfo.reason.key);
                                                                                        String closeText = dataStore.translate("_Ok_");

                                                                                        alertDialog.setMessage(message);
                                                                                        alertDialog.setPositiveText(closeText);
                                                                                        final Dialog dialog = alertDialog.getDialog();

                                                                                        alertDialog.setPositiveClick(new View.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(View v) {
                                                                                                Log.d(logTag, "positive click");
                                                                                                // OK unlocks ScreenMgr and then cancels the dialog.
                                                                                                ScreenMgr.getInstance().unlock();
                                                                                                dialog.cancel();
                                                                                            }
                                                                                        });

                                                                                        dialog.show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            // This error dialog is built the same way as the
                                                                            // session error above, but its text comes from the
                                                                            // rules response's reason key.
                                                                            String headingContent = "_Error_";
                                                                            final DataStore dataStore = DataStore.getInstance();

                                                                            final CustomAlertDialog alertDialog
                                                                                    = new CustomAlertDialog(activity);
                                                                            String title = dataStore.translate(headingContent);
                                                                            alertDialog.setTitle(title);

                                                                            String message =
                                                                                    dataStore.translate(response.reason.key);
                                                                            String closeText = dataStore.translate("_Ok_");

                                                                            alertDialog.setMessage(message);
                                                                            alertDialog.setPositiveText(closeText);
                                                                            final Dialog dialog = alertDialog.getDialog();

                                                                            alertDialog.setPositiveClick(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    Log.d(logTag, "positive click");
                                                                                    ScreenMgr.getInstance().unlock();
                                                                                    dialog.cancel();
                                                                                }
                                                                            });

                                                                            dialog.show();
                                                                        }

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                            )
                            );

                    // add to scheduled downloads
                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_DOWNLOAD_ADD_TO_SCHEDULE,
                                                    dataStore.translate("_Add_to_Scheduled_Downloads_"),
                                                    asset,
                                                    downloadVideo,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            if(ScreenMgr.getInstance().isLocked()) {
                                                                return;
                                                            }

                                                            ScreenMgr.getInstance().lock();
                                                            DialogDownloadWatchOptions.getInstance().dismiss();
                                                            UserDataMgr userDataMgr = UserDataMgr.getInstance();
                                                            // Schedules this exact quality of the asset for the
                                                            // current user, passing the current auth token
                                                            // along.
                                                            userDataMgr.addScheduledDownload(activity, AuthMgr.getUser(), AuthMgr.getToken(), asset, downloadVideo);
                                                        }
                                                    }
                                            )
                            );

                    // settings
                    detailButtons.add
                            (
                                    new VideoButton
                                            (
                                                    Common.ButtonType.BTN_DOWNLOAD_SETTINGS,
                                                    dataStore.translate("_General_Download_Settings_"),
                                                    asset,
                                                    downloadVideo,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            if(ScreenMgr.getInstance().isLocked()) {
                                                                return;
                                                            }

                                                            ScreenMgr.getInstance().lock();
                                                            DialogDownloadWatchOptions.getInstance().dismiss();
                                                            // Opens the account's download settings screen with
                                                            // no data.
                                                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DOWNLOAD_SETTINGS, null, false);
                                                        }
                                                    }
                                            )
                            );
                    // Stops after the first matching quality, so at most three buttons are built.
                    break;
                }
            }
        }

        if (detailButtons.size() > 0) {

            for (VideoButton button : detailButtons) {
                View view;
                MaterialItem item;
                int paddingPx;

                // Download now gets the accent style, while scheduling and settings share the
                // secondary style. All three use the undecorated template with a 2 dp bottom gap.
                switch (button.getType()) {

                    case BTN_DOWNLOAD_NOW:

                        view = mInflater.inflate(R.layout.tmpl_button_no_deco, null);
                        item = new MaterialItem(view, MaterialViewType.BUTTON_ACCENT_NO_DECO,
                                button.getType(), button.getTitle(), false, button.getOnClickListener());
                        paddingPx = (int) DisplayMgr.dpToPx(2, activity);
                        item.view.setPadding(0, 0, 0, paddingPx);

                        Helper.configureMaterialItem(activity, item);

                        // add the new button to the view
                        parentLayout.addView(view);

                        break;

                    case BTN_DOWNLOAD_ADD_TO_SCHEDULE:
                    case BTN_DOWNLOAD_SETTINGS:

                        view = mInflater.inflate(R.layout.tmpl_button_no_deco, null);
                        item = new MaterialItem(view, MaterialViewType.BUTTON_SECONDARY_NO_DECO,
                                button.getType(), button.getTitle(), false, button.getOnClickListener());
                        paddingPx = (int) DisplayMgr.dpToPx(2, activity);
                        item.view.setPadding(0, 0, 0, paddingPx);

                        Helper.configureMaterialItem(activity, item);

                        // add the new button to the view
                        parentLayout.addView(view);

                        break;
                }
            }

            parentLayout.addView(detailLayout);

            int longButtonCount = detailButtons.size();
            if (longButtonCount > 0) {
                int videoButtonLayoutVisibility = View.VISIBLE;
                parentLayout.setVisibility(videoButtonLayoutVisibility);
            }
        }
    }

    /**
     * Adds one button per download quality of the role. Each button opens the options dialog for
     * its own quality with mode 2; the first is accent styled and the rest secondary. detailLayout
     * is appended and the layout made visible even when there are no qualities.
     */
    public void addQualityButtons
            (
                    LinearLayout parentLayout,
                    final Asset asset,
                    final String videoRole
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<MaterialItem> detailButtons = new ArrayList<>();

        Log.d(logTag, "asset.name: " + asset.name);
        Log.d(logTag, "videoRole: " + videoRole);

        // detail section layout
        LinearLayout detailLayout =
                (LinearLayout) mInflater.inflate(R.layout.tmpl_detail_section, parentLayout, false);

        // create a download button for each quality
        ArrayList<AssetVideo> downloadVideos =
                getDownloadVideos(false, asset, videoRole);

        int counter = 0;
        MaterialItem item;
        for (final AssetVideo downloadVideo : downloadVideos) {

            View view = mInflater.inflate(R.layout.tmpl_button_no_deco, null);
            // counter++ compares before it increments, so only the first pass takes the accent
            // branch. Labels are translation keys built from the quality; for example, "HD" looks
            // up "_HD_".
            if (counter++ == 0) {
                item = new MaterialItem(view, MaterialViewType.BUTTON_ACCENT_NO_DECO,
                        Common.ButtonType.BUTTON_TYPE_DOWNLOAD,
                        dataStore.translate("_" + downloadVideo.quality + "_"),
                        false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(ScreenMgr.getInstance().isLocked()) {
                            return;
                        }

                        ScreenMgr.getInstance().lock();
                        DialogDownloadWatchOptions.getInstance()
                                .show(activity, asset, downloadVideo.videoRole, downloadVideo.quality, 2);
                    }
                });
            } else {
                view = mInflater.inflate(R.layout.tmpl_button_no_deco, null);
                item = new MaterialItem(view, MaterialViewType.BUTTON_SECONDARY_NO_DECO,
                        Common.ButtonType.BUTTON_TYPE_DOWNLOAD,
                        dataStore.translate("_" + downloadVideo.quality + "_"),
                        false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(ScreenMgr.getInstance().isLocked()) {
                            return;
                        }

                        ScreenMgr.getInstance().lock();
                        DialogDownloadWatchOptions.getInstance()
                                .show(activity, asset, downloadVideo.videoRole, downloadVideo.quality, 2);
                    }
                });
            }

            // The same 2 dp bottom gap as the other button builders.
            int paddingBottomPx = (int) DisplayMgr.dpToPx(2, activity);
            item.view.setPadding(0, 0, 0, paddingBottomPx);
            detailButtons.add(item);

            Helper.configureMaterialItem(activity, item);
            parentLayout.addView(view);
        }

        // Appended even when no buttons were added.
        parentLayout.addView(detailLayout);

        int videoButtonLayoutVisibility = View.VISIBLE;
        parentLayout.setVisibility(videoButtonLayoutVisibility);
    }

    /**
     * Builds a vertical, divided list of the collection's items on a new GenericAdapter and adds
     * it to parentLayout. Item taps go to the caller's listener. Returns the RecyclerView.
     */
    public RecyclerView createGenericList
            (
                    LinearLayout parentLayout,
                    Collection collection,
                    GenericAdapter.OnItemClickListener onItemClickListener
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_rv_generic, null);
        parentLayout.addView(view);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvGeneric);

        recyclerView.setLayoutManager
                (new LinearLayoutManager
                        (activity, LinearLayoutManager.VERTICAL, false));

        Helper.addDividerDecoration(activity, recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);

        GenericAdapter adapter = new GenericAdapter
                (activity, collection, onItemClickListener);
        recyclerView.setAdapter(adapter);

        return recyclerView;
    }

    /**
     * Builds a titled horizontal poster grid for a collection. Tapping the title opens the whole
     * collection. The grid has up to three rows, filled from the collection's preloaded assets.
     */
    public void addPosterGrid(LinearLayout parentLayout, final Collection collection) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_poster_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        RelativeLayout rlGridTitle =
                (RelativeLayout) view.findViewById(R.id.tmplRlGridTitle);

        // The title item is always clickable, and it sets the location from the collection's slug
        // before showing the collection.
        MaterialItem materialItem = new MaterialItem(rlGridTitle,
                MaterialViewType.GRID_TITLE, collection.getName(), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d(logTag, "posterGridTitle onClick");

                        if(ScreenMgr.getInstance().isLocked()) {
                            return;
                        }

                        ScreenMgr.getInstance().lock();
                        dataStore.setLocationBySlug(collection.locationSlug);
                        CollectionMgr.getInstance().showCollection(collection);
                    }
                }
        );

        Helper.configureMaterialItem(activity, materialItem);

        rlGridTitle.setVisibility(View.VISIBLE);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvPosterGrid);

        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);

        // Uses the web-link decoration with the poster grid's spacing and the standard padding.
        recyclerView.addItemDecoration
                (new HorizontalWebLinkGridDecoration
                        (LinearLayoutManager.HORIZONTAL, (int) DisplayMgr.getInstance().getLayoutConfig().horizontalPosterGrid.spacing,
                                (int) activity.getResources().getDimension(R.dimen.stdPadding4X)));

        // set the number of items to display on the same row
        int itemCount = collection.assetCount;
        // The row count is the asset count capped at three; for example, 7 assets give 3 rows and
        // 2 assets give 2.
        if (itemCount >= 3) {
            itemCount = 3;
        }

        // With no assets the method returns before any layout manager or adapter is set. The
        // inflated view and its title stay in parentLayout.
        if (itemCount == 0) {
            return;
        }

        // A horizontal GridLayoutManager uses its span count as the number of rows, and items flow
        // column by column.
        RecyclerView.LayoutManager layoutMgr = new GridLayoutManager
                (activity, itemCount, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutMgr);

        // The adapter receives the collection's total asset count together with the assets loaded
        // so far.
        HorizontalPosterInfoGridAdapter adapter = new HorizontalPosterInfoGridAdapter
                (activity, collection.assetCount, collection.assets,
                        new HorizontalPosterInfoGridAdapter.OnItemClickListener() {
                            @Override
                            public boolean onItemClick(Asset selectedItem) {

                                Log.d(logTag, "onListItemClick: " + selectedItem.imgUrl);

                                if(ScreenMgr.getInstance().isLocked()) {
                                    return false;
                                }

                                ScreenMgr.getInstance().lock();
                                dataStore.setLocationBySlug(collection.locationSlug);
                                // An item whose id is 100000 and whose name equals the translated
                                // _More_ text opens the whole collection instead of an asset.
                                if(selectedItem.id == 100000
                                        && selectedItem.name.contentEquals(DataStore.getInstance().translate("_More_"))) {

                                    CollectionMgr.getInstance().showCollection(collection);
                                } else if(selectedItem.type.contentEquals("channel")) {
                                    // Channels go to watch instead of a detail sheet.
                                    NavAssetMgr.getInstance().fetchWatchAsset(selectedItem.id);
                                } else {
                                    // Other assets open a detail bottom sheet over the current
                                    // screen, and the lock is released right after, so later taps
                                    // work while the sheet is open.
                                    AssetDetailBottomSheetDialog bottomSheetDialog =
                                            AssetDetailBottomSheetDialog.newInstance(selectedItem);
                                    bottomSheetDialog.show(activity.getSupportFragmentManager(),
                                            "assetDetailBottomSheet");
                                    ScreenMgr.getInstance().unlock();
                                }

                                // Every path returns false to the adapter.
                                return false;
                            }
                        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a single-row horizontal grid of the given assets using the poster cell layout. A tap
     * loads the asset by id. There is no title.
     */
    public void addHorizontalPosterGrid
            (
                    LinearLayout parentLayout,
                    ArrayList<Asset> assets,
                    int defaultImageResourceId
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_poster_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvPosterGrid);

        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.addItemDecoration
                (new HorizontalPosterGridDecoration
                        (LinearLayoutManager.HORIZONTAL,
                                (int) DisplayMgr.getInstance().getLayoutConfig().horizontalPosterGrid.spacing, defaultImageResourceId));

        // One span in a horizontal grid means a single row.
        RecyclerView.LayoutManager layoutMgr = new GridLayoutManager
                (activity, 1, LinearLayoutManager.HORIZONTAL, false);


        recyclerView.setLayoutManager(layoutMgr);

        // The adapter's count is the size of the list given, so it shows exactly those assets.
        HorizontalPosterGridAdapter adapter = new HorizontalPosterGridAdapter
                (activity, assets.size(), assets, "poster", new HorizontalPosterGridAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Asset selectedItem) {

                Log.d(logTag, "onListItemClick: " + selectedItem.imgUrl);

                if(ScreenMgr.getInstance().isLocked()) {
                    return false;
                }

                ScreenMgr.getInstance().lock();
                // open the asset
                int assetId = selectedItem.id;
                // The lock taken above is left for the asset navigation to handle.
                NavAssetMgr.getInstance().loadAsset(assetId); // load
                return false;
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a single-row titled poster row for a collection, using the collection's own cell
     * layout. The title is clickable only when the collection id is positive.
     */
    public void addPosterGridWithTitle
            (
                    LinearLayout parentLayout,
                    final Collection collection
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_poster_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        RelativeLayout rlGridTitle =
                (RelativeLayout) view.findViewById(R.id.tmplRlGridTitle);

        // For an id of zero or below, the title is built as not clickable and without a listener.
        MaterialItem materialItem = new MaterialItem(rlGridTitle,
                MaterialViewType.GRID_TITLE, collection.getName(), (collection.id > 0),
                (collection.id > 0) ?
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Log.d(logTag, "posterGridTitle onClick");
                                if (ScreenMgr.getInstance().isLocked()) {
                                    return;
                                }

                                ScreenMgr.getInstance().lock();
                                dataStore.setLocationBySlug(collection.locationSlug);
                                CollectionMgr.getInstance().showCollection(collection);
                            }
                        } : null
        );

        Helper.configureMaterialItem(activity, materialItem);

        rlGridTitle.setVisibility(View.VISIBLE);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvPosterGrid);

        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.addItemDecoration
                (new HorizontalPosterGridDecoration
                        (LinearLayoutManager.HORIZONTAL, (int) DisplayMgr.getInstance().getLayoutConfig().horizontalPosterGrid.spacing,
                                (int) activity.getResources().getDimension(R.dimen.stdPadding4X)));

        // One span in a horizontal grid gives a single row.
        RecyclerView.LayoutManager layoutMgr = new GridLayoutManager
                (activity, 1, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutMgr);

        HorizontalPosterGridAdapter adapter = new HorizontalPosterGridAdapter
                (activity, collection.assetCount, collection.assets, collection.getCellLayout(),
                        new HorizontalPosterGridAdapter.OnItemClickListener() {
                            @Override
                            public boolean onItemClick(Asset selectedItem) {

                                Log.d(logTag, "onListItemClick: " + selectedItem.imgUrl);

                                if (ScreenMgr.getInstance().isLocked()) {
                                    return false;
                                }

                                ScreenMgr.getInstance().lock();
                                // The location is set from the slug before any branch, including
                                // the bottom-sheet branch.
                                dataStore.setLocationBySlug(collection.locationSlug);
                                if(selectedItem.id == 100000
                                        && selectedItem.name.contentEquals(DataStore.getInstance().translate("_More_"))) {

                                    CollectionMgr.getInstance().showCollection(collection);
                                } else if(selectedItem.type.contentEquals("channel")) {
                                    NavAssetMgr.getInstance().fetchWatchAsset(selectedItem.id);
                                } else {
                                    AssetDetailBottomSheetDialog bottomSheetDialog =
                                            AssetDetailBottomSheetDialog.newInstance(selectedItem);
                                    bottomSheetDialog.show(activity.getSupportFragmentManager(),
                                            "assetDetailBottomSheet");
                                    ScreenMgr.getInstance().unlock();
                                }

                                return false;
                            }
                        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a titled horizontal grid of web links, up to three rows, from the collection's
     * preloaded links. A tap on a link opens it in the in-app web view.
     */
    public void addWebLinkGridWithTitle
            (
                    LinearLayout parentLayout,
                    final Collection collection
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_weblink_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        RelativeLayout rlGridTitle =
                (RelativeLayout) view.findViewById(R.id.tmplRlGridTitle);

        MaterialItem materialItem = new MaterialItem(rlGridTitle,
                MaterialViewType.GRID_TITLE, collection.getName(), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d(logTag, "webLinkGridTitle onClick");
                        if (ScreenMgr.getInstance().isLocked()) {
                            return;
                        }

                        ScreenMgr.getInstance().lock();
                        dataStore.setLocationBySlug(collection.locationSlug);
                        CollectionMgr.getInstance().showCollection(collection);
                    }
                }
        );

        Helper.configureMaterialItem(activity, materialItem);

        rlGridTitle.setVisibility(View.VISIBLE);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvWebLinkGrid);

        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.addItemDecoration
                (new HorizontalWebLinkGridDecoration
                        (LinearLayoutManager.HORIZONTAL, (int) DisplayMgr.getInstance().getLayoutConfig().horizontalWebLinkGrid.spacing,
                                (int) activity.getResources().getDimension(R.dimen.stdPadding4X)));

        // set the number of items to display on the same row
        int itemCount = collection.webLinkCount;
        // The row count is the web-link count capped at three; with no links the method returns
        // after adding the title.
        if (itemCount >= 3) {
            itemCount = 3;
        }

        if (itemCount == 0) {
            return;
        }

        RecyclerView.LayoutManager layoutMgr = new GridLayoutManager
                (activity, itemCount, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutMgr);

        HorizontalWebLinkGridAdapter adapter = new HorizontalWebLinkGridAdapter
                (activity, collection.webLinkCount, collection.webLinks,
                        new HorizontalWebLinkGridAdapter.OnItemClickListener() {
                            @Override
                            public boolean onItemClick(Asset selectedItem) {

                                Log.d(logTag, "onListItemClick: " + selectedItem.imgUrl);
                                if (ScreenMgr.getInstance().isLocked()) {
                                    return false;
                                }

                                ScreenMgr.getInstance().lock();

                                // The same More item test as the poster grids: id 100000 with the
                                // translated _More_ name.
                                if(selectedItem.id == 100000
                                        && selectedItem.name.contentEquals(DataStore.getInstance().translate("_More_"))) {

                                    CollectionMgr.getInstance().showCollection(collection);
                                } else if (!Helper.isEmpty(selectedItem.url)) {
                                    // Opens the link in the web view with an empty title. A link
                                    // with an empty url does nothing after taking the lock.
                                    WebViewData webViewData = new WebViewData("", selectedItem.url);
                                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, webViewData, false);
                                }

                                return false;
                            }
                        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a vertical list of pay plans with background-colored dividers. For a logged-in user,
     * a tap starts a transaction and opens its payment page in the in-app web view; a logged-out
     * user is sent to login. Returns the RecyclerView.
     */
    public RecyclerView createPayPlanList
            (
                    LinearLayout parentLayout,
                    final ArrayList<PayPlan> payPlans
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        // container layout
        View view = mInflater.inflate(R.layout.tmpl_rv_pay_plan, null);

        // add to parent
        parentLayout.addView(view);

        // background color
        Drawable layoutBackground = new ColorDrawable(UIConfigMgr.getInstance().getColors().backgroundColor);
        // The helper sets the background color without discarding the view's padding.
        Helper.setBackgroundKeepPadding(view, layoutBackground);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvPayPlan);

        recyclerView.setLayoutManager
                (new LinearLayoutManager
                        (activity, LinearLayoutManager.VERTICAL, false));

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);

        // item decoration divider
        GradientDrawable dividerDrawable = (GradientDrawable)
                ResourcesCompat.getDrawable
                        (
                                activity.getResources(),
                                R.drawable.divider_button,
                                null
                        );
        // The divider drawable is tinted with the same background color as the list container.
        dividerDrawable.setColor(UIConfigMgr.getInstance().getColors().backgroundColor);
        DividerItemDecoration itemDecoration = new
                DividerItemDecoration
                (
                        recyclerView.getContext(),
                        DividerItemDecoration.VERTICAL
                );
        itemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(itemDecoration);


        PayPlanAdapter adapter = new PayPlanAdapter
                (activity, payPlans, new PayPlanAdapter.OnPayPlanClickListener() {
            @Override
            public boolean onPayPlanClick(PayPlan selectedItem) {

                int assetId = selectedItem.getAssetId();
                final int id = selectedItem.getId();
                final String name = selectedItem.getName();

                Log.d(logTag, "onPayPlanClick: " + dataStore.getLocation() + ":" + assetId + ":" + id + " / " + name);
                if (!AuthMgr.isLoggedIn()) {

                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, false);
                } else {

                    // The chosen plan's id is handed to DataStore before the transaction starts.
                    dataStore.setOrderAmount(id);

                    AuthMgr authMgr = AuthMgr.getInstance();
                    // The transaction is started for the plan's asset id, the plan id and the
                    // current location.
                    authMgr.startTransaction(assetId, id,
                            dataStore.getLocation(),
                            new AuthMgr.OnStartTransactionCompleted() {
                                @Override
                                public void onTransactionCompleted(boolean isUserAuthenticated, String url) {

                                    // An empty url ends the flow silently. Otherwise an analytics
                                    // event is logged with the plan name and id, ScreenMgr is told
                                    // a transaction began, and the page opens under the plan name.
                                    if (!url.contentEquals("")) {

                                        Helper.logAnalyticsEvent(activity, "Subscription", "subscribe",
                                                name, id);

                                        ScreenMgr.getInstance().onTransactionStarted();

                                        WebViewData webViewData = new WebViewData(name, url);
                                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, webViewData, false);
                                    }
                                }
                            }
                    );
                }

                // No lock is checked or taken in this handler.
                return false;
            }
        });

        recyclerView.setAdapter(adapter);

        return recyclerView;
    }

    /**
     * Shows race results as a one-column vertical grid inside the poster grid template, with
     * poster-grid spacing. It has no paging and no click handling here.
     */
    public void addRaceResults
            (
                    LinearLayout parentLayout,
                    ArrayList<RaceResult> results,
                    int defaultImageResourceId
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_poster_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvPosterGrid);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.addItemDecoration
                (new VerticalPosterGridDecoration
                        (LinearLayoutManager.VERTICAL, (int) DisplayMgr.getInstance().getLayoutConfig().verticalPosterGrid.spacing));

        // set the number of items to display on the same row
        int itemCount = 1;
        RecyclerView.LayoutManager layoutMgr = new GridLayoutManager
                (activity, itemCount, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutMgr);

        RaceResultAdapter adapter = new RaceResultAdapter(activity, results);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a vertical poster grid whose later pages load as the enclosing scroll view reaches
     * its bottom, appending assets through the caller's adapter. It keeps the same preconditions
     * as createWebLinkGrid: the parent must be a CustomNestedScrollView and the loading template
     * must provide the panel and spinner. Returns the RecyclerView.
     */
    public RecyclerView createPosterInfoGrid
            (
                    final Collection collection,
                    LinearLayout parentLayout,
                    final VerticalPosterInfoGridAdapter adapter
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_poster_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        // get the loading more layout
        View loadingMore = mInflater.inflate(R.layout.tmpl_loading_more, null);
        parentLayout.addView(loadingMore);

        //padding
        RelativeLayout rlPosterGrid =
                (RelativeLayout) view.findViewById(R.id.rlPosterGrid);
        int screenPadding = (int) activity.getResources().getDimension(R.dimen.stdPadding4X);
        rlPosterGrid.setPadding(screenPadding, screenPadding, screenPadding, screenPadding);

        final RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvPosterGrid);

        // The column count is read from the verticalWebLinkGrid section of the layout config,
        // while the spacing comes from verticalPosterGrid.
        int spanCount = (int) DisplayMgr.getInstance().getLayoutConfig().verticalWebLinkGrid.itemCount;
        recyclerView.setLayoutManager
                (new GridLayoutManager
                        (activity, spanCount, GridLayoutManager.VERTICAL, false));

        recyclerView.addItemDecoration
                (new VerticalWebLinkGridDecoration(GridLayoutManager.VERTICAL,
                        (int) DisplayMgr.getInstance().getLayoutConfig().verticalPosterGrid.spacing));

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);

        // The panel is stored in the shared field; later paging grids built by this factory
        // replace it.
        loadingPanel = (RelativeLayout) parentLayout.findViewById(R.id.loadingPanel);
        ProgressBar pbLoadingMore = (ProgressBar) loadingPanel.findViewById(R.id.pbLoadingMore);
        pbLoadingMore.getIndeterminateDrawable().setColorFilter
                (UIConfigMgr.getInstance().getColors().progressColor, PorterDuff.Mode.MULTIPLY);

        final CustomNestedScrollView nestedSV = (CustomNestedScrollView)
                parentLayout.getParent();
        nestedSV.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {
            @Override
            public void onScrolled(CustomNestedScrollView scrollView, int x,
                                   int y, int oldX, int oldY) {
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                // A visible panel means a page is in flight; onCompleted or onError hides it.
                if (loadingPanel.getVisibility() == View.VISIBLE) {
                    return;
                }
                // Paging triggers only at an exact diff of zero, as in the web-link grid.
                if (diff == 0) {
                    Log.d(logTag, "item count: " + recyclerView.getAdapter().getItemCount());
                    Log.d(logTag, "total asset count: " + collection.assetCount);

                    // Stops once the adapter count reaches the collection's assetCount; for
                    // example, 36 out of 36 loads nothing more.
                    if (recyclerView.getAdapter().getItemCount() >= collection.assetCount) {
                        // all items loaded
                        return;
                    }

                    loadingPanel.setVisibility(View.VISIBLE);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int itemCount = recyclerView.getAdapter().getItemCount();
                            // The request keeps the collection's active genre as a filter and
                            // leaves the other four filters null. The current item count is sent
                            // next to the asset page size.
                            Observable<? extends ApiResponse> call =
                                    DeodApiClient.fetchCollectionAssets(
                                            collection,
                                            DisplayMgr.getInstance().getAssetPageSize(),
                                            itemCount,
                                            collection.activeGenre,
                                            null, null, null, null
                                    );

                            call
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable t) {
                                            Log.d(logTag, "doOnError: " + t.getMessage());
                                        }
                                    })
                                    .subscribe(new Observer<ApiResponse>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            loadingPanel.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            Log.d(logTag, "adapter item count: " +
                                                    recyclerView.getAdapter().getItemCount());
                                            loadingPanel.setVisibility(View.GONE);
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onNext(ApiResponse apiResponse) {

                                            // Assets are appended in the order the server sent
                                            // them. The refresh happens once, in onCompleted.
                                            ArrayList<Asset> assets = (ArrayList<Asset>) apiResponse.result;
                                            for (Asset asset : assets) {
                                                adapter.addAsset(asset);
                                            }
                                        }
                                    });

                        }
                    }, 1500);

                }
            }
        });

        return recyclerView;
    }

    /**
     * Builds a vertical poster grid with paging that works the same way as createPosterInfoGrid.
     * Here both the column count and the spacing come from verticalPosterGrid, and the poster
     * decoration is used.
     */
    public RecyclerView createVerticalPosterGrid
            (
                    final Collection collection,
                    LinearLayout parentLayout,
                    final VerticalPosterGridAdapter adapter
            ) {

        LayoutInflater mInflater = (LayoutInflater)
                activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.tmpl_poster_grid, null);

        // add the grid layout
        parentLayout.addView(view);

        // get the loading more layout
        View loadingMore = mInflater.inflate(R.layout.tmpl_loading_more, null);
        parentLayout.addView(loadingMore);

        //padding
        RelativeLayout rlPosterGrid =
                (RelativeLayout) view.findViewById(R.id.rlPosterGrid);
        int screenPadding = (int) activity.getResources().getDimension(R.dimen.stdPadding4X);
        rlPosterGrid.setPadding(screenPadding, screenPadding, screenPadding, screenPadding);

        final RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.rvPosterGrid);

        // The column count is cast to int, which drops any fraction, as in the other paging grids.
        int spanCount = (int) DisplayMgr.getInstance().getLayoutConfig().verticalPosterGrid.itemCount;
        recyclerView.setLayoutManager
                (new GridLayoutManager
                        (activity, spanCount, GridLayoutManager.VERTICAL, false));

        recyclerView.addItemDecoration
                (new VerticalPosterGridDecoration(GridLayoutManager.VERTICAL,
                        (int) DisplayMgr.getInstance().getLayoutConfig().verticalPosterGrid.spacing));

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);

        // The shared panel is overwritten here as well, so this grid's listener and any earlier
        // grid's listener now both check this panel.
        loadingPanel = (RelativeLayout) parentLayout.findViewById(R.id.loadingPanel);
        ProgressBar pbLoadingMore = (ProgressBar) loadingPanel.findViewById(R.id.pbLoadingMore);
        pbLoadingMore.getIndeterminateDrawable().setColorFilter
                (UIConfigMgr.getInstance().getColors().progressColor, PorterDuff.Mode.MULTIPLY);

        final CustomNestedScrollView nestedSV = (CustomNestedScrollView)
                parentLayout.getParent();
        nestedSV.setScrollViewListener(new CustomNestedScrollView.EndlessScrollListener() {
            @Override
            public void onScrolled(CustomNestedScrollView scrollView, int x,
                                   int y, int oldX, int oldY) {
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                // A visible panel means a page is in flight, so scroll events are ignored until
                // onCompleted or onError hides it.
                if (loadingPanel.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (diff == 0) {
                    Log.d(logTag, "item count: " + recyclerView.getAdapter().getItemCount());
                    Log.d(logTag, "total asset count: " + collection.assetCount);

                    // Paging stops when the adapter holds as many items as the collection reports.
                    if (recyclerView.getAdapter().getItemCount() >= collection.assetCount) {
                        // all items loaded
                        return;
                    }

                    // The panel is shown before the 1500 ms delay, which also covers the wait.
                    loadingPanel.setVisibility(View.VISIBLE);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The count already shown is sent with the page size, so the request
                            // follows on from the loaded items.
                            int itemCount = recyclerView.getAdapter().getItemCount();
                            Observable<? extends ApiResponse> call =
                                    DeodApiClient.fetchCollectionAssets(
                                            collection,
                                            DisplayMgr.getInstance().getAssetPageSize(),
                                            itemCount,
                                            collection.activeGenre,
                                            null, null, null, null
                                    );

                            call
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable t) {
                                            Log.d(logTag, "doOnError: " + t.getMessage());
                                        }
                                    })
                                    .subscribe(new Observer<ApiResponse>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            // Hiding the panel after an error lets the next scroll
                                            // to the bottom retry.
                                            loadingPanel.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            Log.d(logTag, "adapter item count: " +
                                                    recyclerView.getAdapter().getItemCount());
                                            loadingPanel.setVisibility(View.GONE);
                                            // One refresh after the whole page has arrived; hiding
                                            // the panel re-arms paging.
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onNext(ApiResponse apiResponse) {

                                            ArrayList<Asset> assets = (ArrayList<Asset>) apiResponse.result;
                                            for (Asset asset : assets) {
                                                adapter.addAsset(asset);
                                            }
                                        }
                                    });

                        }
                    }, 1500);

                }
            }
        });

        return recyclerView;
    }

}
