/*
 * Shows one row per Rating, each bound through a new MaterialItem passed to
 * Helper.configureMaterialItem, with the code as first text and the name as second. The active row
 * is chosen again on every bind from DataStore, so after the code changes the highlight moves only
 * when rows are bound again. A tap hands the row's Rating to OnItemClickListener.
 */
package tv.galderel.vod.components.rvParentalLevels;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Rating;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Lists the parental rating levels, code and name, and draws the one whose code is the current
 * parental rating code in the active style.
 */
public class ParentalLevelAdapter extends RecyclerView.Adapter<ParentalLevelAdapter.SimpleViewHolder> {

    private Activity activity;
    /**
     * Held by reference, so getItemCount and binding follow the caller's list.
     */
    private ArrayList<Rating> ratings;
    /**
     * The boolean that onItemClick returns is ignored by this adapter.
     */
    private OnItemClickListener listener;
    private LayoutInflater inflater;

    public interface OnItemClickListener {
        boolean onItemClick(Rating item);
    }

    public ParentalLevelAdapter(Activity activity, ArrayList<Rating> ratings, OnItemClickListener listener) {
        this.activity = activity;
        this.ratings = ratings;
        this.listener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created once, from the context of the first parent, and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_parental_level_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        final Rating rating = ratings.get(position);
        String currentCode = DataStore.getInstance().getParentalRatingCode();
        // A rating with a null code is never active, even when the current code is null too.
        boolean active = rating.code != null && rating.code.equals(currentCode);

        // A fresh MaterialItem on each bind, with no arrow; the view type alone chooses the active
        // or normal style.
        MaterialItem item = new MaterialItem(holder.itemView,
                active ? MaterialViewType.PARENTAL_LIST_ITEM_ACTIVE : MaterialViewType.PARENTAL_LIST_ITEM,
                rating.code, rating.name, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports the rating captured at bind time, i.e. the one this row last
                        // showed.
                        listener.onItemClick(rating);
                    }
                });
        Helper.configureMaterialItem(activity, item);
    }

    @Override
    public int getItemCount() {
        return ratings.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
