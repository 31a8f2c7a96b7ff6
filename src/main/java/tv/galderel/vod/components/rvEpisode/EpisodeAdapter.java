/*
 * Drives an expandable episode list: each group row shows an episode's title and heading with an
 * expand indicator, and its child row shows the summary, the video buttons built by
 * ComponentFactory and, when the asset has pay plans but no entitlements, a pay plan list. Binding
 * a child also stores that child, its button row and its buttons in adapter fields, which
 * refreshDownloadStatus later reads to relabel each button from the download service and the
 * scheduled downloads. Refreshes therefore act only on the most recently bound child and do
 * nothing before any child has been bound. When the finished-download count no longer fits the
 * shown buttons, the button row is rebuilt instead of relabelled.
 */
package tv.galderel.vod.components.rvEpisode;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.util.ArrayList;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.ExpandableItemIndicator;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvVideoButton.VideoButton;
import tv.galderel.vod.data.Common;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.download.ScheduledDownload;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class EpisodeAdapter extends AbstractExpandableItemAdapter<EpisodeAdapter.MyGroupViewHolder, EpisodeAdapter.MyChildViewHolder> {
    private static final String TAG = EpisodeAdapter.class.getSimpleName();
    /**
     * findViewById gives null for an id a layout lacks, so group and child holders can share these
     * fields whether or not their layout has every view.
     */
    public abstract static class MyBaseViewHolder extends AbstractExpandableItemViewHolder {
        public FrameLayout containerFrame;
        public TextViewBody titleText;
        public TextViewBody headingText;
        public TextViewBody shortSummaryText;
        public LinearLayout buttonsContainer;

        public LinearLayout payPlansContainer;

        public MyBaseViewHolder(View itemView) {
            super(itemView);
            containerFrame = (FrameLayout) itemView.findViewById(R.id.container);
            titleText = (TextViewBody) itemView.findViewById(R.id.txtEpisodeTitle);
            headingText = (TextViewBody) itemView.findViewById(R.id.txtHeading);
            shortSummaryText = (TextViewBody) itemView.findViewById(R.id.txtShortSummary);
            buttonsContainer = (LinearLayout) itemView.findViewById(R.id.llVideoButtons);

            payPlansContainer = (LinearLayout) itemView.findViewById(R.id.llPayPlans);
        }
    }

    public static class MyGroupViewHolder extends MyBaseViewHolder {
        /**
         * Shows the expanded or collapsed state; it is only updated in onBindGroupViewHolder.
         */
        public ExpandableItemIndicator indicator;

        public MyGroupViewHolder(View v) {
            super(v);
            indicator = (ExpandableItemIndicator) v.findViewById(R.id.indicator);
        }
    }

    public static class MyChildViewHolder extends MyBaseViewHolder {
        public MyChildViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Set to each button's MaterialItem in turn during updateDownloadStatus.
     */
    private MaterialItem currentButton = null;
    private AbstractEpisodeExpandableDataProvider dataProvider;
    private ComponentFactory componentFactory;
    private DataStore dataStore;
    /**
     * The child bound last by onBindChildViewHolder; each child bind overwrites it, and
     * updateDownloadStatus and rebuildButtons act only on it.
     */
    private AbstractEpisodeExpandableDataProvider.ChildData selectedChild;
    /**
     * Buttons of that child, replaced by rebuildButtons; null until the first child bind, which
     * makes refreshes return early.
     */
    private ArrayList<VideoButton> videoButtons;
    /**
     * Button row of the last bound child's holder.
     */
    private LinearLayout buttonContainer;
    /**
     * These three, like the arrow icon, point at the views inside the button being processed in
     * the update loop.
     */
    private TextViewBody statusText;
    private TextViewBody progressText;
    private ImageView arrowIcon;

    public EpisodeAdapter(Activity activity, AbstractEpisodeExpandableDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        this.dataStore = DataStore.getInstance();
        this.componentFactory = ComponentFactory.getInstance();

        // ExpandableItemAdapter requires stable ID, and also
        // have to implement the getGroupId()/getChildId() methods appropriately.
        setHasStableIds(true);
    }

    @Override
    public int getGroupCount() {
        return dataProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return dataProvider.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // This method need to return unique value within all group items.
        return dataProvider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // This method need to return unique value within the group.
        return dataProvider.getChildItem(groupPosition, childPosition).getChildId();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Each level uses one layout, so groups and children each report a single view type.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.tmpl_episode_info, parent, false);

        // The divider color is applied once per created holder, not on each bind.
        View divider = view.findViewById(R.id.divider);
        Helper.setBackgroundKeepPadding(divider, new ColorDrawable(UIConfigMgr.getInstance().getColors().dividerColor));

        return new MyGroupViewHolder(view);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.tmpl_episode_content, parent, false);

        Helper.setDefaultBackground(view);
        return new MyChildViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        // group data
        final AbstractEpisodeExpandableDataProvider.GroupData group = dataProvider.getGroupItem(groupPosition);

        // set text
        holder.titleText.setText(group.getTitle());
        holder.headingText.setText(group.getHeading());

        // mark as clickable
        holder.itemView.setClickable(true);

        // set the expansion state indicator
        final int expandState = holder.getExpandStateFlags();

        // highest bit: state is set; bit 3: state changed; bit 2: expanded
        if ((expandState & 0x80000000) != 0) {
            // Example: flags 0x8000000C give animate and expanded both true; without the top bit
            // the indicator keeps what it showed for this holder before.
            final boolean animate = ((expandState & 8) != 0);
            final boolean isExpanded = ((expandState & 4) != 0);
            holder.indicator.setExpandedState(isExpanded, animate);
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // check is enabled
        final AbstractEpisodeExpandableDataProvider.GroupData group = dataProvider.getGroupItem(groupPosition);
        // A locked group never toggles; otherwise, since binding always marks the row clickable,
        // the enabled flag decides.
        if (group.isLocked())
            return false;

        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }

    private void rebuildButtons() {
        // Clears the last bound child's button row and builds new buttons from its asset, so both
        // the views and videoButtons match the current download state.
        buttonContainer.removeAllViews();
        this.videoButtons = componentFactory.addVideoButtons(buttonContainer, selectedChild.getAsset());
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder,
                                      int groupPosition,
                                      int childPosition,
                                      int viewType) {
        // Overwrites the shared child; the fields set in this method are what later refreshes
        // update.
        selectedChild = dataProvider.getChildItem(groupPosition, childPosition);
        final Asset asset = selectedChild.getAsset();

        // Recycled holders keep their previous pay plans and buttons, so both containers are
        // cleared and hidden before refilling.
        holder.payPlansContainer.removeAllViews();
        holder.payPlansContainer.setVisibility(View.GONE);

        buttonContainer = holder.buttonsContainer;
        buttonContainer.removeAllViews();
        buttonContainer.setVisibility(View.GONE);

        holder.shortSummaryText.setText(selectedChild.getAsset().summaryShort);

        // The new buttons replace videoButtons, so a refresh now works on this child's buttons.
        videoButtons = componentFactory.addVideoButtons(buttonContainer, asset);

        // Pay plans are listed only when the asset has no entitlements and at least one plan.
        if (Helper.isEmpty(selectedChild.getAsset().entitlements) && !Helper.isEmpty(selectedChild.getAsset().payPlans)) {
            holder.payPlansContainer.removeAllViews();

            // Each plan is stamped with the asset's id before the list is built from them.
            for (int i = 0; i < selectedChild.getAsset().payPlans.size(); ++i) {
                selectedChild.getAsset().payPlans.get(i).setAssetId(asset.id);
            }

            ComponentFactory.getInstance().createPayPlanList(holder.payPlansContainer, selectedChild.getAsset().payPlans);
            holder.payPlansContainer.setVisibility(View.VISIBLE);
        }
    }

    public void refreshDownloadStatus(Activity activity) {
        // Public entry point to the status update; it needs a prior child bind to do anything.
        updateDownloadStatus(activity);
    }

    private void updateDownloadStatus(Activity activity) {
        final DeodService deodService = DeodServiceClient.getInstance().getService();

        if (videoButtons == null)
            return;

        // True when any current button is the cancel/remove-download type; the check in the loop
        // compares this with the finished-download count.
        boolean hasRemoveDownload = false;
        for(VideoButton videoButton : videoButtons) {
            if (videoButton.getButtonType() == Common.ButtonType.BTN_DOWNLOAD_CANCEL_REMOVE)
                hasRemoveDownload = true;
        }

        for (VideoButton videoButton : videoButtons) {
            // Locates the title, status, progress and arrow views inside this button's view for
            // the labels set below.
            currentButton = videoButton.materialItem;
            TextViewBody materialItemTitle = (TextViewBody) currentButton.view.findViewById(R.id.txtFirst);
            statusText = (TextViewBody) currentButton.view.findViewById(R.id.txtSecond);
            progressText = (TextViewBody) currentButton.view.findViewById(R.id.txtThird);
            arrowIcon = (ImageView) currentButton.view.findViewById(R.id.imgRightArrow);

            // Rebuild the buttons when the downloaded state of the asset no longer matches them
            if (deodService.getFinishedDownloadCount(AuthMgr.getUser(), selectedChild.getAsset().id) > 0) {
                // This test does not depend on the loop's button, so a rebuild can only happen on
                // the first pass; the return skips all labels, which the next refresh draws on the
                // new buttons. Example: one finished download and no remove button triggers a
                // rebuild.
                if (!hasRemoveDownload) {
                    rebuildButtons();
                    return;
                }
            } else {
                if (hasRemoveDownload) {
                    rebuildButtons();
                    return;
                }
            }

            // Buttons without asset videos keep their labels untouched.
            if (videoButton.getAssetVideos().size() > 0) {
                HSSDownload hssDownload = null;
                ScheduledDownload scheduledDownload = null;
                AssetVideo assetVideo = null;

                // Stops at the first asset video that has a download or a scheduled download; if
                // none has, both stay null and assetVideo ends as the last one.
                for (AssetVideo assetVideo_ : videoButton.getAssetVideos()) {
                    assetVideo = assetVideo_;
                    hssDownload = deodService.findVideoDownload(AuthMgr.getUser(), assetVideo);
                    scheduledDownload = UserDataMgr.getInstance().getScheduledDownload(activity, AuthMgr.getUser(), assetVideo);

                    if (hssDownload != null || scheduledDownload != null)
                        break;
                }

                // A download known to the service takes precedence over a scheduled entry for the
                // same video.
                if (hssDownload != null) {
                    DownloadableVideoData downloadableVideoData = (DownloadableVideoData) hssDownload.getSerializableExtra();

                    Log.d(TAG, "downloadableVideoData.asset.name: " + downloadableVideoData.asset.name);
                    Log.d(TAG, "downloadableVideoData.assetVideo.videoRole: " + downloadableVideoData.assetVideo.videoRole);

                    // When the stored video role differs from the matched video's role, the whole
                    // update returns, leaving this and any later buttons as they were.
                    if (!downloadableVideoData.assetVideo.videoRole.contentEquals(assetVideo.videoRole))
                        return;
                    else {
                        Log.d(TAG, "-----------------------------------------------------------");
                        Log.d(TAG, "asset.name: " + downloadableVideoData.asset.name);
                        Log.d(TAG, "assetVideo.videoRole: " + downloadableVideoData.assetVideo.videoRole);
                        Log.d(TAG, "assetVideo.streamUrl: " + downloadableVideoData.assetVideo.streamUrl);
                        Log.d(TAG, "-----------------------------------------------------------");
                        Log.d(TAG, "download.getStatus(): " + hssDownload.getStatus());
                        Log.d(TAG, "download.getState(): " + hssDownload.getState());
                        Log.d(TAG, "download.getPercentComplete(): " + hssDownload.getPercentComplete());
                        if (hssDownload.getError() != null)
                            Log.d(TAG, "download.getError().type: " + hssDownload.getError().type);
                        Log.d(TAG, "-----------------------------------------------------------");

                        // Without an error, only four state and status pairs change the labels;
                        // any other pair keeps whatever this button showed before.
                        if (hssDownload.getError() == null) {
                            if (hssDownload.getState() == HSSDownloadState.DONE && hssDownload.getStatus() == HSSDownloadStatus.STATUS_FINISHED) {
                                statusText.setText(dataStore.translate("_Downloaded_"));
                                statusText.setTextColor(UIConfigMgr.getInstance().getColors().secondaryTextColor);
                                statusText.setVisibility(View.VISIBLE);
                                progressText.setText("0%");
                                progressText.setVisibility(View.GONE);
                                arrowIcon.setVisibility(View.VISIBLE);
                            } else if (hssDownload.getState() == HSSDownloadState.RUNNING && hssDownload.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                                statusText.setText(dataStore.translate("_Downloading_"));
                                statusText.setTextColor(UIConfigMgr.getInstance().getColors().secondaryTextColor);
                                statusText.setVisibility(View.VISIBLE);
                                // The int cast drops any fraction, so 42.7 shows as 42%.
                                progressText.setText((int) hssDownload.getPercentComplete() + "%");
                                progressText.setVisibility(View.VISIBLE);
                                arrowIcon.setVisibility(View.VISIBLE);

                                // The watch options dialog is rebuilt only while it exists, has
                                // option type 0, is not dismissed and the service reports this
                                // download as the current one.
                                if (DialogDownloadWatchOptions.getInstance().getDialog() != null
                                        && DialogDownloadWatchOptions.getInstance().getOptionType() == 0
                                        && !DialogDownloadWatchOptions.getInstance().isDismissed()) {
                                    if (deodService.isCurrentDownload(hssDownload))
                                        DialogDownloadWatchOptions.getInstance().rebuildOptions();
                                }
                            } else if (hssDownload.getState() == HSSDownloadState.WAITING && hssDownload.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                                statusText.setText(dataStore.translate("_Waiting_"));
                                statusText.setTextColor(UIConfigMgr.getInstance().getColors().secondaryTextColor);
                                statusText.setVisibility(View.VISIBLE);
                                progressText.setText((int) hssDownload.getPercentComplete() + "%");
                                progressText.setVisibility(View.VISIBLE);
                                arrowIcon.setVisibility(View.VISIBLE);
                            } else if (hssDownload.getState() == HSSDownloadState.PAUSED) {
                                statusText.setText(dataStore.translate("_Paused_Download_"));
                                statusText.setTextColor(UIConfigMgr.getInstance().getColors().secondaryTextColor);
                                statusText.setVisibility(View.VISIBLE);
                                // Paused keeps the percentage text up to date but hides it.
                                progressText.setText((int) hssDownload.getPercentComplete() + "%");
                                progressText.setVisibility(View.GONE);
                                arrowIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Any error shows the failed label whatever the state, and hides the
                            // progress.
                            statusText.setText(dataStore.translate("_Failed_Download_"));
                            statusText.setTextColor(UIConfigMgr.getInstance().getColors().secondaryTextColor);
                            statusText.setVisibility(View.VISIBLE);
                            progressText.setVisibility(View.GONE);
                            arrowIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (scheduledDownload != null) {
                    // A scheduled download with no service download shows the scheduled label and
                    // no progress.
                    statusText.setText(dataStore.translate("_Scheduled_Download_"));
                    statusText.setTextColor(UIConfigMgr.getInstance().getColors().secondaryTextColor);
                    statusText.setVisibility(View.VISIBLE);
                    progressText.setText("0%");
                    progressText.setVisibility(View.GONE);
                    arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    // With neither a download nor a schedule, the label reads as downloadable,
                    // dimmed to 40% alpha of the secondary text color; the plain color set on the
                    // next line is overwritten right after.
                    statusText.setText(dataStore.translate("_Downloadable_"));
                    statusText.setTextColor(UIConfigMgr.getInstance().getColors().secondaryTextColor);
                    statusText.setTextColor(Helper.withAlpha(UIConfigMgr.getInstance().getColors().secondaryTextColor, 0.4F));
                    statusText.setVisibility(View.VISIBLE);
                    progressText.setText("0%");
                    progressText.setVisibility(View.GONE);
                    arrowIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
