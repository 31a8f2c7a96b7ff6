/*
 * Shows a flattened list of collections in a recycler, turning a category tree into rows of two
 * kinds. Both constructors build the adapter's own list once, with each parent placed directly
 * before its children. Level 0 collections become material list items whose click passes the
 * collection to the OnItemClickListener. Every other level is drawn as a plain title row with only
 * its name set. getItemViewType, onCreateViewHolder and onBindViewHolder must agree on this
 * level-to-layout mapping, or a row would be bound against the wrong layout.
 */
package tv.galderel.vod.components.rvGeneric;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class GenericAdapter
        extends RecyclerView.Adapter<GenericAdapter.SimpleViewHolder> {

    private ArrayList<Collection> items = null;
    private LayoutInflater inflater;
    private Activity activity;
    private OnItemClickListener itemClickListener;
    public interface OnItemClickListener {
        boolean onItemClick(Collection currentItem);
    }

    public GenericAdapter(Activity activity, ArrayList<Collection> items, OnItemClickListener itemClickListener) {
        this.activity = activity;
        ArrayList<Collection> newItems = new ArrayList<>();
        for (Collection item : items) {
            newItems.add(item);
            // Only one level is flattened: each item is followed by its direct children, so A with
            // children B and C, then D, becomes A, B, C, D, and grandchildren are not added.
            if (item.childs != null) {
                for (Collection child : item.childs) {
                    newItems.add(child);
                }
            }
        }
        this.items = newItems;
        this.itemClickListener = itemClickListener;
    }

    public GenericAdapter(Activity activity, Collection subcat, OnItemClickListener itemClickListener) {
        this.activity = activity;
        ArrayList<Collection> newItems = new ArrayList<>();
        newItems.add(subcat);
        // The given collection always comes first, and its children follow only when its level is
        // 1, so any other level yields a single row.
        if (subcat.level == 1) {
            for (Collection child : subcat.childs) {
                newItems.add(child);
            }
        }
        this.items = newItems;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Level 0 maps to type 1, the list item layout, and any other level maps to type 0, the
        // title layout.
        Collection item = items.get(position);
        // Return a different value for each view type
        if (item.level == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        final Collection cat = items.get(position);

        // This level test must match getItemViewType, since the level 0 branch expects the list
        // item layout and the other branch expects the title layout's txtListItem view.
        if (cat.level == 0) {
            MaterialItem materialItem =
                    new MaterialItem(holder.itemView, MaterialViewType.GENERIC_LIST_ITEM, cat.name, true,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    itemClickListener.onItemClick(cat);
                                }
                            });
            Helper.configureMaterialItem(activity, materialItem);
        }
        else  {
            TextView txtHeading = (TextView)holder.itemView.findViewById(R.id.txtListItem);
            txtHeading.setText(cat.name);
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused afterwards.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        if (viewType == 1) {
            View v = inflater.inflate(R.layout.tmpl_gen_list_item, parent, false);
            return new SimpleViewHolder(v);
        }

        // Title rows get their text colour once, at creation, since a holder keeps its view type
        // and only its text changes on bind.
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.tmpl_gen_list_title, parent, false);
        TextViewBody tv = (TextViewBody)v.findViewById(R.id.txtListItem);
        tv.setTextColor(UIConfigMgr.getInstance().getColors().titleTextColor);
        return new SimpleViewHolder(v);
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
