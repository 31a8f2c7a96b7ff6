/*
 * An abstract adapter base that adds only a protected list of items of type T to
 * SelectableAdapter.
 */
package tv.galderel.vod.components.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class FlexibleAdapter<VH extends RecyclerView.ViewHolder, T> extends SelectableAdapter<VH> {
    protected List<T> items;
}
