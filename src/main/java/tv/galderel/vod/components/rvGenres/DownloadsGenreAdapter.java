/*
 * Feeds a RecyclerView with one row per genre, taken from a private copy of the given list. The
 * row whose name matches the DataStore's all-downloads label is drawn in the active style. Each
 * row is styled by Helper.configureMaterialItem through a MaterialItem and passes its Genre to the
 * OnItemClickListener when tapped. There is only one view type, so any recycled holder can serve
 * any row.
 */
package tv.galderel.vod.components.rvGenres;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.FlexibleAdapter;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DownloadsGenreAdapter extends FlexibleAdapter<DownloadsGenreAdapter.SimpleViewHolder, ArrayList> {

    /**
     * Private copy of the caller's genres, filled once in the constructor and never changed
     * afterwards, so the row count and order stay fixed.
     */
    private ArrayList<Genre> genres = null;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private Activity activity;

    /**
     * Receives the tapped Genre; this adapter does not read the boolean it returns.
     */
    public interface OnItemClickListener {
        public boolean onItemClick(Genre genre);
    }

    public DownloadsGenreAdapter(Activity activity, ArrayList<Genre> genresList, OnItemClickListener listener) {
        this.activity = activity;

        // Because of the copy, later adds or removes on the caller's list do not reach this
        // adapter, though the Genre objects themselves are shared. A null list throws
        // NullPointerException in the loop.
        this.genres = new ArrayList<>();
        for (Genre genre : genresList) {
            this.genres.add(genre);
        }

        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created lazily from the first parent's context and reused for every later row.
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_genre_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        final Genre genre = genres.get(position);

        // A row is active when its untranslated name equals the all-downloads label; every other
        // genre gets the plain list item style. Both branches show the name after
        // DataStore.translate.
        if(DataStore.getInstance().getAllDownloadsLabel().contentEquals(genre.name)) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(genre);
                }
            };

            MaterialItem item = new MaterialItem(holder.itemView, MaterialViewType.GENERIC_LIST_ITEM_ACTIVE, DataStore.getInstance().translate(genre.name), false, clickListener);
            Helper.configureMaterialItem(activity, item);
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(genre);
                }
            };

            MaterialItem item = new MaterialItem(holder.itemView, MaterialViewType.GENERIC_LIST_ITEM, DataStore.getInstance().translate(genre.name), false, clickListener);
            Helper.configureMaterialItem(activity, item);
        }
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    @Override
    public String toString() {
        return items.toString();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

}
