/*
 * Shows a list of whole hours for picking a scheduled download time. Each row is inflated from the
 * genre list item template and bound through a MaterialItem. The row whose hour equals savedHour()
 * gets the active style and the others get the plain one. savedHour reads the download settings
 * from DataStore on every bind, and subclasses override it to compare against a different saved
 * setting. After a pick, the new hour has to be stored and the adapter notified before the
 * highlight moves.
 */
package tv.galderel.vod.components.rvSchDownloadTimes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Lists the hours offered as the scheduled download start time and draws the hour saved in the
 * download settings in the active style.
 */
public class SchDownloadStartTimeAdapter extends RecyclerView.Adapter<SchDownloadStartTimeAdapter.SimpleViewHolder> {

    private Activity activity;
    private ArrayList<SchDownloadTimeItem> times;
    private OnItemClickListener listener;
    private LayoutInflater inflater;

    /**
     * The adapter ignores the returned boolean.
     */
    public interface OnItemClickListener {
        boolean onItemClick(SchDownloadTimeItem item);
    }

    public SchDownloadStartTimeAdapter(Activity activity, ArrayList<SchDownloadTimeItem> times, OnItemClickListener listener) {
        this.activity = activity;
        this.times = times;
        this.listener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created on first use from the first parent's context and reused after that.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_genre_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        final SchDownloadTimeItem time = times.get(position);
        // Example: with 22 saved, only the item with hour 22 is active; if no item carries the
        // saved hour, no row is active.
        boolean active = savedHour() == time.hour;

        MaterialItem item = new MaterialItem(holder.itemView,
                active ? MaterialViewType.GENERIC_LIST_ITEM_ACTIVE : MaterialViewType.GENERIC_LIST_ITEM,
                time.label, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports only the chosen item; storing it and refreshing the rows is left
                        // to the listener.
                        listener.onItemClick(time);
                    }
                });
        Helper.configureMaterialItem(activity, item);
    }

    /** The hour saved in the download settings, drawn active. */
    protected int savedHour() {
        // Read on every call and not cached, so each bind compares against the latest saved
        // setting.
        return DataStore.getInstance().getDownloadSettings().schDownloadStartTime;
    }

    @Override
    public int getItemCount() {
        return times.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
