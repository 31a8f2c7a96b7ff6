/*
 * Builds grid cells for a list of assets, with an optional trailing "More" cell. The constructor
 * feeds each asset through addAsset, which picks an image URL from the current DisplayMgr poster
 * config before storing the asset. When the caller's count is larger than the row capacity, the
 * constructor appends a synthetic asset. getItemViewType recognises that asset by its id and
 * translated name, and the view type steers both onCreateViewHolder (which text and background to
 * prepare) and onBindViewHolder (label-only cell versus title plus image). Taps on any cell reach
 * the OnItemClickListener through a GestureDetector attached to each holder.
 */
package tv.galderel.vod.components.rvPoster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class HorizontalPosterInfoGridAdapter extends RecyclerView.Adapter<HorizontalPosterInfoGridAdapter.SimpleViewHolder>{
    private OnItemClickListener listener;
    private Context context;
    /**
     * Holds real assets in insertion order, plus at most one synthetic "More" asset at the end.
     */
    private ArrayList<Asset> assets = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Every incoming asset goes through addAsset, so its imgUrl is filled before the list is
     * shown. The listener is stored only after that loop.
     */
    public HorizontalPosterInfoGridAdapter(Activity context, int addMoreIfGreaterThan, ArrayList<Asset> assets, OnItemClickListener listener) {
        this.context = context;

        for (Asset asset : assets) {
            addAsset(asset);
        }

        // The "More" cell is added only when addMoreIfGreaterThan is strictly greater than the row
        // capacity. For example, with a capacity of 6, a count of 7 adds it and a count of 6 does
        // not.
        if (addMoreIfGreaterThan > DisplayMgr.getInstance().getMaxPostersInRow()) {
            // This asset skips addAsset, so no imgUrl is computed for it. Its type is set
            // directly.
            Asset asset = new Asset();
            // The id 100000 together with the translated "_More_" name is the pair that
            // getItemViewType checks to tell this cell apart.
            asset.id = 100000;
            asset.name = DataStore.getInstance().translate("_More_");
            asset.type ="poster";
            this.assets.add(asset);
        }
        this.listener = listener;

    }


    @Override
    public int getItemCount() {
        return assets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 only when both the sentinel id and the translated name match. Any other asset,
        // including a real one with id 100000, gets 0.
        Asset asset = this.assets.get(position);
        if (asset.id == 100000 && asset.name.contentEquals(DataStore.getInstance().translate("_More_"))) {
            return 1;
        } else
            return 0;
    }

    /**
     * The boolean that onItemClick returns is ignored by bindItemClick.
     */
    public interface OnItemClickListener {
        public boolean onItemClick(Asset asset);
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Each bind calls setOnTouchListener, which replaces the listener from an earlier bind, so
         * a recycled holder reports only its current asset.
         */
        public void bindItemClick(final Asset asset, final OnItemClickListener listener) {
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onItemClick(asset);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    // Returning false leaves the touch unconsumed, so the view's own handling
                    // (such as the ripple) still receives the events. The detector only watches
                    // the events to spot a single tap.
                    return false;
                }
            });
        }
    }

    /**
     * Mutates the passed asset by writing its imgUrl. Channels use only the channel format; every
     * other type uses the poster format with a fallback format. asset.type must be non-null,
     * because contentEquals is called on it.
     */
    public void addAsset(Asset asset) {
        if (asset.type.contentEquals("channel")) {
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getPosterConfig().channelFormat);
        } else {
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getPosterConfig().posterFormat, DisplayMgr.getInstance().getPosterConfig().fallbackFormat);
        }
        this.assets.add(asset);
        // Notifies once per added asset, so the constructor's loop issues one full refresh for
        // each element.
        this.notifyDataSetChanged();
    }

    // Sizes the grid item and fills it with the asset's data
    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        Asset asset = assets.get(position);
        holder.bindItemClick(asset, listener);

        double posterWidth = DisplayMgr.getInstance().getGridItemWidth();
        // Height is derived from the poster width and the channel aspect ratio. For example, width
        // 320 and aspect 16/9 give 180, plus 0.5 gives 180.5.
        double posterHeight = DisplayMgr.getInstance().getPosterWidth() / DisplayMgr.getInstance().getPosterConfig().channelFormat.aspect + 0.5;

        double gridItemWidth = posterWidth;
        // Adds the stdPadding2X dimension to the poster height. Continuing the example with 16px
        // padding, 180.5 becomes 196.5, which the int cast below truncates to 196.
        double gridItemHeight = posterHeight + context.getResources().getDimension(R.dimen.stdPadding2X);

        RelativeLayout gridItem = (RelativeLayout) holder.itemView.findViewById(R.id.rlPosterGridItem);

        // floor(x + 0.5) rounds the width half-up, so 213.5 becomes 214.
        gridItem.getLayoutParams().width = (int)Math.floor(gridItemWidth+0.5);
        gridItem.getLayoutParams().height = (int)gridItemHeight;

        ImageView imgPoster = (ImageView) holder.itemView.findViewById(R.id.imgPoster);
        // The image width is set to the cell height, not to the cell width.
        imgPoster.getLayoutParams().width = gridItem.getLayoutParams().height;

        TextView txtPoster = (TextViewBody)holder.itemView.findViewById(R.id.txtPoster);
        // "More" cells hide the info block and show only the translated label. No image is loaded
        // and no background is set for them.
        if (getItemViewType(position) == 1) {
            holder.itemView.findViewById(R.id.llPosterInfo).setVisibility(View.GONE);
            txtPoster.setText(DataStore.getInstance().translate("_More_"));
            txtPoster.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.findViewById(R.id.llPosterInfo).setVisibility(View.VISIBLE);
            TextView txtTitle = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetTitle);
            txtTitle.setTextColor(UIConfigMgr.getInstance().getColors().titleColor);
            txtTitle.setText(asset.title);

            int bgColor = UIConfigMgr.getInstance().getColors().posterBackgroundColor;
            ColorDrawable bgImgForGridItemModeRect = new ColorDrawable();
            bgImgForGridItemModeRect.setColor(bgColor);
            // A white filter at half alpha drawn with SRC_ATOP lightens the configured poster
            // background colour. setBackgroundKeepPadding then applies this drawable behind the
            // image while the image loads.
            bgImgForGridItemModeRect.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(0xffffffff, 0.5f), PorterDuff.Mode.SRC_ATOP));
            Helper.setBackgroundKeepPadding(imgPoster, bgImgForGridItemModeRect);

            ImageLoader.loadImage(imgPoster, asset.imgUrl);
        }
    }

    // Inflates the row layout from xml when needed
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created lazily from the first parent's context and reused for every
        // later holder.
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // The inflated cell is wrapped in a ripple layout, so the holder's itemView is the ripple
        // wrapper rather than the template root.
        MaterialRippleLayout.RippleBuilder rippleBuilder = MaterialRippleLayout.on(inflater.inflate(R.layout.tmpl_poster_info_grid_item, parent, false));

        rippleBuilder.rippleOverlay(true);
        rippleBuilder.rippleColor(UIConfigMgr.getInstance().getColors().rippleColor);
        rippleBuilder.rippleBackground(Color.BLACK);
        rippleBuilder.rippleHover(true);

        MaterialRippleLayout rLayout = rippleBuilder.create();

        SimpleViewHolder vh = new SimpleViewHolder(rLayout);

        // Type 0 (normal asset) hides the label and gets the default background. Type 1 ("More")
        // keeps the label visible.
        if (viewType == 0) {
            vh.itemView.findViewById(R.id.txtPoster).setVisibility(View.GONE);

            View view = vh.itemView.findViewById(R.id.rlPosterGridItem);
            Helper.setDefaultBackground(view);
        } else {
            vh.itemView.findViewById(R.id.txtPoster).setVisibility(View.VISIBLE);
        }

        return vh;
    }
}
