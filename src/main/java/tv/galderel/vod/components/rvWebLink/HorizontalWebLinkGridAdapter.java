/*
 * Lays out web link assets as cards in a horizontal RecyclerView row. The constructor resolves
 * each asset's image URL through addAsset. When count is above the display's maximum visible
 * items, it appends a synthetic "More" asset that getItemViewType reports as type 1.
 * onCreateViewHolder wraps each inflated card in a MaterialRippleLayout and sets the "More"
 * label's visibility once per type. onBindViewHolder then sizes the card from the thumbnail
 * settings and fills in either the "More" label or the link's name, summary, action text and
 * image. Single taps on any card, "More" included, go to the OnItemClickListener.
 */
package tv.galderel.vod.components.rvWebLink;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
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

public class HorizontalWebLinkGridAdapter extends RecyclerView.Adapter<HorizontalWebLinkGridAdapter.SimpleViewHolder> {

    private ArrayList<Asset> assets;
    private OnItemClickListener listener;

    private LayoutInflater inflater;

    private Context context;

    /**
     * count is the total number of links and is separate from assets.size(). With 12 assets
     * passed, count 30 and a maximum of 10 visible, the list holds 12 links plus one "More" card,
     * 13 items in all.
     */
    public HorizontalWebLinkGridAdapter(Activity ctx, int count, ArrayList<Asset> assets, OnItemClickListener listener) {
        this.assets = new ArrayList<>();
        this.context = ctx;

        for (Asset asset: assets)
            this.addAsset(asset);
        if (count > DisplayMgr.getInstance().getMaxVisibleItems()) { // add a "More" item
            Asset view_more = new Asset();
            // The id 100000 together with the translated "_More_" name is what getItemViewType
            // checks to recognise this card.
            view_more.id = 100000;
            view_more.name = DataStore.getInstance().translate("_More_");
            view_more.type = "poster";
            this.assets.add(view_more);
        }

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.assets.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        Asset asset = this.assets.get(position);
        // Both checks must match, so a real asset with id 100000 but another name stays type 0.
        // The translation must stay the same between construction and binding, or the "More" card
        // is drawn as a normal link.
        if ((asset.id == 100000)&&(asset.name.contentEquals(DataStore.getInstance().translate("_More_"))))
            type = 1;

        return type;
    }

