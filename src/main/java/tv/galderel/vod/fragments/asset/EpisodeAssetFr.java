/*
 * Builds a detail screen for the asset that DataStore holds as its shelf asset. It shows a poster,
 * title, year and duration, people grouped by role, genres, storyline, rating, advisories and race
 * results, plus action buttons: login, subscribe or activate, pay plans, video buttons, share,
 * playlist and favorites. onViewCreated places these views in top, center and bottom containers
 * chosen by screen orientation, then constructLayout sizes the center columns from the screen
 * width. For logged-in users, a Handler runs updateDownloadStatus every 500 ms; it rebuilds the
 * video buttons when finished downloads and buttons disagree, and otherwise labels each button
 * with its download state. onCreate must run before onViewCreated, because it sets dataStore and
 * componentFactory.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.util.ArrayList;
import java.util.Iterator;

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

/**
 * A fragment whose whole view tree is built in code from the current asset, with a polling loop
 * that keeps the download labels on its video buttons up to date.
 */
public class EpisodeAssetFr extends BaseFragment {
    /**
     * Tag passed to every Log.d call in this class.
     */
    private static final String TAG = EpisodeAssetFr.class.getSimpleName();
    /**
     * Set in onCreate and used by every section for translated labels and for the shelf asset, so
     * it is null until onCreate has run.
     */
    private DataStore dataStore;
    private ComponentFactory componentFactory;

    /**
     * Public no-argument constructor, which Android needs so it can recreate the fragment by
     * reflection.
     */
    public EpisodeAssetFr() {
    }

    /**
     * Creates the fragment with the empty constructor and runs BaseFragment's initArguments before
     * returning it, so callers get an instance with that setup already done.
     */
    public static EpisodeAssetFr newInstance() {
        EpisodeAssetFr f = new EpisodeAssetFr();
        f.initArguments();
        return f;
    }

    /**
     * Holds the llContainer view from onCreateView, with motion event splitting turned off.
     */
    private LinearLayout container;
    /**
     * The three center columns get their widths from constructLayout. In portrait the middle
     * column is hidden and the left and right columns split the width evenly.
     */
    private LinearLayout centerLeft;
    private LinearLayout centerMiddle;
    private LinearLayout centerRight;
    /**
     * Inflated in onViewCreated into the poster column; constructLayout later replaces its layout
     * params with a size derived from the screen width.
     */
    private ImageView poster;

    /**
     * Read from dataStore.getShelfAsset() in onViewCreated; every section, click handler and
     * download check reads from this one object.
     */
    private Asset asset;
    /**
     * The section that holds the video buttons, remembered so refreshButtons can clear and refill
     * it without touching the other sections.
     */
    private LinearLayout buttonContainer;
    /**
     * Replaced with a new list by every refreshButtons call, so a VideoButton held from an earlier
     * list refers to views that are no longer shown.
     */
    private ArrayList<VideoButton> videoButtons;

    /**
     * Rebuilds the video buttons from the asset. updateDownloadStatus calls this when the
     * downloaded state no longer matches the buttons on screen.
     */
    private void refreshButtons() {
        buttonContainer.removeAllViews();
        videoButtons = componentFactory.addVideoButtons(buttonContainer, asset);
    }

    /**
     * These four fields only ever hold the views of the button that updateDownloadStatus is
     * handling right now, and each loop pass overwrites them.
     */
    private MaterialItem currentItem = null;
    private TextViewBody secondText;
    private TextViewBody thirdText;
    private ImageView rightArrow;
    /**
     * Set in onDetach; refreshRunnable checks it first, so the polling chain ends before it would
     * use the handler that onDetach nulls.
     */
    private boolean detached = false;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the fragment; onDetach sets it to null.
     */
    private Handler handler = new Handler();

