/*
 * Shows assets as info tiles, an image beside a title, sized from the display configuration.
 * addAsset resolves and stores each asset's image URL, picking the logo config for channels and
 * the portrait-then-landscape poster configs otherwise. onBindViewHolder sets the tile width from
 * the info item width and the height from the logo height plus padding, makes the image slot as
 * wide as the tile is tall, then sets the title and placeholder and loads the image.
 */
package tv.galderel.vod.components.rvPoster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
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

public class VerticalPosterInfoGridAdapter extends RecyclerView.Adapter<VerticalPosterInfoGridAdapter.SimpleViewHolder> {

    static class SimpleViewHolder extends RecyclerView.ViewHolder
    {
        SimpleViewHolder(View itemView)
        {
            super(itemView);
        }

        public void bindClickListener(final Asset asset, final OnItemClickListener listener)
        {
            // Any ACTION_UP delivered to the item calls back with the bound asset, its result
            // ignored; returning false leaves the event for the ripple wrapper.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        listener.onItemClick(asset);
                    }
                    return false;
                }
            });
        }
    }

    private LayoutInflater inflater;
    private ArrayList<Asset> assets = new ArrayList<>();
    private ArrayList<VerticalPosterInfoGridAdapter.SimpleViewHolder> holders = new ArrayList<>();
    private Context context;
    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        boolean onItemClick(Asset asset);
    }

    public VerticalPosterInfoGridAdapter(Activity context, ArrayList<Asset> assets, OnItemClickListener listener)
    {
        this.context = context;

        for (Asset asset: assets)
        {
            addAsset(asset);
        }

        clickListener = listener;
    }

    @NonNull
    @Override
    public VerticalPosterInfoGridAdapter.SimpleViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        if (inflater == null)
        {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View view = inflater.inflate(R.layout.tmpl_poster_info_grid_item, parent, false);

        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.with(view);
        builder.rippleOverlay(true);
        builder.rippleColor(UIConfigMgr.getInstance().getColors().rippleColor);
        builder.rippleBackground(Color.BLACK);
        builder.rippleHover(true);
        VerticalPosterInfoGridAdapter.SimpleViewHolder vh = new VerticalPosterInfoGridAdapter.SimpleViewHolder(builder.create());

        // The default background goes on once per created holder, not on each bind.
        Helper.setDefaultBackground(vh.itemView.findViewById(R.id.rlPosterGridItem));

        return vh;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    public void addAsset(Asset asset)
    {
        // Only an exact "channel" type uses the logo config; every other type tries the portrait
        // poster config, then landscape.
        if(asset.type.contentEquals("channel"))
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getConfig().logo);
        else
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getConfig().poster, DisplayMgr.getInstance().getConfig().posterLandscape);

        assets.add(asset);
        // A full data change is notified for each asset added, including during construction.
        notifyDataSetChanged();
    }

    public void clear()
    {
        // Empties only the asset list, without a notify call.
        assets.clear();
    }

    @Override
    public void onBindViewHolder(VerticalPosterInfoGridAdapter.SimpleViewHolder holder, int original_position)
    {
        Asset asset = assets.get(original_position);

        holder.bindClickListener(asset, clickListener);
        // Holders are appended on every bind, rebinds of recycled holders included.
        holders.add(holder);

        double rlWidth, rlHeight;

        rlWidth = DisplayMgr.getInstance().getInfoItemWidth();

        // Logo height plus padding
        rlHeight = DisplayMgr.getInstance().getLogoWidth() / DisplayMgr.getInstance().getConfig().logo.aspect + 0.5 + context.getResources().getDimension(R.dimen.stdPadding2X);

        RelativeLayout layout = ((RelativeLayout)holder.itemView.findViewById(R.id.rlPosterGridItem));
        // Adding 0.5 before flooring rounds the width half up.
        layout.getLayoutParams().width = (int)Math.floor(rlWidth + 0.5);

        // The cast truncates, so the 0.5 added above acts as rounding: logo width 100, aspect 1.5
        // and padding 16 give 66.67 + 0.5 + 16 = 83.17, stored as 83.
        layout.getLayoutParams().height = (int)rlHeight;

        ImageView imgPoster = ((ImageView) holder.itemView.findViewById(R.id.imgPoster));

        // The image slot is made as wide as the tile is tall.
        imgPoster.getLayoutParams().width = layout.getLayoutParams().height;

        // The info block is made visible on each bind.
        holder.itemView.findViewById(R.id.llPosterInfo).setVisibility(View.VISIBLE);

        TextViewBody txtAssetTitle = ((TextViewBody) holder.itemView.findViewById(R.id.txtAssetTitle));
        txtAssetTitle.setTextColor(UIConfigMgr.getInstance().getColors().assetTitleColor);
        txtAssetTitle.setText(asset.title);

        // Placeholder behind the image: the placeholder colour tinted with half-alpha white, set
        // by a helper that keeps the padding.
        int color = UIConfigMgr.getInstance().getColors().imagePlaceholderColor;
        ColorDrawable drawable = new ColorDrawable();
        drawable.setColor(color);
        drawable.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(Color.WHITE, 0.5f), PorterDuff.Mode.SRC_ATOP));
        Helper.setBackgroundKeepPadding(imgPoster, drawable);

        // Loads from the URL that addAsset stored on the asset.
        ImageLoader.loadImage(imgPoster, asset.imgUrl);

    }

    @Override
    public int getItemCount()
    {
        return assets.size();
    }
}
