/*
 * Lists TV channels as logo tiles with a name label, sized from the display's thumbnail width and
 * the channel-logo aspect ratio. onCreateViewHolder wraps each inflated tile in a ripple layout,
 * and ChannelViewHolder gives the name a half-transparent background. onBindViewHolder sets the
 * name, the logo image and the tile sizes. addAsset appends a channel and refreshes the whole
 * list, and taps are reported through OnItemClickListener.
 */
package tv.galderel.vod.components.rvTVChannels;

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
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private ArrayList<Asset> assets;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    /**
     * The incoming list is copied element by element into a new list, so addAsset and clearAssets
     * change only the adapter's copy, never the caller's list.
     */
    public ChannelAdapter(ArrayList<Asset> channels, OnItemClickListener listener) {
        this.assets = channels;
        assets = new ArrayList<>();
        for(Asset a : channels) {
            assets.add(a);
        }
        this.listener = listener;
    }

    @Override public int getItemCount() {
        return assets.size();
    }

    public void addAsset(Asset asset) {
        // Stores the logo URL on the asset before adding it; onBindViewHolder works out the URL
        // again from the images.
        asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageConfig().channelLogo);
        assets.add(asset);
        // notifyDataSetChanged redraws every tile, although only one item was appended.
        notifyDataSetChanged();
    }

    public void clearAssets() {
        assets.clear();
    }

    @Override public void onBindViewHolder(final ChannelViewHolder holder, int position) {
        final Asset asset = assets.get(position);
        holder.bindClickListener(asset, listener);
        holder.nameText.setText(asset.name);
        String imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageConfig().channelLogo);

        // Tile width is 73% of the thumbnail width, rounded to nearest with floor(x + 0.5). For
        // example, a thumbnail width of 200 gives 146, and with a logo aspect of 1.6 the height is
        // floor(91.25 + 0.5) = 91.
        double width = DisplayMgr.getInstance().getThumbnailWidth() * 0.73;
        RelativeLayout rl = holder.itemView.findViewById(R.id.rlChannelLogo);
        rl.getLayoutParams().width = (int)Math.floor(width + 0.5);
        rl.getLayoutParams().height = (int)Math.floor(width / DisplayMgr.getInstance().getImageConfig().channelLogo.aspect + 0.5);

        int shade = UIConfigMgr.getInstance().getColors().background;
        ColorDrawable shader = new ColorDrawable();
        shader.setColor(shade);
        shader.setColorFilter(
                new PorterDuffColorFilter(Helper.withAlpha(0xffffffff, 0.5f), PorterDuff.Mode.SRC_ATOP));
        ImageLoader.loadImage(holder.logoImage, imgUrl);

        // The text area is given the same height as the logo box computed above.
        rl = holder.itemView.findViewById(R.id.rlChannelTxt);
        rl.getLayoutParams().height = (int)Math.floor(width / DisplayMgr.getInstance().getImageConfig().channelLogo.aspect + 0.5);

    }

    @Override public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }

        View raw = inflater.inflate(R.layout.tmpl_channel_item, viewGroup, false);
        // The ripple wrapper, not the raw inflated view, becomes the holder's itemView. Its
        // overlay, 0.1 alpha, black colour and hover options are set before create().
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.on(raw);
        builder.rippleOverlay(true);
        builder.rippleAlpha(0.1f);
        builder.rippleColor(0xff000000);
        builder.rippleHover(true);
        MaterialRippleLayout r = builder.create();
        return new ChannelViewHolder(r);
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoImage;
        public TextViewBody nameText;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            logoImage = (ImageView) itemView.findViewById(R.id.imgChannelLogo);
            nameText = (TextViewBody) itemView.findViewById(R.id.txtListItem);

            // The name's background is the configured text background colour at 50% alpha, applied
            // through Helper.setBackgroundKeepPadding.
            int textBackgroundColor = Helper.withAlpha(UIConfigMgr.getInstance().getColors().textBackground, 0.5f);
            ColorDrawable clr = new ColorDrawable(textBackgroundColor);
            Helper.setBackgroundKeepPadding(nameText, clr);
        }

        public void bindClickListener(final Asset asset, final OnItemClickListener listener) {
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onAssetClick(asset);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result is ignored and false is returned, so the event stays
                    // unconsumed for the view's own handling.
                    detector.onTouchEvent(event);

                    return false;
                }
            });
        }
    }

    /**
     * Receives the asset whose tile got a single tap; the boolean it returns is not read.
     */
    public interface OnItemClickListener {
        boolean onAssetClick(Asset asset);
    }
}
