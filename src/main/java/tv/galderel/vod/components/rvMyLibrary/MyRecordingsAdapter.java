/*
 * Adapts a list of recording Assets using one row layout and resolves each asset's image URL when
 * the list is given to the constructor. A Filter switches displayItems between the full
 * sourceItems and a case-insensitive title match, then redraws every row. Bound rows show the
 * asset title, the title of the program in its EPG event, and either the image or a tinted
 * placeholder.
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

import java.util.ArrayList;

import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class MyRecordingsAdapter extends ContainerAdapter<ContainerAdapter.ItemViewHolder, Asset> {

    /**
     * Sets imgUrl on each passed Asset before any row is bound, changing the caller's objects in
     * place.
     */
    public MyRecordingsAdapter(ArrayList<Asset> items) {
        super(items);
        for (Asset item : items)
            resolveImageUrl(item);
    }

    /**
     * Channels use the single channelImageSize; any other type uses imageWidth by imageHeight.
     * Both sizes are read from DisplayMgr when the call is made.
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

        // The switch has only a default branch, so every view type inflates the recording row.
        switch (viewType) {
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_recording_item, parent, false);
                return new ItemViewHolder(view);
        }

    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String query = charSequence.toString().toLowerCase();
                ArrayList<Asset> result;
                // An empty query returns sourceItems itself rather than a copy.
                if (query.isEmpty()) {
                    result = sourceItems;
                } else {
                    // Example: the query "News" lowercases to "news", which keeps "Evening NEWS"
                    // and drops "Weather"; matches keep their source order.
                    ArrayList<Asset> items = new ArrayList<>();

                    for (Asset row : sourceItems) {
                        // Titles and query are lowercased for the substring test; titles must be
                        // non-null.
                        if (row.title.toLowerCase().contains(query)) {
                            items.add(row);
                        }
                    }

                    result = items;
                }

                // FilterResults is built after the branch and only its values field is set;
                // publishResults reads nothing else.
                FilterResults fResults = new FilterResults();
                fResults.values = result;
                return fResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread. The unchecked cast holds because performFiltering always
                // stores an ArrayList<Asset>.
                displayItems = (ArrayList<Asset>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(ContainerAdapter.ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Only view type 1 rows are filled here.
        if (getItemViewType(position) == 1) {
            // get data for the current position
            Asset item = displayItems.get(toDataPosition(position));
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.title.setText(item.title);
            // The subtitle is the program title of the recording's EPG event, so every bound asset
            // needs epgEvent and its program set.
            viewHolder.subtitle.setText(item.epgEvent.program.title);

            ImageView thumb = viewHolder.thumb;
            ImageLoader.loadImage(thumb, item.imgUrl);

            // A null URL gets a placeholder background: the configured background colour overlaid
            // with 50% white through SRC_ATOP, with the view's padding kept.
            if (item.imgUrl == null) {
                int color = UIConfigMgr.getInstance().getColors().backgroundColor;
                ColorDrawable colorDrawable = new ColorDrawable();
                colorDrawable.setColor(color);
                colorDrawable.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(Color.WHITE, 0.5f), PorterDuff.Mode.SRC_ATOP));
                Helper.setBackgroundKeepPadding(thumb, colorDrawable);
            }
        }
    }

    /**
     * Holder that caches the thumbnail and two text views; both text views are coloured once from
     * the UI config text colour.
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
