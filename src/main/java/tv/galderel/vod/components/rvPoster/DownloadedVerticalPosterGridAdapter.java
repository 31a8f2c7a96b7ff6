/*
 * Shows downloaded assets as a grid of vertical posters, each with an overlay describing its
 * download state. addItem, used by the constructor for each initial item, resolves the poster URL
 * before storing the item. onBindViewHolder sizes the tile from DisplayMgr's grid config, loads
 * the image, records the holder in boundHolders and then calls updateOverlayInfo.
 * updateOverlayInfo refreshes every recorded holder, not only the one just bound, taking each
 * holder's data from downloadItems at its current layout position. It does nothing unless
 * ScreenMgr's current screen name contains "DownloadsFr". Touches that end in ACTION_UP pass the
 * tile's item to the OnItemClickListener.
 */
package tv.galderel.vod.components.rvPoster;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.util.ArrayList;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialRippleLayout;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.download.AssetDownloadInfo;
import tv.galderel.vod.data.models.download.AssetDownloadItem;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class DownloadedVerticalPosterGridAdapter extends RecyclerView.Adapter<DownloadedVerticalPosterGridAdapter.SimpleViewHolder> {
    /**
     * Log tag for the debug line written on each updateOverlayInfo pass.
     */
    private static final String TAG = "DownloadedVerticalPosterGridAdapter";

    /**
     * Items in display order; addItem appends, and positions index straight into this list.
     */
    private ArrayList<AssetDownloadItem> downloadItems = new ArrayList<>();
    /**
     * Each bound holder is recorded once. updateOverlayInfo pairs each holder with the
     * downloadItems entry at its current position.
     */
    private ArrayList<SimpleViewHolder> boundHolders = new ArrayList<>();

    /**
     * Created from the first parent's context and reused for every later tile.
     */
    private LayoutInflater inflater;
    /**
     * The Activity given to the constructor, used only to set fonts on the overlay text views.
     */
    private Context context;

    /**
     * Receives the item when a touch on a tile ends; it is assigned after the initial items are
     * added.
     */
    private DownloadedVerticalPosterGridAdapter.OnItemClickListener itemClickListener;

    static class SimpleViewHolder extends RecyclerView.ViewHolder {

        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Binding again replaces the previous touch listener, so a recycled holder reports its new
         * item. Only ACTION_UP calls the listener. Because the handler returns false, the event is
         * not consumed and the ripple and other handlers still receive it.
         */
        public void bindClickListener(final AssetDownloadItem item, final DownloadedVerticalPosterGridAdapter.OnItemClickListener listener) {

            itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            listener.onItemClick(item);
                            break;
                        default:
                            break;
                    }
                    return false;
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        return downloadItems.size();
    }

    /**
     * Changes the item's asset in place by setting its imgUrl from the portrait and landscape
     * poster configs. downloadItem.asset must be non-null. Each call refreshes the whole list.
     */
    public void addItem(AssetDownloadItem downloadItem){
        Asset asset = downloadItem.asset;
        asset.imgUrl = Helper.getImageUrl(asset.images,
                DisplayMgr.getInstance().getDisplayConfig().portraitPoster,
                DisplayMgr.getInstance().getDisplayConfig().landscapePoster);
        downloadItems.add(downloadItem);
        notifyDataSetChanged();
    }

    /**
     * The context is stored before any item is added. The listener is stored only after the loop.
     */
    public DownloadedVerticalPosterGridAdapter(Activity activity, ArrayList<AssetDownloadItem> loadedItems,
                                               OnItemClickListener itemClickListener) {
        this.context = activity;

        for (AssetDownloadItem downloadItem : loadedItems) {
            addItem(downloadItem);
        }

        this.itemClickListener = itemClickListener;
    }

    /**
     * All tiles share one view type and one holder pool.
     */
    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        AssetDownloadItem assetDownloadItem = downloadItems.get(position);

        // Rebinding the touch listener on each bind keeps a recycled holder from reporting the
        // item it showed before.
        holder.bindClickListener(assetDownloadItem, itemClickListener);

        // RecyclerView reuses holders, so the contains check stops duplicates. The list grows to
        // at most the number of holders ever created.
        if (!boundHolders.contains(holder)) {
            boundHolders.add(holder);
        }

        double itemWidth = DisplayMgr.getInstance().getVerticalPosterWidth();
        // Rounds the configured spacing half up: 7.5 becomes floor(8.0) = 8, and 7.4 becomes 7.
        int spacingPx = (int)Math.floor(DisplayMgr.getInstance().getDisplayConfig().verticalGrid.spacing + 0.5);
        // Positions that are multiples of itemCount (0, itemCount, 2·itemCount, ...) keep their
        // full width, and all other tiles lose spacingPx. With itemCount 3 and spacing 8,
        // positions 0 and 3 are not narrowed, while 1, 2, 4 and 5 lose 8 px. itemCount must be
        // non-zero, or the modulo throws.
        int rowEndSpacing = (position % DisplayMgr.getInstance().getDisplayConfig().verticalGrid.itemCount == 0) ? 0 : spacingPx;
        RelativeLayout Container;
        Container = (RelativeLayout)holder.itemView.findViewById(R.id.rlPosterGridItem);

        // Example: itemWidth 180.6 rounds to 181, and position 1 then gets 181 − 8 = 173. The
        // height uses the unnarrowed width: 180.6 / aspect 0.675 = 267.56, plus 0.5, floored gives
        // 268. Narrowed tiles therefore keep full height.
        Container.getLayoutParams().width  = (int)Math.floor(itemWidth + 0.5) - rowEndSpacing;
        Container.getLayoutParams().height = (int)Math.floor(itemWidth /
                DisplayMgr.getInstance().getDisplayConfig().portraitPoster.aspect + 0.5);

        ImageView imageView = (ImageView)holder.itemView.findViewById(R.id.imgPoster);

        // Uses the URL resolved in addItem.
        ImageLoader.loadImageFitWidth(imageView, assetDownloadItem.asset.imgUrl);

        // Refreshes the overlays of all recorded holders, so each bind also updates the tiles
        // already on screen.
        updateOverlayInfo();
    }

    @Override
    public DownloadedVerticalPosterGridAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View posterView = inflater.inflate(R.layout.tmpl_poster_grid_item, parent, false);
        // The holder wraps the ripple layout built around the inflated poster view, not the poster
        // view itself.
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.on(posterView);
        builder.rippleOverlay(true);
        builder.rippleColor(UIConfigMgr.getInstance().getColors().rippleColor);
        // 0xFF000000 is opaque black in ARGB.
        builder.rippleBackground(0xFF000000);
        builder.rippleInAdapter(true);
        MaterialRippleLayout ripple = builder.create();

        DownloadedVerticalPosterGridAdapter.SimpleViewHolder holder = new DownloadedVerticalPosterGridAdapter.SimpleViewHolder(ripple);

        return holder;
    }

    /**
     * Public, so callers outside the adapter can refresh every tile's download text without
     * rebinding. Each holder is matched to its item by getLayoutPosition, so the text follows the
     * holder's current position.
     */
    public void updateOverlayInfo() {
        if (ScreenMgr.getInstance().currentScreen.contains("DownloadsFr")) {
            Log.d(TAG, "updateOverlayInfo");
            for (int i = 0; i < boundHolders.size(); i++) {
                try {
                    DownloadedVerticalPosterGridAdapter.SimpleViewHolder holder = boundHolders.get(i);
                    // When the holder has no valid position, the exception is caught per tile and
                    // the loop continues.
                    AssetDownloadItem downloadItem = downloadItems.get(holder.getLayoutPosition());
                    // The overlay's three text views are found inside llDownloadInfo, not in the
                    // root tile.
                    LinearLayout llMediaInfo = holder.itemView.findViewById(R.id.llDownloadInfo);
                    TextViewBody txtDownloadingName = llMediaInfo.findViewById(R.id.txtDownloadingAssetName);
                    TextViewBody txtDownloadingInfo = llMediaInfo.findViewById(R.id.txtDownloadInfo);
                    TextViewBody txtDownloadPercentage = llMediaInfo.findViewById(R.id.txtDownloadPercentage);
                    DataStore data = DataStore.getInstance();

                    txtDownloadingName.setText(downloadItem.asset.name);
                    txtDownloadingName.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                    txtDownloadingName.setVisibility(View.VISIBLE);

                    txtDownloadingInfo.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                    // Fonts and single-line ellipsizing are applied on every pass, before the
                    // state branches choose the texts.
                    txtDownloadingInfo.setFont(context, "MONTSERRAT_SEMI_BOLD");
                    txtDownloadingInfo.setSingleLine();
                    txtDownloadingInfo.setEllipsize(TextUtils.TruncateAt.END);

                    txtDownloadPercentage.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                    txtDownloadPercentage.setFont(context, "MONTSERRAT_SEMI_BOLD");
                    txtDownloadPercentage.setSingleLine();
                    txtDownloadPercentage.setEllipsize(TextUtils.TruncateAt.END);

                    AssetDownloadInfo assetDownloadInfo = downloadItem.downloadInfo;
                    // The checks run in order and the first match wins. If the three counts sum to
                    // more than 1, for example 1 completed and 1 scheduled (sum 2), the tile shows
                    // "_Multiple_Downloads_". The single-count branches run only when the sum is
                    // at most 1. If all counts are zero, no branch matches and the overlay views
                    // are left as they were.
                    if (assetDownloadInfo.completedCnt + assetDownloadInfo.activeCnt + assetDownloadInfo.scheduledCnt > 1) {
                        txtDownloadingInfo.setText(data.translate("_Multiple_Downloads_"));
                        txtDownloadPercentage.setVisibility(View.GONE);
                        txtDownloadPercentage.setVisibility(View.GONE);
                        txtDownloadingInfo.setVisibility(View.VISIBLE);
                        llMediaInfo.setVisibility(View.VISIBLE);
                    } else if (assetDownloadInfo.completedCnt == 1) {
                        // The download is looked up by the current user and asset id. If it is
                        // null, the size text is left untouched, but the "_Downloaded_" label is
                        // still set.
                        HSSDownload download = DeodServiceClient.getInstance().getDownloadMgr().getDownload(AuthMgr.getUser(), downloadItem.asset.id);
                        if (download != null) {
                            // getSize() is divided by 1,000,000 and the result truncated, so
                            // 2,499,999,999 shows as "2499MB".
                            txtDownloadPercentage.setText( (int)(download.getSize() / 1000000) + "MB");
                            // When Helper.isEnabled() returns true, the size text is set but
                            // hidden.
                            if (Helper.isEnabled()) {
                                txtDownloadPercentage.setVisibility(View.GONE);
                            } else {
                                txtDownloadPercentage.setVisibility(View.VISIBLE);
                            }
                        }
                        txtDownloadingInfo.setText(data.translate("_Downloaded_"));
                        txtDownloadingInfo.setVisibility(View.VISIBLE);
                        llMediaInfo.setVisibility(View.VISIBLE);
                    } else if (assetDownloadInfo.activeCnt == 1) {
                        HSSDownload download = DeodServiceClient.getInstance().getDownloadMgr().getDownload(AuthMgr.getUser(), downloadItem.asset.id);
                        if (download != null) {
                            // A download that reports finished and DONE is shown as downloaded,
                            // with its size.
                            if (download.getStatus() == HSSDownloadStatus.STATUS_FINISHED &&
                                    download.getState() == HSSDownloadState.DONE) {
                                txtDownloadingInfo.setText(data.translate("_Downloaded_"));
                                txtDownloadPercentage.setText((int)(download.getSize() / 1000000) + "MB");
                                txtDownloadPercentage.setVisibility(View.VISIBLE);
                                txtDownloadingInfo.setVisibility(View.VISIBLE);
                                llMediaInfo.setVisibility(View.VISIBLE);
                            } else if (download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                                if (download.getState() == HSSDownloadState.RUNNING) {
                                    txtDownloadingInfo.setText(data.translate("_Downloading_"));
                                    // The cast truncates, so 42.9 shows as "42%".
                                    txtDownloadPercentage.setText((int)download.getPercentComplete() + "%");
                                    txtDownloadPercentage.setVisibility(View.VISIBLE);
                                    txtDownloadingInfo.setVisibility(View.VISIBLE);
                                    llMediaInfo.setVisibility(View.VISIBLE);
                                } else if (download.getState() == HSSDownloadState.PAUSED) {
                                    txtDownloadingInfo.setText(data.translate("_Paused_Download_"));
                                    txtDownloadPercentage.setVisibility(View.GONE);
                                    txtDownloadPercentage.setVisibility(View.GONE);
                                    txtDownloadingInfo.setVisibility(View.VISIBLE);
                                    llMediaInfo.setVisibility(View.VISIBLE);
                                } else if (download.getState() == HSSDownloadState.WAITING) {
                                    // A WAITING download that carries an error is shown as failed.
                                    // Without an error it shows the waiting label and its current
                                    // percentage.
                                    if (download.getError() != null) {
                                        txtDownloadingInfo.setText(data.translate("_Failed_Download_"));
                                        txtDownloadPercentage.setVisibility(View.GONE);
                                        txtDownloadPercentage.setVisibility(View.GONE);
                                        txtDownloadingInfo.setVisibility(View.VISIBLE);
                                        llMediaInfo.setVisibility(View.VISIBLE);
                                    } else {
                                        txtDownloadingInfo.setText(data.translate("_Waiting_"));
                                        txtDownloadPercentage.setText((int)download.getPercentComplete() + "%");
                                        txtDownloadPercentage.setVisibility(View.VISIBLE);
                                        txtDownloadingInfo.setVisibility(View.VISIBLE);
                                        llMediaInfo.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else if (download.getError() != null) {
                                txtDownloadingInfo.setText(data.translate("_Failed_Download_"));
                                txtDownloadPercentage.setVisibility(View.GONE);
                                txtDownloadPercentage.setVisibility(View.GONE);
                                txtDownloadingInfo.setVisibility(View.VISIBLE);
                                llMediaInfo.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (assetDownloadInfo.scheduledCnt == 1) {
                        txtDownloadingInfo.setText(data.translate("_Scheduled_Download_"));
                        txtDownloadPercentage.setVisibility(View.GONE);
                        txtDownloadPercentage.setVisibility(View.GONE);
                        txtDownloadingInfo.setVisibility(View.VISIBLE);
                        llMediaInfo.setVisibility(View.VISIBLE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The touch handler ignores the boolean this returns.
     */
    public interface OnItemClickListener {

        boolean onItemClick(AssetDownloadItem downloadItem);
    }
}