    /**
     * Sets the download status text, percentage and arrow on each video button for the current
     * user. It rebuilds the buttons instead whenever the count of finished downloads disagrees
     * with whether a download-cancel-remove button exists.
     */
    private void updateDownloadStatus() {
        DeodService service = DeodServiceClient.getInstance().getService();

        // True when at least one current button has type BTN_DOWNLOAD_CANCEL_REMOVE; the loop
        // below compares this with the finished download count.
        boolean hasDownload = false;
        for (VideoButton vb : videoButtons) {
            if (vb.getButtonType() == Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE) {
                hasDownload = true;
            }
        }

        // Each pass points the shared text and arrow fields at this button's own views before it
        // sets any label.
        for (VideoButton vb : videoButtons) {
            currentItem = vb.materialItem;
            TextViewBody firstText = currentItem.view.findViewById(R.id.txtFirst);
            secondText = currentItem.view.findViewById(R.id.txtSecond);
            thirdText = currentItem.view.findViewById(R.id.txtThird);
            rightArrow = currentItem.view.findViewById(R.id.imgRightArrow);

            // The count depends only on the user and asset id, so each pass gets the same number.
            int downloadCount = service.getFinishedDownloadCount(AuthMgr.getUser(), asset.id);

            // Mismatch check. With count 1 and no cancel-remove button, or with count 0 and such a
            // button, the buttons are rebuilt. Returning skips the views that were just removed,
            // and the next 500 ms tick labels the new buttons.
            if (downloadCount > 0) {
                if (!hasDownload) {
                    refreshButtons();
                    return;
                }
            } else {
                if (hasDownload) {
                    refreshButtons();
                    return;
                }
            }

            // Buttons with no videos keep their labels unchanged.
            if (vb.getVideos().size() > 0) {
                AssetVideo assetVideo = null;
                HSSDownload download = null;
                ScheduledDownload sd = null;
                // Stops at the first video that has a download or a scheduled download. If no
                // video has either, assetVideo ends as the last video and both download and sd
                // stay null.
                for (Iterator<AssetVideo> i = vb.getVideos().iterator(); i.hasNext(); ) {
                    assetVideo = i.next();
                    download = service.findVideoDownload(AuthMgr.getUser(), assetVideo);
                    sd = UserDataMgr.getInstance().getScheduledDownload(getActivity(), AuthMgr.getUser(), assetVideo);
                    if (download != null || sd != null) {
                        break;
                    }
                }

                // A real download takes precedence over a scheduled one for the same video.
                if (download != null) {
                    // The download carries its DownloadableVideoData as a serializable extra; its
                    // assetVideo role is matched below against the video found in the loop.
                    DownloadableVideoData downloadableVideoData = (DownloadableVideoData) download.getSerializableExtra();
                    Log.d(TAG, "downloadableVideoData.asset.name: " + downloadableVideoData.asset.name);
                    Log.d(TAG, "downloadableVideoData.assetVideo.videoRole: " + downloadableVideoData.assetVideo.videoRole);
                    // If the roles differ, the method returns at once, so buttons later in the
                    // list are not updated during this tick.
                    if (downloadableVideoData.assetVideo.videoRole.contentEquals(assetVideo.videoRole)) {
                        Log.d(TAG, "-----------------------------------------------------------");
                        Log.d(TAG, "asset.name: " + downloadableVideoData.asset.name);
                        Log.d(TAG, "assetVideo.videoRole: " + downloadableVideoData.assetVideo.videoRole);
                        Log.d(TAG, "assetVideo.streamUrl: " + downloadableVideoData.assetVideo.streamUrl);
                        Log.d(TAG, "-----------------------------------------------------------");
                        Log.d(TAG, "download.getStatus(): " + download.getStatus());
                        Log.d(TAG, "download.getState(): " + download.getState());
                        Log.d(TAG, "download.getPercentComplete(): " + download.getPercentComplete());
                        if (download.getError() != null) {
                            Log.d(TAG, "download.getError().type: " + download.getError().type);
                        }
                        Log.d(TAG, "-----------------------------------------------------------");
                        // An error takes priority over state: the button shows the failed label
                        // with the third text hidden, whatever the state and status are.
                        if (download.getError() != null) {
                            secondText.setText(dataStore.translate("_Failed_Download_"));
                            secondText.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                            secondText.setVisibility(View.VISIBLE);
                            thirdText.setVisibility(View.GONE);
                            rightArrow.setVisibility(View.VISIBLE);
                        } else {
                            // Only the state and status pairs checked here change the labels; any
                            // other pair leaves whatever the button showed last.
                            if (download.getState() == HSSDownloadState.DONE && download.getStatus() == HSSDownloadStatus.STATUS_FINISHED) {
                                secondText.setText(dataStore.translate("_Downloaded_"));
                                secondText.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                                secondText.setVisibility(View.VISIBLE);
                                thirdText.setText("0%");
                                thirdText.setVisibility(View.GONE);
                                rightArrow.setVisibility(View.VISIBLE);
                            } else if (download.getState() == HSSDownloadState.RUNNING && download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                                secondText.setText(dataStore.translate("_Downloading_"));
                                secondText.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                                secondText.setVisibility(View.VISIBLE);
                                // The percentage is truncated to an int, so 42.7 becomes "42%".
                                thirdText.setText((int) download.getPercentComplete() + "%");
                                thirdText.setVisibility(View.VISIBLE);
                                rightArrow.setVisibility(View.VISIBLE);
                                // If the watch-options dialog is open with option type 0 and not
                                // dismissed, and the service still has this download, its options
                                // are rebuilt on every tick so they follow the running download.
                                if (DialogDownloadWatchOptions.getInstance().getDialog() != null &&
                                        DialogDownloadWatchOptions.getInstance().getOptionType() == 0 &&
                                        !DialogDownloadWatchOptions.getInstance().isDismissed()) {
                                    if (service.isDownloadPresent(download)) {
                                        DialogDownloadWatchOptions.getInstance().rebuildOptions();
                                    }
                                }
                            } else if (download.getState() == HSSDownloadState.WAITING && download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                                secondText.setText(dataStore.translate("_Waiting_"));
                                secondText.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                                secondText.setVisibility(View.VISIBLE);
                                thirdText.setText((int) download.getPercentComplete() + "%");
                                thirdText.setVisibility(View.VISIBLE);
                                rightArrow.setVisibility(View.VISIBLE);
                            } else if (download.getState() == HSSDownloadState.PAUSED) {
                                secondText.setText(dataStore.translate("_Paused_Download_"));
                                secondText.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                                secondText.setVisibility(View.VISIBLE);
                                thirdText.setText((int) download.getPercentComplete() + "%");
                                thirdText.setVisibility(View.GONE);
                                rightArrow.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        return;
                    }
                } else {
                    // No download, but a scheduled entry exists for the matched video.
                    if (sd != null) {
                        secondText.setText(dataStore.translate("_Scheduled_Download_"));
                        secondText.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                        secondText.setVisibility(View.VISIBLE);
                        thirdText.setText( "0%");
                        thirdText.setVisibility(View.GONE);
                        rightArrow.setVisibility(View.VISIBLE);
                    } else {
                        // The second setTextColor call overrides the first, so the final color is
                        // the theme text color at 0.4 alpha, dimmer than the other states.
                        secondText.setText(dataStore.translate("_Downloadable_"));
                        secondText.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                        secondText.setTextColor(Helper.withAlpha(UIConfigMgr.getInstance().getColors().textColor, 0.4f));
                        secondText.setVisibility(View.VISIBLE);
                        thirdText.setText( "0%");
                        thirdText.setVisibility(View.GONE);
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        // Runs one status update and then posts itself again after 500 ms. The detached check ends
        // the chain, and onDestroyView removes any post still pending.
        public void run() {
            if(detached){
                return;
            }
            updateDownloadStatus();
            handler.postDelayed(refreshRunnable, 500);
        }
    };

    /**
     * Sizes the center columns and the poster from the screen width minus padding on both sides.
     * If padding rounds to 48 px on a 1080 px screen, content is 984: portrait gives 492 and 492,
     * and landscape gives 295, 295 and 393 (0.3, 0.3 and 0.4, truncated).
     */
    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");

        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // floor(x + 0.5) rounds the padding dimension to the nearest whole pixel.
            int horizontalPadding = (int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
            int contentWidth = DisplayMgr.getInstance().getScreenWidth() - horizontalPadding * 2;

            // In portrait, onViewCreated sends details to centerLeft, the poster to centerRight
            // and buttons to llBottom, so the middle column is not used and is hidden.
            centerMiddle.setVisibility(View.GONE);

            int leftWidth = (int) (contentWidth * 0.5);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(leftWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerLeft.setLayoutParams(params);

            leftWidth = (int) (contentWidth * 0.5);
            // Poster height is its width divided by the poster format's aspect; an aspect of 0.5
            // makes a 492 px wide poster 984 px tall.
            params = new LinearLayout.LayoutParams(leftWidth, (int) (contentWidth * 0.5 / DisplayMgr.getInstance().getImageSizes().posterFormat.aspect));
            poster.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(leftWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerRight.setLayoutParams(params);
        } else {
            int horizontalPadding = (int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
            int contentWidth = DisplayMgr.getInstance().getScreenWidth() - horizontalPadding * 2;

            int leftWidth = (int) (contentWidth * 0.3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(leftWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerLeft.setLayoutParams(params);

            leftWidth = (int) (contentWidth * 0.3);
            // Same sizing as portrait but with 30% of the content width, and the middle column is
            // shown at that same width.
            params = new LinearLayout.LayoutParams(leftWidth, (int) (contentWidth * 0.3 / DisplayMgr.getInstance().getImageSizes().posterFormat.aspect));
            poster.setLayoutParams(params);

            centerMiddle.setVisibility(View.VISIBLE);
            params = new LinearLayout.LayoutParams(leftWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerMiddle.setLayoutParams(params);

            leftWidth = (int) (contentWidth * 0.4);
            params = new LinearLayout.LayoutParams(leftWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerRight.setLayoutParams(params);
        }
    }

    /**
     * Fetches the DataStore and ComponentFactory singletons before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        dataStore = DataStore.getInstance();
        componentFactory = ComponentFactory.getInstance();
    }

    /**
     * Inflates the movie details layout and gives it the default background. The parameter named
     * container shadows the field, which is why the assignment uses this.container.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.layout_movie_details, container, false);
        Helper.setDefaultBackground(view);

        this.container = view.findViewById(R.id.llContainer);
        // Turning splitting off means one touch sequence goes to a single child, so two children
        // cannot take taps at the same moment.
        this.container.setMotionEventSplittingEnabled(false);

        return view;
    }

    /**
     * Removes the pending poll before the views go away, so updateDownloadStatus cannot run
     * against views that are torn down.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacks(refreshRunnable);
        super.onDestroyView();
    }

    /**
     * The detached flag must be set before the handler is nulled: a run still in progress returns
     * at that check instead of calling postDelayed on null.
     */
    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        detached =true;
        handler.removeMessages(0);
        handler = null;
        super.onDetach();
    }

    /**
     * Asks ScreenMgr to refresh each time the fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        ScreenMgr.getInstance().refresh();
    }

    /**
     * Builds every section from the asset into the containers chosen for the orientation. It fills
     * videoButtons before the first status update and calls constructLayout last, because that
     * method needs the poster and columns created here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        asset = dataStore.getShelfAsset();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dataStore.setOrderQuantity(asset.id);

        final ComponentFactory componentFactory = ComponentFactory.getInstance();

        Helper.setupToolbar(getActivity(), view, "", new Menu.Icon[]{
                Menu.Icon.IC_BACK
        });

        LinearLayout topCont = view.findViewById(R.id.llTop);
        LinearLayout centerCont = view.findViewById(R.id.llCenter);
        centerLeft = view.findViewById(R.id.llCenterLeft);
        centerMiddle = view.findViewById(R.id.llCenterMiddle);
        centerRight = view.findViewById(R.id.llCenterRight);
        LinearLayout bottomCont = view.findViewById(R.id.llBottom);

        LinearLayout leftCont;
        LinearLayout middleCont;
        LinearLayout rightCont;

        // Portrait puts the poster in centerRight, the details in centerLeft and the action
        // buttons in llBottom; landscape uses left, middle and right in that order.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            leftCont = view.findViewById(R.id.llCenterRight);
            middleCont = view.findViewById(R.id.llCenterLeft);
            rightCont = view.findViewById(R.id.llBottom);
        } else {
            leftCont = view.findViewById(R.id.llCenterLeft);
            middleCont = view.findViewById(R.id.llCenterMiddle);
            rightCont = view.findViewById(R.id.llCenterRight);
        }

        //
        // Poster
        //

        String imageUrl = Helper.getImageUrl(
                asset.images,
                DisplayMgr.getInstance().getImageSizes().posterFormat,
                DisplayMgr.getInstance().getImageSizes().posterSize);

        // Inflating with leftCont as parent but attach false gives the poster LinearLayout params;
        // it is added to the tree by the explicit addView.
        leftCont.addView(poster = (ImageView) inflater.inflate(R.layout.tmpl_poster, leftCont, false));

        // The 1400 px size with adjustViewBounds holds only until constructLayout replaces the
        // layout params at the end of this method.
        poster.getLayoutParams().width = 1400;
        poster.getLayoutParams().height = 1400;
        poster.setAdjustViewBounds(true);
        ImageLoader.loadImage(poster, imageUrl);

        //
        // Name
        //

        LinearLayout s = (LinearLayout) inflater.inflate(R.layout.tmpl_text_body_title, topCont, false);

        TextViewBodyTitle txtBodyTitle = s.findViewById(R.id.txtBodyTitle);
        txtBodyTitle.setText(asset.name);

        topCont.addView(s);

        //
        // Year / duration
        //

        String yeadAndDuration = "";

        // Joins year and minutes with " . " only when both exist. Year 2019 and duration 5400 give
        // "2019 . 90" plus the translated minutes label, and integer division drops any remainder.
        if (asset.year > 0) {
            yeadAndDuration = yeadAndDuration + asset.year;
            if (asset.duration > 0) {
                yeadAndDuration = yeadAndDuration + " . ";
            }
        }

        if (asset.duration > 0) {
            yeadAndDuration = yeadAndDuration + asset.duration / 60 + " " + dataStore.translate("_min_");
        }

        if (!yeadAndDuration.isEmpty()) {
            s = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middleCont, false);

            // Inflated with no parent; the view gets its layout params when it is added to s.
            TextViewBody t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            t.setText(yeadAndDuration);
            s.addView(t);

            middleCont.addView(s);
        }

        //
        // Persons
        //

        if (!Helper.isEmpty(asset.persons)) {
            // Collects the distinct roles in the order they first appear, so each role becomes one
            // section even if many persons share it.
            ArrayList<String> personRoles = new ArrayList<>();
            for (Person content : asset.persons) {
                if (!personRoles.contains(content.role)) {
                    personRoles.add(content.role);
                }
            }

            for (String personRole : personRoles) {
                s = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middleCont, false);

                TextViewBody t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, s, false);
                t.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
                s.addView(t);

                Log.d(TAG, "person.role: " + personRole);

                // Gathers the persons with this role. The heading key ends in "s_" when there is
                // more than one, so two persons with role "actor" look up "_actors_".
                ArrayList<Person> persons = new ArrayList<>();
                persons.clear();
                for (Person p : asset.persons) {
                    if (p.role.contentEquals(personRole)) {
                        persons.add(p);
                    }
                }

                for (Person p : persons) {
                    TextViewBody personText = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
                    personText.setText(p.name);
                    s.addView(personText);
                }

                t.setText(dataStore.translate("_" + personRole + (persons.size() > 1 ? "s_" : "_")));
                middleCont.addView(s);
            }
        }

        //
        // Genres
        //

        if (!Helper.isEmpty(asset.genres)) {
            s = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middleCont, false);

            TextViewBody t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, s, false);
            t.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            t.setText(dataStore.translate("_genres_"));
            s.addView(t);

            for (Genre genre : asset.genres) {
                t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
                t.setText(genre.name);
                s.addView(t);
            }

            middleCont.addView(s);
        }

        //
        // Logged out
        //

        if (!AuthMgr.isLoggedIn()) {
            // Logged-out users get only a login button here; the subscribe and pay-plan sections
            // below need a logged-in user.
            s = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightCont, false);
            rightCont.addView(s);

            View buttonView = inflater.inflate(R.layout.tmpl_button, s, false);
            s.addView(buttonView);

            MaterialItem loginButton = new MaterialItem(buttonView, MaterialViewType.BUTTON_ACCENT, dataStore.translate("_Login_"),
                    false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, false);
                }
            });

            Helper.configureMaterialItem(getActivity(), loginButton);
        }

        //
        // Not entitled
        //

        if (AuthMgr.isLoggedIn() && Helper.isEmpty(asset.entitlements)) {

            // The button reads "_Activate_Now_" if any package has the slug "eduvod", and
            // "_Subscribe_Now_" otherwise. The loop stops at the first match.
            if (!Helper.isEmpty(asset.packages)) {
                boolean needsActivation = false;
                for (Asset entitlement : asset.packages) {
                    if (entitlement.slug.equals("eduvod")) {
                        needsActivation = true;
                        break;
                    }
                }

                s = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightCont, false);
                rightCont.addView(s);

                View buttonView = inflater.inflate(R.layout.tmpl_button, s, false);
                s.addView(buttonView);

                // needsActivation is assigned after its declaration, so the listener needs this
                // final copy to capture it.
                final boolean finalNeedsActivation = needsActivation;
                MaterialItem subscribeButton = new MaterialItem(buttonView, MaterialViewType.BUTTON_SECONDARY, dataStore.translate(needsActivation ? "_Activate_Now_" : "_Subscribe_Now_"),
                        false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onclick Subscribe !!");
                        // Activation opens the asset through CollectionMgr; otherwise the
                        // collection of all packages is shown.
                        if (finalNeedsActivation) {
                            CollectionMgr.getInstance().openAsset(asset.id);
                        } else {
                            CollectionMgr.getInstance().showCollection(dataStore.findAllPackagesCollection());
                        }
                    }
                });

                Helper.configureMaterialItem(getActivity(), subscribeButton);
            }

            if (!Helper.isEmpty(asset.payPlans)) {
                s = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightCont, false);
                rightCont.addView(s);

                // Each pay plan gets the asset id before the list is built, so the list's items
                // know which asset they apply to.
                for (int i = 0; i < asset.payPlans.size(); ++i) {
                    asset.payPlans.get(i).setAssetId(asset.id);
                }

                componentFactory.createPayPlanList(s, asset.payPlans);
            }
        }

        //
        // Play
        //

        s = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightCont, false);
        rightCont.addView(s);
        // Remembered so refreshButtons later clears and refills exactly this section.
        buttonContainer = s;

        videoButtons = componentFactory.addVideoButtons(buttonContainer, asset);

        // Polling starts only for logged-in users. The direct call labels the buttons at once, and
        // the posted runnable repeats the update every 500 ms afterwards.
        if (AuthMgr.isLoggedIn()) {
            updateDownloadStatus();
            handler.post(refreshRunnable);
        }

        //
        // Share
        //

        s = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightCont, false);
        rightCont.addView(s);

        View buttonView = inflater.inflate(R.layout.tmpl_button, s, false);
        s.addView(buttonView);

        MaterialItem shareButton = new MaterialItem(buttonView, MaterialViewType.BUTTON_SECONDARY, dataStore.translate("_Share_"),
                false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onclick SHARE");
                // The share link is base host plus language plus "/search/" plus the asset id and
                // slug.
                String url = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/search/" + asset.id + "/" + asset.slug;
                Helper.shareText(getActivity(), url);
            }
        });

        Helper.configureMaterialItem(getActivity(), shareButton);

        //
        // Logged in actions
        //

        if (AuthMgr.isLoggedIn()) {

            //
            // Add to my playlist
            //

            s = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightCont, false);
            rightCont.addView(s);

            buttonView = inflater.inflate(R.layout.tmpl_button, s, false);
            s.addView(buttonView);

            MaterialItem addToMyPlaylistButton = new MaterialItem(buttonView, MaterialViewType.BUTTON_SECONDARY, dataStore.translate("_Add_To_My_Playlist_"),
                    false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onclick ADD TO PLAYLIST");

                    // The playlist containers are fetched first; the add-to-playlist screen opens
                    // only if that fetch reports success.
                    ArrayList<String> containersType = new ArrayList<String>() {{
                        add("playlists");
                    }};

                    AccountMgr.getInstance().getContainers(containersType, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.ADD_TO_MY_PLAYLIST, asset, false);
                            }
                        }
                    });
                }
            });

            Helper.configureMaterialItem(getActivity(), addToMyPlaylistButton);

            //
            // Add to my favorites
            //

            s = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightCont, false);
            rightCont.addView(s);

            buttonView = inflater.inflate(R.layout.tmpl_button, s, false);
            s.addView(buttonView);

            MaterialItem addToMyFavoritesButton = new MaterialItem(buttonView, MaterialViewType.BUTTON_SECONDARY, dataStore.translate("_Add_To_My_Favorites_"),
                    false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onclick ADD TO FAVORITES");
                    AccountMgr.getInstance().addToContainerByCode("favorites", asset.id, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean success) {
                            // The callback can arrive after the fragment has left its activity, so
                            // the toast is shown only while getActivity() is non-null.
                            if (success && getActivity() != null) {
                                Toast.makeText(getActivity(), dataStore.translate("_msg_add_to_favorites_success_"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

            Helper.configureMaterialItem(getActivity(), addToMyFavoritesButton);
        }

        //
        // Summary long
        //

        if (!Helper.isEmpty(asset.summaryLong)) {
            // middleCont is used only to give the inflated section layout params; the section is
            // added to bottomCont.
            s = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middleCont, false);

            TextViewBody t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, s, false);
            t.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            t.setText(dataStore.translate("_storyline_"));
            s.addView(t);

            t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            t.setText(asset.summaryLong);
            s.addView(t);

            bottomCont.addView(s);
        }

        //
        // Rating
        //

        if (asset.rating != null) {
            s = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middleCont, false);

            TextViewBody t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, s, false);
            t.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            t.setText(dataStore.translate("_parental_rating_"));
            s.addView(t);

            t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            t.setText(asset.rating.code);
            s.addView(t);

            bottomCont.addView(s);
        }

        //
        // Advisories
        //

        if (!Helper.isEmpty(asset.advisories)) {
            s = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middleCont, false);

            TextViewBody t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, s, false);
            t.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            t.setText(dataStore.translate("_advisories_"));
            s.addView(t);

            for (Advisory advisory : asset.advisories) {
                t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
                // Each advisory is written as "(code) name".
                t.setText("(" + advisory.code + ") " + advisory.name);
                s.addView(t);
            }

            bottomCont.addView(s);
        }

        //
        // Race Results
        //

        if (!Helper.isEmpty(asset.raceResults)) {
            s = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middleCont, false);

            TextViewBody t = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, s, false);
            t.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            t.setText(dataStore.translate("_race_results_"));
            s.addView(t);

            // The race results are built into the section by ComponentFactory under the translated
            // heading.
            componentFactory.addRaceResults(s, asset.raceResults, 0);
            bottomCont.addView(s);
        }

        //
        // Refresh
        //

        ScreenMgr.getInstance().refresh();
        // Runs after every section exists, so it sizes the poster created above and the columns
        // found by id.
        constructLayout();

        // The analytics screen name is the asset type and name joined by a colon.
        Helper.setAnalyticsScreen(getActivity(), asset.type + ":" + asset.name);

    }
}
