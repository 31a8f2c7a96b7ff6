/*
 * Lays out web link assets as a grid of cards of a single view type, with no "More" card. Each
 * asset passed in goes through addAsset, which resolves its image URL before storing it.
 * onCreateViewHolder wraps the inflated card in a MaterialRippleLayout with the default
 * background. onBindViewHolder sizes the card and fills in its name, summary, action text and
 * image. Single taps on a card go to the OnItemClickListener.
 */
package tv.galderel.vod.components.rvWebLink;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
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

public class VerticalWebLinkGridAdapter extends RecyclerView.Adapter<VerticalWebLinkGridAdapter.SimpleViewHolder> {

    private ArrayList<Asset> assets;
    private OnItemClickListener listener;

    private LayoutInflater inflater;

    private Context context;

    /**
     * Copies the assets into the adapter's own list; the Asset objects are shared and have their
     * imgUrl set on the way in.
     */
    public VerticalWebLinkGridAdapter(Activity ctx, ArrayList<Asset> assets, OnItemClickListener listener) {
        this.assets = new ArrayList<>();
        this.context = ctx;

        for (Asset asset: assets)
            this.addAsset(asset);

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.assets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every card uses one layout, so every position reports type 0.
        return 0;
    }

    public void addAsset(Asset asset) {
        // Changes the caller's Asset by setting imgUrl from the webLink layout config, then
        // redraws the whole list.
        asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getLayoutConfig().webLink);
        this.assets.add(asset);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder viewHolder, int position) {

        // For a width of 320, an aspect of 1.6 and a 32 px text height, the image part is 200.5
        // and the card height 232.5. The 0.5 added here makes the later int cast round the card
        // height to the nearest pixel, 232.
        double w = DisplayMgr.getInstance().getThumbnailWidth();
        double itemHeight = w / DisplayMgr.getInstance().getLayoutConfig().thumbnail.aspect;

        itemHeight += 0.5f;

        double textHeight = context.getResources().getDimension(R.dimen.stdPadding2X);

        // Only the card width source is specific to this grid, taken from getVerticalWebLinkWidth.
        double iw = DisplayMgr.getInstance().getVerticalWebLinkWidth();
        double ih = textHeight + itemHeight;

        final Asset webLink = assets.get(position);

        // Re-bound each time so a recycled card reports the asset now at its position.
        viewHolder.bindItemClick(webLink, this.listener);

        RelativeLayout rlPosterItemParent = (RelativeLayout) viewHolder.itemView.findViewById(R.id.rlWebLinkGridItem);

        rlPosterItemParent.getLayoutParams().width = (int)Math.floor(iw + 0.5f);
        rlPosterItemParent.getLayoutParams().height = (int)(ih);

        ImageView imgThumb = (ImageView) viewHolder.itemView.findViewById(R.id.imgThumb);
        // The thumbnail width is set to the full card height.
        imgThumb.getLayoutParams().width = (int)(ih);

        // Populate Weblink ITem.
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
        // which tints only the drawable's own pixels. The result is a lightened placeholder colour
        // behind the thumbnail.
        int placeholderBg = UIConfigMgr.getInstance().getColors().placeholderBg;
        ColorDrawable drawable = new ColorDrawable();
        drawable.setColor(placeholderBg);
        int ulayerColor = Color.WHITE;
        ColorFilter filter = new PorterDuffColorFilter(Helper.withAlpha(ulayerColor, 0.5f), PorterDuff.Mode.SRC_ATOP);
        drawable.setColorFilter(filter);

        Helper.setBackgroundKeepPadding(imgThumb, drawable);

        // The image loads into the same view whose background holds the placeholder, so the
        // placeholder shows behind it.
        ImageLoader.loadImage(imgThumb, webLink.imgUrl);
    }


    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        int layoutId = R.layout.tmpl_weblink_grid_item;

        // The ripple wrapper becomes the holder's itemView, and findViewById calls reach into the
        // card through it.
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.on(inflater.inflate(layoutId, parent, false));
        builder.rippleOverlay(true)
                .rippleColor(UIConfigMgr.getInstance().getColors().ripple)
                .rippleBackground(Color.BLACK)
                .rippleHover(true);

        MaterialRippleLayout rippleLayout = builder.create();

        SimpleViewHolder simpleViewHolder = new SimpleViewHolder(rippleLayout);

        // Applied once per holder; with a single view type, every holder gets it.
        Helper.setDefaultBackground(simpleViewHolder.itemView.findViewById(R.id.rlWebLinkGridItem));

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
