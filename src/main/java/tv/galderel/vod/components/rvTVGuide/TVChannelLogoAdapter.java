/*
 * Shows the channel logo column of the TV guide: one tile per channel with a tinted background
 * behind the logo. The constructor copies the channel list, and onCreateViewHolder inflates a tile
 * and configures a ripple on its logo frame. onBindViewHolder sizes the logo box, loads or clears
 * the logo, and wires clicks. A single tap on the tile and a click on the logo frame both call
 * onChannelClick on the same listener.
 */
package tv.galderel.vod.components.rvTVGuide;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class TVChannelLogoAdapter extends RecyclerView.Adapter<TVChannelLogoAdapter.ChannelViewHolder> {

    private static final String TAG = "TVChannelLogoAdapter";
    private ArrayList<Asset> channels;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public TVChannelLogoAdapter(ArrayList<Asset> channels, OnItemClickListener listener) {

        // The field is at once replaced by a new list filled from the argument, so the adapter
        // keeps its own copy and later changes to the caller's list do not show here.
        this.channels = channels;
        this.channels = new ArrayList<>();
        for(Asset a : channels) {
            this.channels.add(a);
        }
        Log.d(TAG, "channels count: " + String.valueOf(this.channels.size()));
        this.listener = listener;
    }

    @Override public int getItemCount() {
        return channels.size();
    }

    @Override public void onBindViewHolder(final ChannelViewHolder holder, int position) {
        final Asset asset = channels.get(position);
        holder.bindClickListener(asset, listener);
        // Clicks on the logo frame go straight to onChannelClick, alongside the gesture-based tap
        // handling on the whole tile.
        holder.logoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChannelClick(asset);
            }
        });
        String imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageConfig().channelLogo);

        // Uses the same sizing rule as the channel list: 73% of the thumbnail width rounded to
        // nearest, with the height taken from the logo aspect ratio. A thumbnail width of 300
        // gives floor(219 + 0.5) = 219.
        double width = DisplayMgr.getInstance().getThumbnailWidth() * 0.73;
        holder.logoContainer.getLayoutParams().width = (int)Math.floor(width + 0.5);
        holder.logoContainer.getLayoutParams().height = (int)Math.floor(width / DisplayMgr.getInstance().getImageConfig().channelLogo.aspect + 0.5);

        // The logo background is the configured background colour with a 50% white filter in
        // SRC_ATOP mode, which tints the colour that the drawable draws.
        int shade = UIConfigMgr.getInstance().getColors().background;
        ColorDrawable shader = new ColorDrawable();
        shader.setColor(shade);
        shader.setColorFilter(
                new PorterDuffColorFilter(Helper.withAlpha(0xffffffff, 0.5f), PorterDuff.Mode.SRC_ATOP));
        Helper.setBackgroundKeepPadding(holder.logoImage, shader);
        // Without a URL the image is cleared, so a recycled tile does not keep the previous
        // channel's logo.
        if (!Helper.isEmpty(imgUrl)) {
            ImageLoader.loadImage(holder.logoImage, imgUrl);
        } else {
            holder.logoImage.setImageDrawable(null);
        }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }

        // No parent is passed, so the XML root's layout attributes are not applied, and
        // RecyclerView supplies layout parameters when it adds the view.
        View view = inflater.inflate(R.layout.tmpl_epg_channel_item, null, false);
        ChannelViewHolder holder = new ChannelViewHolder(view);

        // The ripple is configured on the logo frame with overlay, 0.1 alpha, black colour and
        // hover before create().
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.on(holder.logoFrame);
        builder.rippleOverlay(true);
        builder.rippleAlpha(0.1f);
        builder.rippleColor(0xff000000);
        builder.rippleHover(true);
        MaterialRippleLayout r = builder.create();
        return holder;
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoImage;
        public RelativeLayout logoContainer;
        public FrameLayout logoFrame;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            // Views are found in nested order, container then frame then image, so each lookup
            // assumes the one before it found a view.
            logoContainer = (RelativeLayout) itemView.findViewById(R.id.rlChannelLogo);
            logoFrame = (FrameLayout) logoContainer.findViewById(R.id.flEPGChannelLogo);
            logoImage = (ImageView) logoFrame.findViewById(R.id.imgChannelLogo);

            TextViewBody channelTV = (TextViewBody) logoFrame.findViewById(R.id.txtChannelName);

            int color = UIConfigMgr.getInstance().getColors().background;
            // The container background is the configured background colour at 60% alpha.
            int semiTransparentColor = Helper.withAlpha(color, 0.6f);
            ColorDrawable semiTransparentColorDD = new ColorDrawable(semiTransparentColor);
            Helper.setBackgroundKeepPadding(logoContainer, semiTransparentColorDD);
        }

        public void bindClickListener(final Asset asset, final OnItemClickListener listener) {
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onChannelClick(asset);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    // Returning false leaves the touch unconsumed after the detector has seen it.
                    return false;
                }
            });
        }
    }
    public interface OnItemClickListener {
        boolean onChannelClick(Asset asset);
    }
}
