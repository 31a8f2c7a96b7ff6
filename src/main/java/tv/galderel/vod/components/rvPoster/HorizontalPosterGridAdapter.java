/*
 * Shows assets as a horizontal row of poster tiles. When the reported total exceeds DisplayMgr's
 * horizontal item limit, a synthetic "More" tile is appended. The constructor's orientation string
 * picks the aspect ratio, image configs and tile width before any asset is added, because addAsset
 * resolves each image URL from imageConfigs. getItemViewType marks the "More" tile as type 1.
 * onCreateViewHolder and onBindViewHolder use that type to show its label on a tile-colored
 * background and to skip image, overlay and progress work. Touches that end in ACTION_UP pass the
 * asset, including the "More" asset, to the OnItemClickListener.
 */
package tv.galderel.vod.components.rvPoster;

import android.app.Activity;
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

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialRippleLayout;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class HorizontalPosterGridAdapter extends RecyclerView.Adapter<HorizontalPosterGridAdapter.SimpleViewHolder> {

    private ArrayList<Asset> assets = new ArrayList<>();
    /**
     * The three portrait defaults are set by field initializers, which run before the constructor
     * body can replace them for other orientations.
     */
    private double aspectRatio = DisplayMgr.getInstance().getDisplayConfig().portraitPoster.aspect;
    /**
     * Ordered configs passed to Helper.getImageUrl; "poster-landscape" puts landscape first, and
     * "logo" passes only the logo config.
     */
    private DisplayMgr.ImageConfig[] imageConfigs = new DisplayMgr.ImageConfig[] { DisplayMgr.getInstance().getDisplayConfig().portraitPoster, DisplayMgr.getInstance().getDisplayConfig().landscapePoster };

    private double itemWidth = DisplayMgr.getInstance().getPortraitPosterWidth();

    private OnItemClickListener itemClickListener;

    private LayoutInflater inflater;

    static class SimpleViewHolder extends RecyclerView.ViewHolder {

        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Binding again replaces the previous listener, so a recycled holder reports its new
         * asset. The handler returns false, so the ripple still receives the touch.
         */
        public void bindClickListener(final Asset asset, final OnItemClickListener listener) {

            itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            listener.onItemClick(asset);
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
        return assets.size();
    }

    /**
     * Type 1 needs both id 100000 and a name equal to the translated "_More_". A real asset with
     * that id but a different name stays type 0. asset.name must be non-null for contentEquals.
     */
    @Override
    public int getItemViewType(int position) {
        Asset asset = assets.get(position);
        if(asset.id == 100000 && asset.name.contentEquals(DataStore.getInstance().translate("_More_"))){
            return 1;
        }else{
            return 0;
        }

    }

    /**
     * Sets the asset's imgUrl in place from the current imageConfigs, then refreshes the whole
     * list.
     */
    public void addAsset(Asset asset){

        asset.imgUrl = Helper.getImageUrl(asset.images, imageConfigs);
        assets.add(asset);
        notifyDataSetChanged();
    }

    public HorizontalPosterGridAdapter(Activity activity, int total, ArrayList<Asset> assets,
                                       String orientation, OnItemClickListener itemClickListener) {

        // A null or empty orientation, or any value other than the two cases, keeps the portrait
        // defaults. "logo" uses the logo aspect with the portrait width.
        if (!Helper.isEmpty(orientation)) {
            switch (orientation) {
                case "poster-landscape":
                    aspectRatio = DisplayMgr.getInstance().getDisplayConfig().landscapePoster.aspect;
                    imageConfigs = new DisplayMgr.ImageConfig[] { DisplayMgr.getInstance().getDisplayConfig().landscapePoster, DisplayMgr.getInstance().getDisplayConfig().portraitPoster };
                    itemWidth = DisplayMgr.getInstance().getLandscapePosterWidth();
                    break;
                case "logo":
                    aspectRatio = DisplayMgr.getInstance().getDisplayConfig().logo.aspect;
                    imageConfigs = new DisplayMgr.ImageConfig[] { DisplayMgr.getInstance().getDisplayConfig().logo };
                    itemWidth = DisplayMgr.getInstance().getPortraitPosterWidth();
                    break;
            }
        }

        // This must run after the switch, because addAsset reads imageConfigs.
        for (Asset asset : assets) {

            addAsset(asset);
        }
        // total is compared with the limit instead of the list size. With limit 10 and total 25,
        // one "More" tile follows the given assets. It is added directly, so it gets no imgUrl and
        // no refresh call.
        if (total > DisplayMgr.getInstance().getHorizontalItemLimit()) {
            Asset moreAsset = new Asset();
            moreAsset.id = 100000;
            moreAsset.name = DataStore.getInstance().translate("_More_");
            moreAsset.type = "poster";
            this.assets.add(moreAsset);
        }

        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        Asset asset = assets.get(position);
        holder.bindClickListener(asset, itemClickListener);
        RelativeLayout Container;
        ImageView imageView;
        // The "More" tile is sized like the posters and shows its label. It then returns before
        // the image, overlay and progress bar are set up.
        if (this.getItemViewType(position) == 1) {
            Container = (RelativeLayout) holder.itemView.findViewById(R.id.rlPosterGridItem);
            // Example: itemWidth 240.4 rounds to 240 px wide. The height is 240.4 / aspect 1.5 =
            // 160.27, plus 0.5, floored: 160.
            Container.getLayoutParams().width = (int) Math.floor(itemWidth + 0.5);
            Container.getLayoutParams().height = (int) Math.floor(itemWidth / aspectRatio + 0.5);

            imageView = (ImageView) holder.itemView.findViewById(R.id.imgPoster);

            TextViewBody txtPoster = (TextViewBody) holder.itemView.findViewById(R.id.txtPoster);
            txtPoster.setText(DataStore.getInstance().translate("_More_"));
            txtPoster.setVisibility(View.VISIBLE);

            return;
        }

        Container = (RelativeLayout) holder.itemView.findViewById(R.id.rlPosterGridItem);
        Container.getLayoutParams().width = (int) Math.floor(itemWidth + 0.5);
        Container.getLayoutParams().height = (int) Math.floor(itemWidth / aspectRatio + 0.5);

        imageView = (ImageView) holder.itemView.findViewById(R.id.imgPoster);

        TextViewBody txtPoster = (TextViewBody) holder.itemView.findViewById(R.id.txtPoster);

        // When overlayInfo is off, the name overlay views are not touched here.
        if (DisplayMgr.getInstance().getDisplayConfig().posterStyle.overlayInfo) {
            LinearLayout llAssetInfo = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
            TextViewBody txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);
            txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
            txtAssetName.setText(asset.title);
            txtAssetName.setVisibility(View.VISIBLE);
            llAssetInfo.setVisibility(View.VISIBLE);
        }

        // A ColorDrawable of the background color, with a white color filter applied in SRC_ATOP
        // mode, is set as the image view's background.
        int backColor = UIConfigMgr.getInstance().getColors().backgroundColor;
        ColorDrawable gradientDrawable = new ColorDrawable();
        gradientDrawable.setColor(backColor);
        gradientDrawable.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(0xFFFFFFFF, 0.5f), PorterDuff.Mode.SRC_ATOP));
        Helper.setBackgroundKeepPadding(imageView, gradientDrawable);

        ImageLoader.loadImage(imageView,asset.imgUrl);

        int percent = asset.getWatchedPercent();
        ProgressBar myProgressBar = holder.itemView.findViewById(R.id.loadingBar);
        // A percent of zero or less resets the bar to 0 and hides it, so a recycled holder does
        // not keep the previous asset's bar.
        if (percent > 0) {
            myProgressBar.setVisibility(View.VISIBLE);
            myProgressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
            myProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            myProgressBar.setProgressTintList(ColorStateList.valueOf(UIConfigMgr.getInstance().getColors().progressColor));
            myProgressBar.setProgress(percent);
        } else {
            myProgressBar.setProgress(0);
            myProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View posterView = inflater.inflate(R.layout.tmpl_poster_grid_item, parent, false);
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.on(posterView);
        builder.rippleOverlay(true);
        builder.rippleColor(UIConfigMgr.getInstance().getColors().rippleColor);
        builder.rippleBackground(0xFF000000);
        builder.rippleInAdapter(true);
        MaterialRippleLayout ripple = builder.create();
        SimpleViewHolder holder = new SimpleViewHolder(ripple);

        // The label's visibility and the "More" background are set once at creation. This works
        // because RecyclerView only rebinds a holder to items of the type it was created for.
        if (viewType == 0) {
            View name = holder.itemView.findViewById(R.id.txtPoster);
            name.setVisibility(View.GONE);
        } else {
            // "More" tile: show its label on a solid background
            View name = holder.itemView.findViewById(R.id.txtPoster);
            name.setVisibility(View.VISIBLE);
            View  poster = holder.itemView;
            int color = UIConfigMgr.getInstance().getColors().tileColor;
            Helper.setBackgroundKeepPadding(poster, new ColorDrawable(color));
        }

        return holder;
    }

    /**
     * The returned boolean is not read by the touch handler.
     */
    public interface OnItemClickListener {

        boolean onItemClick(Asset asset);
    }
}
