/*
 * Shows the user's playlists as a container grid of titled thumbnails. Thumbnail URLs are written
 * into each Asset when items arrive, through either the constructor or setItems. Binding then
 * draws the title and image, with a tinted background when no URL exists. getFilter narrows the
 * inherited sourceItems into displayItems by title and redraws. View type 2 rows use the create
 * item layout, and all others the asset item layout.
 */
package tv.galderel.vod.components.rvMyLibrary;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class MyPlaylistAdapter extends ContainerAdapter<ContainerAdapter.ItemViewHolder, Asset> {

    public MyPlaylistAdapter(ArrayList<Asset> items) {
        // Writes imgUrl into each caller-owned Asset; the loop needs a non-null list.
        super(items);

        for(Asset item : items) {
            updateImageUrl(item);
        }
    }

    /**
     * Only the exact type "channel" takes the single channelSize; any other type takes the asset
     * width and height. A null type throws before either branch.
     */
    private void updateImageUrl(Asset asset) {
        if(asset.type.contentEquals("channel")) {
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageSizes().channelSize);
        } else {
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageSizes().assetWidth, DisplayMgr.getInstance().getImageSizes().assetHeight);
        }
    }

    @Override
    public ContainerAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 is the "create" item
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_container_create_item, parent, false);
            return new CreateViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_container_item, parent, false);
            return new ItemViewHolder(v);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter calls this on a worker thread, and a null constraint throws here. An
                // empty constraint keeps sourceItems itself without copying. Otherwise titles and
                // constraint are both lowercased, so "mix" matches "Road Trip Mix".
                String charString = constraint.toString().toLowerCase();
                List<Asset> result;
                if (charString.isEmpty()) {
                    result = sourceItems;
                } else {
                    ArrayList<Asset> filteredList = new ArrayList<>();
                    for (Asset asset : sourceItems) {
                        // Substring test on the lowercased title and constraint. Titles must be
                        // non-null.
                        if (asset.title.toLowerCase().contains(charString)) {
                            filteredList.add(asset);
                        }
                    }

                    result = filteredList;
                }

                // A single FilterResults serves both branches; only values is set, because
                // publishResults reads nothing else.
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // FilterResults holds an Object, so the value is cast back to a list. Runs on the
                // UI thread and redraws every row.
                displayItems = (ArrayList<Asset>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(final ContainerAdapter.ItemViewHolder holder, final int position) {
        // The base class binds first; only view type 1 rows then receive an asset title and image.
        super.onBindViewHolder(holder, position);

        int viewType = getItemViewType(position);
        // View type 1 is a regular asset item
        if(viewType == 1) {
            Asset item = displayItems.get(toDataPosition(position));
            ItemViewHolder vh = (ItemViewHolder) holder;

            vh.titleView.setText(item.title);

            ImageView imgThumb = vh.thumbnail;
            ImageLoader.loadImage(imgThumb, item.imgUrl);

            // With no URL, the background becomes the configured background colour, overlaid by
            // SRC_ATOP with white at the 0.5 alpha factor. This lightens the placeholder behind
            // the image view, and setBackgroundKeepPadding leaves its padding in place.
            if(item.imgUrl == null) {
                int bkgColor = UIConfigMgr.getInstance().getColors().backgroundColor;
                ColorDrawable colorDrawable = new ColorDrawable();
                colorDrawable.setColor(bkgColor);

                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Helper.withAlpha(0xFFFFFFFF, 0.5f), PorterDuff.Mode.SRC_ATOP);
                colorDrawable.setColorFilter(colorFilter);

                Helper.setBackgroundKeepPadding(imgThumb, colorDrawable);
            }
        }
    }

    @Override
    public void setItems(ArrayList<Asset> items) {
        // Same URL pass as in the constructor, applied to the replacement list after the base
        // class stores it.
        super.setItems(items);

        for(Asset item : items) {
            updateImageUrl(item);
        }
    }

    /**
     * Binds the thumbnail and title of tmpl_container_item; the subtitle is found only so it can
     * be coloured and hidden.
     */
    public static class ItemViewHolder extends ContainerAdapter.ItemViewHolder {
        public ImageView thumbnail;
        public TextViewBody titleView;
        public TextViewBody subtitleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // Get references to components from the "tmpl_container_item" layout:
            thumbnail = (ImageView) itemView.findViewById(R.id.imgThumb);
            titleView = (TextViewBody) itemView.findViewById(R.id.txtTitle);
            titleView.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
            subtitleView = (TextViewBody) itemView.findViewById(R.id.txtSubtitle);
            subtitleView.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the create item layout without adding views.
     */
    public static class CreateViewHolder extends ContainerAdapter.CreateViewHolder {
        public CreateViewHolder(View itemView) {
            super(itemView);
        }
    }
}