    // Add an asset
    public void addAsset(Asset asset) {
        // Sets imgUrl on the caller's Asset object itself, choosing the image for the webLink
        // layout config.
        asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getLayoutConfig().webLink);
        this.assets.add(asset);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder viewHolder, int position) {

        // Image height is thumbnail width over aspect, plus 0.5, and the card height adds the text
        // area. For a width of 320, an aspect of 1.6 and a 32 px text dimension, that gives 200.5
        // + 32 = 232.5.
        double w = DisplayMgr.getInstance().getThumbnailWidth();
        double itemHeight = w / DisplayMgr.getInstance().getLayoutConfig().thumbnail.aspect;

        itemHeight += 0.5f;

        double textHeight = context.getResources().getDimension(R.dimen.stdPadding2X);

        double iw = DisplayMgr.getInstance().getHorizontalWebLinkWidth();
        double ih = textHeight + itemHeight;

        final Asset webLink = assets.get(position);

        // Re-bound each time so a recycled card reports the asset now at its position.
        viewHolder.bindItemClick(webLink, this.listener);

        RelativeLayout rlPosterItemParent = (RelativeLayout) viewHolder.itemView.findViewById(R.id.rlWebLinkGridItem);

        // The width is rounded by floor plus 0.5. The height is only cast, but the 0.5 already
        // added to itemHeight makes the cast round to the nearest pixel too: 232.5 from the
        // example becomes 232.
        rlPosterItemParent.getLayoutParams().width = (int)Math.floor(iw + 0.5f);
        rlPosterItemParent.getLayoutParams().height = (int)(ih);

        ImageView imgThumb = (ImageView) viewHolder.itemView.findViewById(R.id.imgThumb);
        // The thumbnail's width is set to the full card height, the same value just used for the
        // card.
        imgThumb.getLayoutParams().width = (int)(ih);

        TextViewBody txtPoster = (TextViewBody) viewHolder.itemView.findViewById(R.id.txtPoster);

        if (this.getItemViewType(position) == 1) {
            viewHolder.itemView.findViewById(R.id.llWebLinkInfo).setVisibility(View.GONE);
            txtPoster.setText(DataStore.getInstance().translate("_More_"));
            txtPoster.setVisibility(View.VISIBLE);
        }
        else {
            // Populate Weblink ITem.
            viewHolder.itemView.findViewById(R.id.llWebLinkInfo).setVisibility(View.VISIBLE);
            TextViewBody txtWebLinkName = (TextViewBody) viewHolder.itemView.findViewById(R.id.txtWebLinkName);

            txtWebLinkName.setTextColor(UIConfigMgr.getInstance().getColors().textPrimary);
            txtWebLinkName.setText(webLink.name);

            TextViewBody txtWebLinkSummary = (TextViewBody) viewHolder.itemView.findViewById(R.id.txtWebLinkSummary);
            txtWebLinkSummary.setTextColor(UIConfigMgr.getInstance().getColors().textSecondary);
            txtWebLinkSummary.setText(webLink.summary);

            TextViewBody txtWebLinkAction = (TextViewBody) viewHolder.itemView.findViewById(R.id.txtWebLinkAction);
            txtWebLinkAction.setTextColor(UIConfigMgr.getInstance().getColors().highlight);

            txtWebLinkAction.setText(DataStore.getInstance().translate("_Read_More_"));

            // The placeholder is placeholderBg with half-transparent white drawn in SRC_ATOP mode,
            // which tints only the drawable's own pixels. The thumbnail background is therefore a
            // lightened placeholder colour, shown behind the loaded image.
            int placeholderBg = UIConfigMgr.getInstance().getColors().placeholderBg;
            ColorDrawable drawable = new ColorDrawable();
            drawable.setColor(placeholderBg);
            int ulayerColor = Color.WHITE;
            ColorFilter filter = new PorterDuffColorFilter(Helper.withAlpha(ulayerColor, 0.5f), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(filter);

            Helper.setBackgroundKeepPadding(imgThumb, drawable);

            ImageLoader.loadImage(imgThumb, webLink.imgUrl);
        }

    }


    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        int layoutId = R.layout.tmpl_weblink_grid_item;

        // The ripple wrapper becomes the holder's itemView, so later findViewById calls search
        // down into the inflated card through it.
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.on(inflater.inflate(layoutId, parent, false));
        builder.rippleOverlay(true)
                .rippleColor(UIConfigMgr.getInstance().getColors().ripple)
                .rippleBackground(Color.BLACK)
                .rippleHover(true);

        MaterialRippleLayout rippleLayout = builder.create();

        SimpleViewHolder simpleViewHolder = new SimpleViewHolder(rippleLayout);

        // Runs once per holder. RecyclerView reuses a holder only for the same view type, so the
        // label visibility and default background set here hold for all later binds of that
        // holder.
        if (viewType == 0) {
            simpleViewHolder.itemView.findViewById(R.id.txtPoster).setVisibility(View.GONE);
            Helper.setDefaultBackground(simpleViewHolder.itemView.findViewById(R.id.rlWebLinkGridItem));
        }
        else {
            simpleViewHolder.itemView.findViewById(R.id.txtPoster).setVisibility(View.VISIBLE);
        }

        return simpleViewHolder;
    }

    /**
     * Holds no view references, so every bind looks its child views up again.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        public void bindItemClick(final Asset asset, final OnItemClickListener listener) {
            // Returns false so the ripple still sees the touch; the listener fires only on a
            // single tap.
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
                    return false;
                }
            });
        }
    }

    /**
     * The adapter does not use the returned boolean.
     */
    public interface OnItemClickListener {
        boolean onItemClick(Asset asset);
    }
}
