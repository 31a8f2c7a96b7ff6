/*
 * Builds the detail screen for one movie asset taken from DataStore: poster, title, year and
 * length, credits grouped by role, genres, storyline, rating, advisories and related titles, plus
 * login, subscribe, pay-plan, video, share, playlist and favorite actions. onViewCreated inflates
 * and fills every section, then calls constructLayout to size the columns for the current
 * orientation. While a user is logged in, a self-rescheduling Runnable calls updateDownloadStatus
 * every 500 ms to label each video button with its download state. When the finished-download
 * count no longer matches whether a remove button exists, it rebuilds the buttons. The detached
 * flag and the handler, shared with the lifecycle callbacks, end that polling.
 */
package tv.galderel.vod.fragments.asset;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
import tv.galderel.vod.components.rvVideoButton.VideoButton;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.Common;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Advisory;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.Person;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.download.ScheduledDownload;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class MovieAssetFr extends BaseFragment {
    private static final String logTag = MovieAssetFr.class.getSimpleName();

    private DataStore dataStore;
    private ComponentFactory componentFactory;

    private LinearLayout container;
    private LinearLayout centerLeft;
    private LinearLayout centerMiddle;
    private LinearLayout centerRight;
    /**
     * The action column. In portrait it is the llBottom row; in landscape it is the right column.
     * onViewCreated sets it from the orientation.
     */
    private LinearLayout bottomSection;
    /**
     * Kept so that rebuildVideoButtons can clear and refill the same section that onViewCreated
     * created.
     */
    private LinearLayout videoButtonsLayout;

    private ImageView poster;

    private Asset asset;

    /**
     * These fields and materialItem are overwritten on every button of every status pass, so after
     * a pass they hold the views of the last button processed.
     */
    private TextViewBody secondText;
    private TextViewBody thirdText;
    private ImageView rightArrow;

    private ArrayList<VideoButton> videoButtons;
    private MaterialItem materialItem = null;


    /**
     * Set by onDetach and cleared by onViewCreated. A queued statusUpdater pass that finds it set
     * returns without rescheduling, which ends the polling chain.
     */
    private boolean detached = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. onDetach sets it to null and
     * onViewCreated creates it again, because the retained instance can outlive a detach.
     */
    private Handler handler = new Handler();
    /**
     * Refreshes download status every 500 ms. Each pass schedules the next, so polling runs until
     * the view is destroyed or a pass sees detached set.
     */
    private Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            // Without this check, a pass already queued when the fragment detaches would touch
            // views of a screen that is gone and keep rescheduling itself.
            if (detached)
                return;

            updateDownloadStatus();
            handler.postDelayed(statusUpdater, 500);
        }
    };

    /**
     * Creates the fragment and calls the base-class initialize before it is shown. The asset is
     * not passed in; onViewCreated reads it from DataStore.
     */
    public static MovieAssetFr newInstance() {
        MovieAssetFr fragment = new MovieAssetFr();
        fragment.initialize();
        return fragment;
    }

    /**
     * Discards the current button views and asks ComponentFactory for a fresh set for the same
     * asset. The new list replaces videoButtons, so the next status pass iterates the new buttons.
     */
    private void rebuildVideoButtons() {
        videoButtonsLayout.removeAllViews();
        videoButtons = componentFactory.addVideoButtons(videoButtonsLayout, this.asset);
    }

    /**
     * Called once directly from onViewCreated and then every 500 ms by statusUpdater. It needs
     * videoButtons to be built first. For each button it may rebuild the whole set and stop.
     * Otherwise it picks the button's first video that has a download or a scheduled download and
     * writes a status label, a percent and the arrow's visibility into that button's views.
     */
    private void updateDownloadStatus() {
        DeodService service = DeodServiceClient.getInstance().getService();

        // True if any current button is of the cancel/remove type. The check below compares this
        // with the service's finished-download count for the asset.
        boolean hasDeleteOptionBtn = false;
        for (VideoButton vb : videoButtons) {
            if (vb.getButtonType() == Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE) {
                hasDeleteOptionBtn = true;
            }
        }

        for (VideoButton vb : videoButtons) {
            materialItem = vb.materialItem;

            TextViewBody textFirst = (TextViewBody) materialItem.view.findViewById(R.id.txtFirst);
            TextViewBody textSecond = (TextViewBody) materialItem.view.findViewById(R.id.txtSecond);
            secondText = textSecond;
            TextViewBody textThird = (TextViewBody) materialItem.view.findViewById(R.id.txtThird);
            thirdText = textThird;
            ImageView imgRightArrow = (ImageView) materialItem.view.findViewById(R.id.imgRightArrow);
            rightArrow = imgRightArrow;

            ArrayList<AssetVideo> assetVideos;
            // The count is per asset and user, not per button, so it gives the same result on
            // every iteration.
            int completedDownloads = service.getFinishedDownloadCount(AuthMgr.getUser(), asset.id);
            // The button set must agree with the count: a finished download needs a remove button,
            // and no finished download means none should exist. On a mismatch the buttons are
            // rebuilt and the pass ends; the next pass, 500 ms later, labels the new buttons.
            if(completedDownloads > 0){
                if(!hasDeleteOptionBtn){//Rebuild buttons
                    rebuildVideoButtons();
                    return;
                }
            }
            else {
                if(hasDeleteOptionBtn){//Rebuild buttons
                    rebuildVideoButtons();
                    return;
                }
            }

            // Buttons with no videos keep whatever text they already show.
            if (vb.getAssetVideos().size() > 0) {

                assetVideos = vb.getAssetVideos();
                HSSDownload download = null;
                ScheduledDownload schedule = null;
                AssetVideo gotVideo = null;

                // Stops at the first video with either a download or a schedule. If none has
                // either, gotVideo is left as the last video and both lookups are null, which
                // leads to the "Downloadable" label.
                for (AssetVideo video : assetVideos) {
                    gotVideo = video;
                    download = service.findVideoDownload(AuthMgr.getUser(), video);
                    schedule = UserDataMgr.getInstance().findScheduledDownload(getActivity(), AuthMgr.getUser(), video);
                    if (download != null || schedule != null) {
                        break;
                    }
                }


                // An existing download takes precedence over a schedule for the same video. A
                // schedule is shown only when no download was found.
                if (download != null) {
                    DownloadableVideoData data = (DownloadableVideoData) download.getSerializableExtra();
                    // If the download belongs to a different video role than the chosen video, the
                    // whole method returns. Buttons later in the list are then left unlabelled
                    // until a later pass.
                    if(!data.assetVideo.videoRole.contentEquals(gotVideo.videoRole))
                        return;

                    if(download.getError() != null)
                        Log.d(logTag, "download.getError().type: " + download.getError().type + "/" + download.getError().extra);
                    download.getRights();

                    if (download.getError() == null) {
                        // Only these four state/status pairs change the labels. Any other pair
                        // without an error leaves the views as they were on the previous pass.
                        if (download.getState() == HSSDownloadState.DONE && download.getStatus() == HSSDownloadStatus.STATUS_FINISHED) {
                            textSecond.setText(this.dataStore.translate("_Downloaded_"));
                            textSecond.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
                            textSecond.setVisibility(View.VISIBLE);

                            // The percent view is hidden once a download is finished, so its text
                            // is reset to 0%.
                            textThird.setText("0%");
                            textThird.setVisibility(View.GONE);

                            imgRightArrow.setVisibility(View.VISIBLE);
                        } else if (download.getState() == HSSDownloadState.RUNNING && download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                            textSecond.setText(this.dataStore.translate("_Downloading_"));
                            textSecond.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
                            textSecond.setVisibility(View.VISIBLE);

                            // The cast truncates the percentage, so 42.9 is shown as "42%".
                            textThird.setText((int) download.getPercentComplete() + "%");
                            textThird.setVisibility(View.VISIBLE);

                            imgRightArrow.setVisibility(View.VISIBLE);

                            // Refreshes the options of the download/watch dialog only while it is
                            // open, showing option type 0, not dismissed, and the service still
                            // holds this download. The options then follow the download's
                            // progress.
                            if (DialogDownloadWatchOptions.getInstance().getDialog() != null && DialogDownloadWatchOptions.getInstance().getOptionType() == 0 &&
                                    !DialogDownloadWatchOptions.getInstance().isDismissed() && service.isDownloadPresent(download))
                                DialogDownloadWatchOptions.getInstance().rebuildOptions();
                        } else if (download.getState() == HSSDownloadState.WAITING && download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                            textSecond.setText(this.dataStore.translate("_Waiting_"));
                            textSecond.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
                            textSecond.setVisibility(View.VISIBLE);

                            textThird.setText((int) download.getPercentComplete() + "%");
                            textThird.setVisibility(View.VISIBLE);

                            imgRightArrow.setVisibility(View.VISIBLE);
                        } else if (download.getState() == HSSDownloadState.PAUSED) {
                            textSecond.setText(this.dataStore.translate("_Paused_Download_"));
                            textSecond.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
                            textSecond.setVisibility(View.VISIBLE);

                            textThird.setText((int) download.getPercentComplete() + "%");
                            textThird.setVisibility(View.GONE);

                            imgRightArrow.setVisibility(View.VISIBLE);

                        }
                    } else {
                        textSecond.setText(this.dataStore.translate("_Failed_Download_"));
                        textSecond.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
                        textSecond.setVisibility(View.VISIBLE);

                        textThird.setVisibility(View.GONE);

                        imgRightArrow.setVisibility(View.VISIBLE);
                    }
                } else if (schedule != null) {
                    textSecond.setText(this.dataStore.translate("_Scheduled_Download_"));
                    textSecond.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
                    textSecond.setVisibility(View.VISIBLE);

                    textThird.setText("0%");
                    textThird.setVisibility(View.GONE);

                    imgRightArrow.setVisibility(View.VISIBLE);
                } else {
                    // The second setTextColor overrides the first, so an available but not yet
                    // downloaded video is labelled in the accent colour at 40 % alpha.
                    textSecond.setText(this.dataStore.translate("_Downloadable_"));
                    textSecond.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
                    textSecond.setTextColor(Helper.withAlpha(UIConfigMgr.getInstance().getColors().accentColor, 0.40f));
                    textSecond.setVisibility(View.VISIBLE);

                    textThird.setText("0%");
                    textThird.setVisibility(View.GONE);

                    imgRightArrow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void constructLayout() {
        Log.d(logTag, "constructLayout");

        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            double contentPadding = getActivity().getResources().getDimension(R.dimen.stdPadding4X);
            // Rounds the padding dimension to the nearest pixel, so 47.6 becomes 48.0 before it is
            // doubled.
            contentPadding = (int)Math.floor(contentPadding + 0.5);

            // Example: screen width 1080 and padding 48 give 1080 - 96 = 984. Each portrait cell
            // is then 492 px wide, and with an aspect of 0.667 the poster is about 737 px tall.
            double contentWidth = DisplayMgr.getInstance().getScreenWidth() - (2 * contentPadding);

            double cellSizeWidth = contentWidth * 0.5;

            double posterHeight = cellSizeWidth / DisplayMgr.getInstance().getImageSizes().posterConfig.aspect;

            LinearLayout.LayoutParams flexParams = new LinearLayout.LayoutParams((int)cellSizeWidth, ViewGroup.LayoutParams.MATCH_PARENT);

            centerLeft.setLayoutParams(flexParams);

            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams((int)cellSizeWidth, (int)posterHeight);

            poster.setLayoutParams(posterParams);

            centerMiddle.setVisibility(View.GONE);

            flexParams = new LinearLayout.LayoutParams((int)cellSizeWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerRight.setLayoutParams(flexParams);

        } else {
            double contentPadding = getActivity().getResources().getDimension(R.dimen.stdPadding4X);
            contentPadding = (int)Math.floor(contentPadding + 0.5);

            double contentWidth = DisplayMgr.getInstance().getScreenWidth() - (2 * contentPadding);

            // Example: screen width 1920 and padding 48 give 1824. The left and middle cells are
            // each (int) 547.2 = 547 px, and the right column is (int) 729.6 = 729 px.
            double cellSizeWidth = contentWidth * 0.3;

            double posterHeight = cellSizeWidth / DisplayMgr.getInstance().getImageSizes().posterConfig.aspect;

            LinearLayout.LayoutParams flexParams = new LinearLayout.LayoutParams((int)cellSizeWidth, ViewGroup.LayoutParams.MATCH_PARENT);

            centerLeft.setLayoutParams(flexParams);

            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams((int)cellSizeWidth, (int)posterHeight);

            poster.setLayoutParams(posterParams);

            centerMiddle.setVisibility(View.VISIBLE);

            flexParams = new LinearLayout.LayoutParams((int)cellSizeWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerMiddle.setLayoutParams(flexParams);

            flexParams = new LinearLayout.LayoutParams((int)(contentWidth * 0.4), ViewGroup.LayoutParams.MATCH_PARENT );
            centerRight.setLayoutParams(flexParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        dataStore = DataStore.getInstance();
        componentFactory = ComponentFactory.getInstance();

        // The fragment instance is kept across configuration changes, so fields such as handler,
        // detached and the statusUpdater chain survive while the view is rebuilt. That is why
        // onViewCreated checks handler for null and resets detached.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.layout_movie_details, container, false);

        Helper.setDefaultBackground(view);

        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        // Disables split touches, so a multi-touch gesture goes to one child only and two buttons
        // cannot receive taps at the same moment.
        this.container.setMotionEventSplittingEnabled(false);

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(logTag, "onDetach");

        // Marks the polling as stopped before the handler is dropped, so a pass that still runs
        // sees the flag and does not post again.
        detached = true;
        handler.removeMessages(0);
        handler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers the case where onDetach has already cleared the handler.
        if (handler != null)
            handler.removeCallbacks(statusUpdater);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");

        // Asks the screen manager to refresh whenever the fragment returns to the foreground;
        // onViewCreated does the same after building the view.
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        asset = this.dataStore.getHomeAsset();
        this.dataStore.setOrderQuantity(asset.id);

        String titleText = this.dataStore.translate("_MOVIE_");
        Helper.setupToolbar(getActivity(), view, titleText.toUpperCase(), new Menu.Icon[]{Menu.Icon.IC_BACK});

        LinearLayout topRow = (LinearLayout) view.findViewById(R.id.llTop);

        LinearLayout centerRow = (LinearLayout) view.findViewById(R.id.llCenter);
        centerLeft = (LinearLayout) view.findViewById(R.id.llCenterLeft);
        centerMiddle = (LinearLayout) view.findViewById(R.id.llCenterMiddle);
        centerRight = (LinearLayout) view.findViewById(R.id.llCenterRight);

        LinearLayout bottomRow = (LinearLayout) view.findViewById(R.id.llBottom);


        LinearLayout posterSection = null;
        LinearLayout detailSection = null;

        // Portrait puts the poster on the right, details on the left, and the actions in the
        // bottom row below. Landscape puts the poster on the left, details in the middle and the
        // actions in the right column. constructLayout sizes these same columns.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            posterSection = (LinearLayout) view.findViewById(R.id.llCenterRight);
            detailSection = (LinearLayout) view.findViewById(R.id.llCenterLeft);
            bottomSection = (LinearLayout) view.findViewById(R.id.llBottom);
        } else {
            posterSection = (LinearLayout) view.findViewById(R.id.llCenterLeft);
            detailSection = (LinearLayout) view.findViewById(R.id.llCenterMiddle);
            bottomSection = (LinearLayout) view.findViewById(R.id.llCenterRight);
        }


        String url = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageSizes().posterConfig, DisplayMgr.getInstance().getImageSizes().thumbConfig);
        poster = (ImageView) layoutInflater.inflate(R.layout.tmpl_poster, posterSection, false);
        posterSection.addView(poster);
        ImageLoader.loadImage(poster, url);

        /*********** Top Section ***********/
        LinearLayout llTxtTitle = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_text_body_title, topRow, false);
        TextViewBodyTitle textViewBodyTitle = (TextViewBodyTitle) llTxtTitle.findViewById(R.id.txtBodyTitle);
        textViewBodyTitle.setText(this.asset.name);
        topRow.addView(llTxtTitle);

        // Produces "year . N min" or either part alone, and adds no row when both are zero or
        // less. The duration is divided by 60 as seconds, so year 2019 and duration 7260 give
        // "2019 . 121 min". The division truncates, so 7259 gives 120 min.
        String details = "";
        if (this.asset.year > 0) {
            details += this.asset.year + "";
            if (this.asset.duration > 0)
                details += " . ";
        }
        if (this.asset.duration > 0) {
            int minutes = this.asset.duration / 60;
            details += minutes + " " + this.dataStore.translate("_min_");
        }
        if (!details.isEmpty()) {
            LinearLayout llAssetDetail = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_asset_detail, detailSection, false);
            TextView textViewBody = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, null, false);
            textViewBody.setText(details);
            llAssetDetail.addView(textViewBody);
            detailSection.addView(llAssetDetail);
        }

        if (!Helper.isEmpty(this.asset.persons)) {
            // Collects the distinct roles in first-seen order, so each role gets one block listing
            // all its persons.
            ArrayList<String> roles = new ArrayList<>();
            for (Person p : this.asset.persons) {
                if (!roles.contains(p.role)) {
                    roles.add(p.role);
                }
            }

            for (String role : roles) {
                LinearLayout llAssetDetail = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_asset_detail, detailSection, false);
                TextViewBody textViewBody = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, llAssetDetail, false);
                textViewBody.setFontFamily(getActivity(), "MONTSERRAT_SEMI_BOLD");
                llAssetDetail.addView(textViewBody);

                Log.d(logTag, "person.role: " + role);
                ArrayList<Person> persons = new ArrayList<>();
                persons.clear();
                for (Person p : this.asset.persons) {
                    if (p.role.contentEquals(role)) {
                        persons.add(p);
                    }
                }
                for (Person p : persons) {
                    TextView textViewPerson = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, null, false);
                    textViewPerson.setText(p.name);
                    llAssetDetail.addView(textViewPerson);
                }
                // The translation key is built from the role and is made plural when more than one
                // person has it. Role "director" with two persons gives the key "_directors_", and
                // with one person gives "_director_".
                textViewBody.setText(this.dataStore.translate("_" + role + "" + (persons.size() > 1 ? "s" : "") +"_"));
                detailSection.addView(llAssetDetail);
            }
        }

        if (!Helper.isEmpty(this.asset.genres)) {
            LinearLayout llAssetDetail = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_asset_detail, detailSection, false);
            TextViewBody textViewBody = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, llAssetDetail, false);
            textViewBody.setFontFamily(getActivity(), "MONTSERRAT_SEMI_BOLD");
            textViewBody.setText(this.dataStore.translate("_genres_"));
            llAssetDetail.addView(textViewBody);

            for (Genre g : this.asset.genres) {
                TextView textViewGenre = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, null, false);
                textViewGenre.setText(g.name);
                llAssetDetail.addView(textViewGenre);
            }
            detailSection.addView(llAssetDetail);
        }



        /*********** RIGHT Section ***********/
        if (!AuthMgr.isLoggedIn()) {
            LinearLayout llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_detail_section, bottomSection, false);
            bottomSection.addView(llDetailSection);

            View loginButtonView = (layoutInflater.inflate(R.layout.tmpl_button, llDetailSection, false));
            llDetailSection.addView(loginButtonView);

            MaterialItem loginMaterialItem = new MaterialItem(loginButtonView, MaterialViewType.BUTTON_ACCENT, this.dataStore.translate("_Login_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScreenMgr.getInstance().show(ScreenMgr.Type.LOGIN, null, false);
                }
            });
            Helper.configureMaterialItem(getActivity(), loginMaterialItem);
        }

        // Shown only to logged-in users without entitlements to the asset, when the asset belongs
        // to at least one package. If any package has the slug "eduvod", the button reads
        // "Activate Now" and opens the asset; otherwise it shows the collection of all packages.
        if (AuthMgr.isLoggedIn() && Helper.isEmpty(this.asset.entitlements) && !Helper.isEmpty(asset.packages)) {
            boolean isEduPackage = false;
            for (Asset a : this.asset.packages) {
                if (a.slug.equals("eduvod")) {
                    isEduPackage = true;
                    break;
                }
            }

            LinearLayout llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_detail_section, bottomSection, false);
            bottomSection.addView(llDetailSection);
            View subscribeButtonView = (layoutInflater.inflate(R.layout.tmpl_button, llDetailSection, false));
            llDetailSection.addView(subscribeButtonView);

            // The loop variable is not final, so a final copy is made for the click listener to
            // capture.
            final boolean isEduPackageFinal = isEduPackage;
            MaterialItem subscribeItem = new MaterialItem(subscribeButtonView, MaterialViewType.BUTTON_SECONDARY, this.dataStore.translate(isEduPackage ? "_Activate_Now_" : "_Subscribe_Now_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(logTag, "onclick Subscribe !!");

                    if (isEduPackageFinal) {
                        CollectionMgr.getInstance().openAsset(asset.id);

                    } else {
                        CollectionMgr.getInstance().showCollection(dataStore.findAllPackagesCollection());
                    }
                }
            });
            Helper.configureMaterialItem(getActivity(), subscribeItem);
        }

        if (AuthMgr.isLoggedIn() && Helper.isEmpty(this.asset.entitlements) && !Helper.isEmpty(this.asset.payPlans)) {
            LinearLayout llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_detail_section, bottomSection, false);
            bottomSection.addView(llDetailSection);

            // Each pay plan is tagged with this asset's id before the list component is built from
            // it.
            for (int i = 0; i < asset.payPlans.size(); i++)
                asset.payPlans.get(i).setAssetId(asset.id);

            componentFactory.createPayPlanList(llDetailSection, this.asset.payPlans);
        }

        /***********VIDEO Button***********/
        LinearLayout llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_detail_section, bottomSection, false);
        bottomSection.addView(llDetailSection);
        videoButtonsLayout = llDetailSection;
        // The video buttons must exist before updateDownloadStatus runs below, since it iterates
        // this list.
        videoButtons = componentFactory.addVideoButtons(videoButtonsLayout, this.asset);

        /***********Asset Action Buttons ***********/
        if (AuthMgr.isLoggedIn()) {
            // Labels the buttons at once, then starts the 500 ms chain. Removing any queued
            // statusUpdater first keeps a single chain running when the view is created again on
            // the retained instance.
            updateDownloadStatus();
            if (handler == null)
                handler = new Handler();
            detached = false;
            handler.removeCallbacks(statusUpdater);
            handler.post(statusUpdater);
        }

        llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_detail_section, bottomSection, false);
        bottomSection.addView(llDetailSection);
        View shareButtonView = (layoutInflater.inflate(R.layout.tmpl_button, llDetailSection, false));
        llDetailSection.addView(shareButtonView);

        MaterialItem shareMaterialItem = new MaterialItem(shareButtonView, MaterialViewType.BUTTON_SECONDARY, this.dataStore.translate("_Share_"), false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "onclick SHARE");
                String baseHost = DeodApiClient.getBaseHost();

                String lang = DeodApiClient.getLanguage();
                // The host, language, asset id and slug are concatenated with no separator added
                // between host and language, giving host + lang + "/search/" + id + "/" + slug.
                String link = baseHost + "" + lang + "/search/" + asset.id + "/" + asset.slug;
                Helper.shareText(getActivity(), link);
            }
        });
        Helper.configureMaterialItem(getActivity(), shareMaterialItem);


        if (AuthMgr.isLoggedIn()) {
            llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_detail_section, bottomSection, false);
            bottomSection.addView(llDetailSection);
            View playlistButtonView = (layoutInflater.inflate(R.layout.tmpl_button, llDetailSection, false));
            llDetailSection.addView(playlistButtonView);

            MaterialItem playlistMaterialItem = new MaterialItem(playlistButtonView, MaterialViewType.BUTTON_SECONDARY, this.dataStore.translate("_Add_To_My_Playlist_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(logTag, "onclick ADD TO PLAYLIST");

                    // Loads the user's "playlists" containers first, and opens the add-to-playlist
                    // screen with this asset only if that load succeeds.
                    AccountMgr.getInstance().getContainers(new ArrayList<String>(){{ add("playlists");}}, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean success) {
                            if (success)
                                ScreenMgr.getInstance().show(ScreenMgr.Type.ADD_TO_MY_PLAYLIST, asset, false);
                        }
                    });
                }
            });
            Helper.configureMaterialItem(getActivity(), playlistMaterialItem);

            llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_detail_section, bottomSection, false);
            bottomSection.addView(llDetailSection);
            View favoriteButtonView = (layoutInflater.inflate(R.layout.tmpl_button, llDetailSection, false));
            llDetailSection.addView(favoriteButtonView);

            MaterialItem favMaterialItem = new MaterialItem(favoriteButtonView, MaterialViewType.BUTTON_SECONDARY, this.dataStore.translate("_Add_To_My_Favorites_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(logTag, "onclick ADD TO FAVORITES");

                    AccountMgr.getInstance().addToContainerByCode("favorites", asset.id, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean success) {
                            // The result can arrive after the fragment has left its activity, so
                            // the toast is shown only on success while an activity is still
                            // attached.
                            if (success && getActivity() != null) {
                                Toast.makeText(getActivity(), dataStore.translate("_msg_add_to_favorites_success_"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            Helper.configureMaterialItem(getActivity(), favMaterialItem);
        }

        // These blocks go into the bottom row. In portrait that row is also bottomSection, so they
        // follow the action buttons; in landscape they sit below the three columns.
        if (!Helper.isEmpty(this.asset.summaryLong)) {
            // Inflated with detailSection as the layout parent but added to bottomRow, as are the
            // blocks below.
            llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_asset_detail, detailSection, false);
            TextViewBody textViewBody = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, llDetailSection, false);
            textViewBody.setFontFamily(getActivity(), "MONTSERRAT_SEMI_BOLD");
            textViewBody.setText(this.dataStore.translate("_storyline_"));
            llDetailSection.addView(textViewBody);

            TextView textView = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, null, false);
            textView.setText(this.asset.summaryLong);
            llDetailSection.addView(textView);

            bottomRow.addView(llDetailSection);
        }

        if (this.asset.rating != null) {
            llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_asset_detail, detailSection, false);
            TextViewBody textViewBody = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, llDetailSection, false);
            textViewBody.setFontFamily(getActivity(), "MONTSERRAT_SEMI_BOLD");
            textViewBody.setText(this.dataStore.translate("_parental_rating_"));
            llDetailSection.addView(textViewBody);

            TextView textView = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, null, false);
            textView.setText(this.asset.rating.code);
            llDetailSection.addView(textView);

            bottomRow.addView(llDetailSection);
        }


        if (!Helper.isEmpty(this.asset.advisories)) {
            llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_asset_detail, detailSection, false);
            TextViewBody textViewBody = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, llDetailSection, false);
            textViewBody.setFontFamily(getActivity(), "MONTSERRAT_SEMI_BOLD");
            textViewBody.setText(this.dataStore.translate("_advisories_"));
            llDetailSection.addView(textViewBody);

            for (Advisory a : this.asset.advisories) {
                TextView textViewAdvisory = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, null, false);
                // Each advisory is shown as its code in brackets followed by its name.
                textViewAdvisory.setText("(" + a.code + ") " + a.name);
                llDetailSection.addView(textViewAdvisory);
            }
            bottomRow.addView(llDetailSection);
        }
        if (!Helper.isEmpty(this.asset.related)) {
            llDetailSection = (LinearLayout) layoutInflater.inflate(R.layout.tmpl_asset_detail, detailSection, false);
            TextViewBody textViewBody = (TextViewBody) layoutInflater.inflate(R.layout.tmpl_text_body, llDetailSection, false);
            textViewBody.setFontFamily(getActivity(), "MONTSERRAT_SEMI_BOLD");
            textViewBody.setText(this.dataStore.translate("_more_like_this_"));
            llDetailSection.addView(textViewBody);


            // The related assets are shown in a horizontal poster grid inside this block.
            componentFactory.addHorizontalPosterGrid(llDetailSection, this.asset.related, 0);
            bottomRow.addView(llDetailSection);
        }

        ScreenMgr.getInstance().refreshScreen();

        // Column sizes are applied last, after the poster and all sections have been assigned and
        // filled.
        constructLayout();

        // The analytics screen name has the form "<type>:<name>" of the displayed asset.
        String event = asset.type + ":" + asset.name;



        Helper.setAnalyticsScreen(getActivity(), event);
    }
}
