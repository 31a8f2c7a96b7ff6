/*
 * Shows a list of assets as fixed-size grid tiles, sized and given images from the display
 * configuration picked by a poster type. The constructor settles aspect ratio, image-config order,
 * item width and spacing first, then feeds each asset through addAsset, which stores a resolved
 * image URL on the asset itself. onBindViewHolder sizes each tile, paints a placeholder, loads the
 * image, shows name, time-left and watch-progress overlays depending on the current screen name,
 * and records the holder. Every bind then calls refreshDownloadInfo, which on the downloads screen
 * walks all recorded holders and maps each one back to its asset by adapter position to show
 * download status.
 */
package tv.galderel.vod.components.rvPoster;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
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
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class VerticalPosterGridAdapter extends RecyclerView.Adapter<VerticalPosterGridAdapter.SimpleViewHolder> {

    /**
     * The holder caches no child views; each bind looks its children up by id inside the ripple
     * wrapper.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder
    {
        SimpleViewHolder(View itemView)
        {
            super(itemView);
        }

        public void bindClickListener(final Asset asset, final OnItemClickListener listener)
        {
            // The callback runs on every ACTION_UP delivered to the item, and its boolean result
            // is ignored; a rebind replaces the previous listener, so the tile reports the asset
            // it was last bound to.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        listener.onItemClick(asset);
                    }
                    // Returning false leaves the event unconsumed, so the ripple wrapper and the
                    // view's own handling still receive it.
                    return false;
                }
            });
        }
    }

    /**
     * Created once, from the context of the first parent passed to onCreateViewHolder.
     */
    private LayoutInflater inflater;
    private ArrayList<Asset> assets = new ArrayList<>();
    private ArrayList<SimpleViewHolder> holders = new ArrayList<>();
    private Context context;
    private OnItemClickListener clickListener;

    /**
     * The four fields below are fixed in the constructor and read by every later addAsset and
     * bind, so they must be set before the first asset is added.
     */
    private double itemWidth;
    private double aspectRatio;
    private float spacing;
    /**
     * Order of configs passed to Helper.getImageUrl: portrait first by default, landscape first
     * for "poster-landscape", the logo config alone for "logo".
     */
    private DisplayMgr.ImageConfig[] imageConfigs;

    public interface OnItemClickListener {
        boolean onItemClick(Asset asset);
    }

    public VerticalPosterGridAdapter(Activity context, ArrayList<Asset> assets, String posterType, OnItemClickListener listener)
    {
        this.context = context;

        // Portrait poster values are the defaults; the switch below only overrides them.
        aspectRatio = DisplayMgr.getInstance().getConfig().poster.aspect;
        imageConfigs = new DisplayMgr.ImageConfig[]{DisplayMgr.getInstance().getConfig().poster, DisplayMgr.getInstance().getConfig().posterLandscape};

        itemWidth = DisplayMgr.getInstance().getPosterItemWidth();
        spacing = DisplayMgr.getInstance().getConfig().posterGrid.spacing;

        // A posterType that Helper.isEmpty rejects, or any value not named in a case, keeps the
        // portrait defaults.
        if(!Helper.isEmpty(posterType))
        {
            switch (posterType)
            {
                case "poster-landscape":
                    aspectRatio = DisplayMgr.getInstance().getConfig().posterLandscape.aspect;
                    imageConfigs = new DisplayMgr.ImageConfig[]{DisplayMgr.getInstance().getConfig().posterLandscape, DisplayMgr.getInstance().getConfig().poster};

                    itemWidth = DisplayMgr.getInstance().getPosterLandscapeItemWidth();
                    spacing = DisplayMgr.getInstance().getConfig().posterLandscapeGrid.spacing;

                    break;
                // Logo tiles take the logo aspect ratio and image config but keep the portrait
                // poster width and spacing.
                case "logo":
                    aspectRatio = DisplayMgr.getInstance().getConfig().logo.aspect;
                    imageConfigs = new DisplayMgr.ImageConfig[]{DisplayMgr.getInstance().getConfig().logo};

                    itemWidth = DisplayMgr.getInstance().getPosterItemWidth();
                    spacing = DisplayMgr.getInstance().getConfig().posterGrid.spacing;
                    break;
                default:
                    break;
            }
        }

        // Assets are added one by one after the configs are settled, so each gets its imgUrl from
        // the chosen configs; the passed list is not kept, but its Asset objects are changed.
        for (Asset asset: assets)
        {
            addAsset(asset);
        }

        // Set after the loop; the listener is only read at bind time, so the adds above do not
        // need it.
        clickListener = listener;
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        if (inflater == null)
        {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View view = inflater.inflate(R.layout.tmpl_poster_grid_item, parent, false);

        // The ripple wrapper becomes the holder's itemView, so the findViewById calls in bind
        // search inside it.
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.with(view);
        builder.rippleOverlay(true);
        builder.rippleColor(UIConfigMgr.getInstance().getColors().rippleColor);
        builder.rippleBackground(Color.BLACK);
        builder.rippleHover(true);
        return new SimpleViewHolder(builder.create());
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every item uses the same layout, so one view type serves all positions.
        return 0;
    }

   public void addAsset(Asset asset)
    {
        // Overwrites any imgUrl already on the asset.
        asset.imgUrl = Helper.getImageUrl(asset.images, imageConfigs);
        assets.add(asset);
        // A full data change is notified per call, so building with n assets issues n full
        // notifications.
        notifyDataSetChanged();
    }

    /**
     * Empties only the asset list; no notify is made here and the recorded holders stay.
     */
    public void clear()
    {
        assets.clear();
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position)
    {
        Asset asset = assets.get(position);

        holder.bindClickListener(asset, clickListener);
        // holders gains one entry per bind, including rebinds of recycled holders.
        // refreshDownloadInfo pairs each holder with the asset at its adapter position.
        holders.add(holder);

        // Every item except the first of a row leaves room for the spacing
        int margin = 0;
        // With itemCount 3, positions 0, 3 and 6 get no margin; with spacing 7.6 every other
        // position gets floor(8.1) = 8 pixels.
        if(position % DisplayMgr.getInstance().getConfig().posterGrid.itemCount != 0)
            margin = (int)Math.floor(spacing + 0.5);

        RelativeLayout layout = ((RelativeLayout)holder.itemView.findViewById(R.id.rlPosterGridItem));

        // Adding 0.5 before flooring rounds half up: itemWidth 120.4 gives 120, minus an 8 margin
        // gives 112. Height uses the full itemWidth, so all tiles share one height: 120.4 / 0.667
        // is about 180.5, rounded to 181.
        layout.getLayoutParams().width = (int)Math.floor(itemWidth + 0.5) - margin;
        layout.getLayoutParams().height = (int)Math.floor((itemWidth / aspectRatio) + 0.5);

        ImageView imgPoster = ((ImageView) holder.itemView.findViewById(R.id.imgPoster));

        // Placeholder behind the image: the configured placeholder colour tinted with half-alpha
        // white through SRC_ATOP, set by a helper that keeps the ImageView's padding.
        int color = UIConfigMgr.getInstance().getColors().imagePlaceholderColor;
        ColorDrawable drawable = new ColorDrawable();
        drawable.setColor(color);
        drawable.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(Color.WHITE, 0.5f), PorterDuff.Mode.SRC_ATOP));
        Helper.setBackgroundKeepPadding(imgPoster, drawable);

        ImageLoader.loadImage(imgPoster, asset.imgUrl);
        ImageLoader.loadImageFitWidth(imgPoster, asset.imgUrl);

        // The overlays below are chosen by substring match on the current screen's name.
        String screen = ScreenMgr.getInstance().currentScreen;

        // The name overlay needs both the overlayInfo flag and one of the three screen names; the
        // three blocks do the same work and differ only in the name matched.
        if (DisplayMgr.getInstance().getConfig().posterGrid.overlayInfo)
        {
            if (screen.contains("VodCollectionFr"))
            {
                LinearLayout llVodTextContainer = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
                TextViewBody txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);

                txtAssetName.setText(asset.name);
                txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().assetNameColor);
                txtAssetName.setVisibility(View.VISIBLE);
                llVodTextContainer.setVisibility(View.VISIBLE);
            }

            if (screen.contains("SearchFr"))
            {
                LinearLayout llVodTextContainer = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
                TextViewBody txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);

                txtAssetName.setText(asset.name);
                txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().assetNameColor);
                txtAssetName.setVisibility(View.VISIBLE);
                llVodTextContainer.setVisibility(View.VISIBLE);
            }

            if (screen.contains("PlaylistFr"))
            {
                LinearLayout llVodTextContainer = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
                TextViewBody txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);

                txtAssetName.setText(asset.name);
                txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().assetNameColor);
                txtAssetName.setVisibility(View.VISIBLE);
                llVodTextContainer.setVisibility(View.VISIBLE);
            }
        }

        // Rented/owned tiles show the name and time left whatever the overlayInfo flag says.
        if (screen.contains("RentedOwnedFr"))
        {
            LinearLayout llVodTextContainer = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
            TextViewBody txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);
            TextViewBody txtTimeCountLeft = (TextViewBody) holder.itemView.findViewById(R.id.txtTimeLeft);

            txtAssetName.setText(asset.name);

            String timeRemaining = DataStore.getInstance().translate("_Expired_");
            // expiresIn is split as seconds: 3725 gives 01:02:05. Zero or negative keeps the
            // translated "_Expired_" text; hours above 99 print in full, since %02d only pads.
            if(asset.expiresIn > 0)
            {
                int hours = asset.expiresIn/3600;
                int minutes = (asset.expiresIn%3600)/60;
                int seconds = asset.expiresIn%60;
                timeRemaining = DataStore.getInstance().translate("_Time_left_") + ": " + String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }

            txtTimeCountLeft.setText(timeRemaining);
            txtAssetName.setVisibility(View.VISIBLE);
            txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().assetNameColor);

            txtTimeCountLeft.setVisibility(View.VISIBLE);
            txtTimeCountLeft.setTextColor(UIConfigMgr.getInstance().getColors().assetNameColor);

            llVodTextContainer.setVisibility(View.VISIBLE);
        }

        // A positive watched percent shows a progress bar with a white track and the configured
        // progress colour.
        int percent = asset.getWatchedPercent();
        if (percent > 0)
        {
            ProgressBar loadingBar = (ProgressBar) holder.itemView.findViewById(R.id.loadingBar);
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
            loadingBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            loadingBar.setProgressTintList(ColorStateList.valueOf(UIConfigMgr.getInstance().getColors().progressColor));
            loadingBar.setProgress(percent);
        }
        else
        {
            // Hiding the bar explicitly keeps a recycled holder from showing the previous asset's
            // progress.
            holder.itemView.findViewById(R.id.loadingBar).setVisibility(View.GONE);
        }

        // Each bind refreshes download info for every recorded holder, not just this one.
        refreshDownloadInfo();
    }

    @Override
    public int getItemCount()
    {
        return assets.size();
    }

    /**
     * Public so download status can be redrawn without a rebind; it does nothing unless the
     * current screen name contains "DownloadsFr".
     */
    public void refreshDownloadInfo()
    {
        String screen = ScreenMgr.getInstance().currentScreen;
        if (screen.contains("DownloadsFr"))
        {
            for(int i = 0; i < holders.size(); i++)
            {
                try
                {
                    SimpleViewHolder holder = holders.get(i);
                    int position = holder.getAdapterPosition();
                    // A holder no longer tied to an adapter position is skipped.
                    if (position == RecyclerView.NO_POSITION)
                        continue;
                    // A position past the end of assets throws here; the catch below drops only
                    // this holder and the loop goes on.
                    Asset asset = assets.get(position);
                    // A minimal video built from the asset, with empty stream URL and role, serves
                    // only as the key for looking up the current user's download.
                    AssetVideo video = new AssetVideo();
                    video.id = asset.id;
                    video.name = asset.name;
                    video.streamUrl = "";
                    video.videoRole = "";
                    video.asset = asset;
                    HSSDownload mHSSDownload = DeodServiceClient.getInstance().getDownloadMgr().getDownload(AuthMgr.getUser(), video);
                    // With no download for this asset, the tile's download views are left
                    // untouched.
                    if(mHSSDownload != null)
                    {
                        LinearLayout llDownloadInfo = (LinearLayout) holder.itemView.findViewById(R.id.llDownloadInfo);
                        TextViewBody txtDownloadingAssetName = (TextViewBody) llDownloadInfo.findViewById(R.id.txtDownloadingAssetName);
                        TextViewBody txtDownloadInfo = (TextViewBody) llDownloadInfo.findViewById(R.id.txtDownloadInfo);
                        TextViewBody txtDownloadPercentage = (TextViewBody) llDownloadInfo.findViewById(R.id.txtDownloadPercentage);

                        DataStore dataStore = DataStore.getInstance();

                        txtDownloadingAssetName.setText(asset.name);
                        txtDownloadingAssetName.setTextColor(UIConfigMgr.getInstance().getColors().assetNameColor);
                        txtDownloadingAssetName.setVisibility(View.VISIBLE);

                        // A running download shows the downloading text and the percent cast to
                        // int, so 57.9 shows as "57%".
                        if(mHSSDownload.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING && mHSSDownload.getState() == HSSDownloadState.RUNNING)
                        {
                            txtDownloadInfo.setText(dataStore.translate("_Downloading_"));
                            txtDownloadInfo.setTextColor(UIConfigMgr.getInstance().getColors().downloadInfoColor);
                            txtDownloadInfo.setFont(context, "MONTSERRAT_SEMI_BOLD");

                            txtDownloadPercentage.setText((int)mHSSDownload.getPercentComplete() + "%");
                            txtDownloadPercentage.setTextColor(UIConfigMgr.getInstance().getColors().downloadInfoColor);
                            txtDownloadPercentage.setFont(context, "MONTSERRAT_SEMI_BOLD");

                            txtDownloadPercentage.setVisibility(View.VISIBLE);
                            txtDownloadInfo.setVisibility(View.VISIBLE);
                            llDownloadInfo.setVisibility(View.VISIBLE);
                        }
                        else if((mHSSDownload.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING && mHSSDownload.getState() == HSSDownloadState.PAUSED) ||
                                (mHSSDownload.getState() == HSSDownloadState.WAITING))
                        {
                            // A paused download still in the downloading status, or any waiting
                            // one, shows the failed-try-again text with the percent hidden.
                            txtDownloadInfo.setText(dataStore.translate("_Download_Failed_Try_Again_"));
                            txtDownloadInfo.setTextColor(UIConfigMgr.getInstance().getColors().downloadInfoColor);
                            txtDownloadInfo.setFont(context, "MONTSERRAT_SEMI_BOLD");
                            txtDownloadPercentage.setVisibility(View.GONE);
                            txtDownloadInfo.setVisibility(View.VISIBLE);
                            llDownloadInfo.setVisibility(View.VISIBLE);
                        }
                        else if(mHSSDownload.getStatus() == HSSDownloadStatus.STATUS_FINISHED)
                        {
                            // A finished download shows the info block with both texts hidden,
                            // leaving only the name; any other status and state pair leaves these
                            // views as they were.
                            txtDownloadInfo.setVisibility(View.GONE);
                            txtDownloadPercentage.setVisibility(View.GONE);
                            llDownloadInfo.setVisibility(View.VISIBLE);
                        }
                    }
                }
                catch (IndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
