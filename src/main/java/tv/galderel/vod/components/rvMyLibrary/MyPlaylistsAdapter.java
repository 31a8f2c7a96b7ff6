/*
 * Adapts a list of playlist Assets for a container view. Each asset gets its image URL resolved
 * when items arrive through the constructor or setItems, and onBindViewHolder later only reads
 * that stored imgUrl. A Filter narrows sourceItems into displayItems by a case-insensitive title
 * match and then redraws. View type 2 gets a separate create-item layout, while type 1 rows are
 * filled with a title, an owner subtitle and a thumbnail.
 */
package tv.galderel.vod.components.rvMyLibrary;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class MyPlaylistsAdapter extends ContainerAdapter<ContainerAdapter.ItemViewHolder, Asset> {

    /**
     * Resolves every asset's image URL up front, writing into the caller's Asset objects, so
     * binding never has to compute it.
     */
    public MyPlaylistsAdapter(ArrayList<Asset> items) {
        super(items);
        for (Asset item : items)
            resolveImageUrl(item);
    }

    /**
     * Writes item.imgUrl in place. Channels are sized by the single channelImageSize, and every
     * other type by the imageWidth and imageHeight pair. Sizes are read from DisplayMgr at call
     * time, so a later size change needs another call.
     */
    private void resolveImageUrl(Asset item) {
        if (item.type.contentEquals("channel")) {
            item.imgUrl = Helper.getImageUrl(item.images, DisplayMgr.getInstance().getImageSizes().channelImageSize);
        } else {
            item.imgUrl = Helper.getImageUrl(item.images, DisplayMgr.getInstance().getImageSizes().imageWidth, DisplayMgr.getInstance().getImageSizes().imageHeight);
        }
    }

    @Override
    public ContainerAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 2 selects the create-item layout and its own holder; any other value,
        // including 1, gets the regular item layout.
        switch (viewType) {
            case 2:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_container_create_item, parent, false);
                return new CreateViewHolder(view2);

            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_container_item, parent, false);
                return new ItemViewHolder(view);
        }

    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Android runs performFiltering off the UI thread and
        // publishResults on it, which is why displayItems is only replaced in publishResults.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String query = charSequence.toString().toLowerCase();
                FilterResults fResults = new FilterResults();
                // An empty query hands back the sourceItems list object itself rather than a copy,
                // so displayItems then refers to the same list.
                if (query.isEmpty()) {
                    fResults.values = sourceItems;
                } else {
                    // Example: the query "Mix" becomes "mix" and keeps a row titled "Road MIX 2",
                    // because its lowercased title contains "mix"; matches keep their source
                    // order.
                    ArrayList<Asset> items = new ArrayList<>();

                    for (Asset row : sourceItems) {
                        // Title and query are lowercased before the substring test, so a null title
                        // would throw here.
                        if (row.title.toLowerCase().contains(query)) {
                            items.add(row);
                        }
                    }

                    fResults.values = items;
                }

                return fResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The unchecked cast holds because performFiltering always stores an
                // ArrayList<Asset>. notifyDataSetChanged redraws every row, since no per-item
                // difference is computed.
                displayItems = (ArrayList<Asset>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(ContainerAdapter.ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Only type 1 rows are filled; other types, such as the create item, get nothing beyond
        // the super call.
        if (getItemViewType(position) == 1) {
            // get data for the current position
            Asset item = displayItems.get(toDataPosition(position));
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.title.setText(item.title);
            TextView lblSubtitle = viewHolder.subtitle;
            // The subtitle is hidden for the viewer's own playlists and for those with no creator.
            // Otherwise it shows the translated "_by_" text, a space and the creator's display
            // name, and it is made visible again because a recycled holder may have hidden it.
            if (Helper.isCreatedByCurrentUser(item) || item.createdBy == null) {
                lblSubtitle.setVisibility(View.GONE);
            } else {
                lblSubtitle.setText(DataStore.getInstance().translate("_by_") + " " + item.createdBy.getDisplayName());
                lblSubtitle.setVisibility(View.VISIBLE);
            }

            ImageView thumb = viewHolder.thumb;
            ImageLoader.loadImage(thumb, item.imgUrl);

            // Without an image URL the thumbnail gets a placeholder: the configured background
            // colour with half-transparent white drawn over it by SRC_ATOP, set as the background
            // while keeping the view's padding.
            if (item.imgUrl == null) {
                int color = UIConfigMgr.getInstance().getColors().backgroundColor;
                ColorDrawable colorDrawable = new ColorDrawable();
                colorDrawable.setColor(color);
                colorDrawable.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(Color.WHITE, 0.5f), PorterDuff.Mode.SRC_ATOP));
                Helper.setBackgroundKeepPadding(thumb, colorDrawable);
            }
        }
    }

    @Override
    public void setItems(ArrayList<Asset> items) {
        super.setItems(items);
        for (Asset item : items)
            resolveImageUrl(item);
    }

    public static class CreateViewHolder extends ContainerAdapter.CreateViewHolder {

        public CreateViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for regular rows; the title and subtitle colours are applied once from the UI config
     * when the holder is created, not on each bind.
     */
    public static class ItemViewHolder extends ContainerAdapter.ItemViewHolder {
        public ImageView thumb;
        public TextViewBody title;
        public TextViewBody subtitle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.imgThumb);
            title = itemView.findViewById(R.id.txtTitle);
            title.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
            subtitle = itemView.findViewById(R.id.txtSubtitle);
            subtitle.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
        }
    }
}
