/*
 * Feeds a RecyclerView with the genres of a GenreList. The entry named by the list's activeGenre
 * is drawn in the active style and the rest as plain list items. Rows are styled through
 * MaterialItem and Helper.configureMaterialItem, and each passes its Genre to the
 * OnItemClickListener when tapped.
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
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.GenreList;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class GenreAdapter extends FlexibleAdapter<GenreAdapter.SimpleViewHolder, ArrayList> {

    /**
     * Held by reference, not copied, so changes to genreList.genres or activeGenre appear only
     * once the RecyclerView rebinds. getItemCount and onBindViewHolder must see the same list
     * size.
     */
    private GenreList genreList;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private Activity activity;

    /**
     * Receives the tapped Genre; the boolean result is not read here.
     */
    public interface OnItemClickListener {
        public boolean onItemClick(Genre genre);
    }

    public GenreAdapter(Activity activity, GenreList list, OnItemClickListener listener) {
        this.activity = activity;
        this.genreList = list;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type for every row, so any recycled holder fits any position.
        return 1;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_genre_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        final Genre genre = genreList.genres.get(position);

        // Exact, case-sensitive name match: with activeGenre "Drama", only the row named "Drama"
        // gets GENERIC_LIST_ITEM_ACTIVE. activeGenre must be non-null here. Names are shown as
        // stored, without translation.
        if(genreList.activeGenre.contentEquals(genre.name)) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(genre);
                }
            };

            MaterialItem item = new MaterialItem(holder.itemView, MaterialViewType.GENERIC_LIST_ITEM_ACTIVE, genre.name, false, clickListener);
            Helper.configureMaterialItem(activity, item);
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(genre);
                }
            };

            MaterialItem item = new MaterialItem(holder.itemView, MaterialViewType.GENERIC_LIST_ITEM, genre.name, false, clickListener);
            Helper.configureMaterialItem(activity, item);
        }
    }

    @Override
    public int getItemCount() {
        return genreList.genres.size();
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
