/*
 * An abstract base for RecyclerView adapters with no fields or methods of its own beyond a
 * no-argument constructor.
 */
package tv.galderel.vod.components.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public SelectableAdapter() {
        new ArrayList<Integer>();
    }
}
