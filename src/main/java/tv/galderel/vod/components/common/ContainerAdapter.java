/*
 * A RecyclerView adapter base that shows a list of items and can put one extra "create" row in
 * front of them. The create row counts as a header only while the create option is on and edit
 * mode is off. toDataPosition subtracts that header from every adapter position before the list is
 * read or changed. In edit mode, rows show a sort handle and a delete handle. The sort handle
 * starts a drag through the ItemTouchHelper given to setTouchHelper, and ContainerDragHelper then
 * calls back into moveItem and removeItem. Row taps go to OnItemClickListener: onAddClick for the
 * create row and onItemClick with the bound item for a data row.
 */
package tv.galderel.vod.components.common;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.Collections;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.DeodIcon;
import tv.telkomone.vod.R;

public abstract class ContainerAdapter<VH extends ContainerAdapter.ItemViewHolder, T> extends RecyclerView.Adapter<VH> implements ContainerDragHelper.ActionCompletionContract, Filterable {
    /**
     * Together with editMode, decides whether position 0 is the create row; see getHeaderCount.
     */
    protected boolean showCreateItem;
    protected boolean editMode;
    protected String createLabel;
    /**
     * The constructor and setItems give both fields the same list, so removals and swaps made
     * through displayItems show up in getItems until displayItems is given a different list.
     */
    protected ArrayList<T> sourceItems;
    protected ArrayList<T> displayItems;
    private ItemTouchHelper touchHelper;
    private OnItemClickListener itemClickListener;

    public ContainerAdapter(ArrayList<T> items) {
        this.sourceItems = items;
        this.displayItems = items;
        this.editMode = false;
        this.showCreateItem = false;
    }

    @Override
    public int getItemCount() {
        // Data rows plus the optional header: 5 items with the create row visible gives 6, and a
        // null list gives only the header count.
        return (this.displayItems == null ? 0 : this.displayItems.size()) + this.getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getHeaderCount: type 2 (create row) appears only at position 0 while the
        // header is counted, and every other position is type 1.
        if (position == 0 && this.showCreateItem && !this.editMode)
            return 2;

        return 1;
    }

    @Override
    public void removeItem(int position) {
        // A negative index means the position is the create row, which is never removed.
        int adapterPosition = this.toDataPosition(position);
        if (adapterPosition >= 0) {
            this.displayItems.remove(adapterPosition);
            // RecyclerView is notified with the adapter position, not the list index.
            this.notifyItemRemoved(position);
        }
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        int fromAdapterPosition = this.toDataPosition(fromPosition);
        int toAdapterPosition = this.toDataPosition(toPosition);
        if (fromAdapterPosition >= 0 && toAdapterPosition >= 0) {
            // Each onMove step exchanges the two rows by swapping them in the list, and the
            // adapter positions are reported unchanged.
            Collections.swap(this.displayItems, fromAdapterPosition, toAdapterPosition);
            this.notifyItemMoved(fromPosition, toPosition);
        }
    }

    public int toDataPosition(int position) {
        // With the create row visible, position 3 maps to index 2 and position 0 maps to -1; with
        // no header the position is the index.
        return position - this.getHeaderCount();
    }

    public ArrayList<T> getItems() {
        return this.sourceItems;
    }

    protected int getHeaderCount() {
        // Edit mode hides the create row, so while editing, adapter positions equal list indexes.
        return this.showCreateItem && !this.editMode ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int adapterPosition;

        int viewType = this.getItemViewType(position);
        if (viewType == 1) {
            adapterPosition = this.toDataPosition(position);
            // Type-1 positions are always at or past the header, so the index here is never
            // negative.
            holder.bindItemClick(this.displayItems.get(adapterPosition), this.itemClickListener);

            // A handle is null when the row layout has no view with that id, and its setup is then
            // skipped.
            if (holder.sortHandle != null) {
                if (!this.editMode)
                    holder.sortHandle.setVisibility(View.GONE);
                else {
                    // The listener is re-set on every bind so it captures the current holder. It
                    // returns false, so the touch is not consumed.
                    holder.sortHandle.setVisibility(View.VISIBLE);
                    holder.sortHandle.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            int action = motionEvent.getActionMasked();
                            // Dragging starts as soon as the finger goes down on the handle,
                            // because ContainerDragHelper turns long-press dragging off. Without a
                            // touch helper, this does nothing.
                            if (action == MotionEvent.ACTION_DOWN) {
                                if (touchHelper != null)
                                    touchHelper.startDrag(holder);
                            }
                            return false;
                        }
                    });
                }
            }
            if (holder.deleteHandle != null) {
                if (!this.editMode)
                    holder.deleteHandle.setVisibility(View.GONE);
                else {
                    holder.deleteHandle.setVisibility(View.VISIBLE);
                    holder.deleteHandle.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            int action = motionEvent.getActionMasked();
                            // The down event is consumed so that the matching ACTION_UP is
                            // delivered here, and the row is removed on that up.
                            if (action == MotionEvent.ACTION_DOWN)
                                return true;

                            if (action == MotionEvent.ACTION_UP) {
                                // The position is read when the touch happens, not taken from the
                                // bind, so it stays correct after earlier rows have been moved or
                                // removed.
                                removeItem(holder.getAdapterPosition());
                            }

                            return false;
                        }
                    });
                }
            }
        } else if (viewType == 2) {
            // The cast relies on the subclass creating a CreateViewHolder for view type 2.
            CreateViewHolder viewHolder = (CreateViewHolder) holder;
            viewHolder.bindClickListener (this.itemClickListener);
            viewHolder.titleView.setText(this.createLabel);
        }
    }

    /**
     * Only stores the values and sends no notification, so the header appears or disappears only
     * after the adapter is refreshed. setEditMode behaves the same way.
     */
    public void setCreateOption(boolean enable, String label) {
        this.showCreateItem = enable;
        this.createLabel = label;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setItems(ArrayList<T> items) {
        this.sourceItems = items;
        // Both references point to the same list again, which discards any separate display list.
        this.displayItems = items;
    }

    public void setOnItemClickListener (OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Required for dragging; while it is null, touching a sort handle has no effect.
     */
    public void setTouchHelper (ItemTouchHelper helper) {
        this.touchHelper = helper;
    }

    /**
     * Holder for the create row: it shows a plus icon in the accent color and tints the title with
     * the text color.
     */
    public static class CreateViewHolder extends ItemViewHolder {
        public TextViewBody subtitleView;
        public ImageView thumbView;
        public TextViewBody titleView;

        public CreateViewHolder(View itemView) {
            super(itemView);

            this.thumbView = itemView.findViewById(R.id.imgThumb);
            if (this.thumbView != null) {
                // A single entry with an empty state set matches every state, so the icon looks
                // the same in all states.
                StateListDrawable srcDraws = new StateListDrawable();

                IIcon plusIcon = DeodIcon.Icon.gmd_plus;
                int[] state1 = {};
                IconicsDrawable drawable = new IconicsDrawable(itemView.getContext());
                drawable.icon(plusIcon);
                drawable.color(UIConfigMgr.getInstance().getColors().accentColor);
                drawable.sizePx((int) itemView.getResources().getDimension(R.dimen.i8dp));
                srcDraws.addState(state1, drawable);
                this.thumbView.setImageDrawable(srcDraws);
            }

            this.titleView = itemView.findViewById(R.id.txtTitle);
            if (this.titleView != null)
                this.titleView.setTextColor(UIConfigMgr.getInstance().getColors().textColor);

            if (this.subtitleView != null) {
                this.subtitleView.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
                this.subtitleView.setVisibility(View.GONE);
            }
        }

        public void bindClickListener(OnItemClickListener listener) {
            // A touch listener is used instead of a click listener. onAddClick runs on ACTION_UP
            // only after the consumed down, and the result it returns is not read.
            this.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Consume down event
                            return true;

                        case MotionEvent.ACTION_UP:
                            if (listener != null)
                                listener.onAddClick ();

                            break;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Base holder for data rows. It looks up the optional delete and sort handles and gives them a
     * red minus-circle icon and an accent-colored reorder icon.
     */
    public static class ItemViewHolder<T> extends RecyclerView.ViewHolder {
        public ImageView sortHandle;
        public ImageView deleteHandle;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.deleteHandle = itemView.findViewById(R.id.deleteHandle);
            if (this.deleteHandle != null) {
                StateListDrawable srcDraws = new StateListDrawable();

                IIcon minusCircleIcon = DeodIcon.Icon.gmd_minus_circle;
                int[] state1 = {};
                IconicsDrawable drawable = new IconicsDrawable(itemView.getContext());
                drawable.icon(minusCircleIcon);
                drawable.color(Color.RED);
                drawable.sizePx((int) itemView.getResources().getDimension(R.dimen.i8dp));
                srcDraws.addState(state1, drawable);
                this.deleteHandle.setImageDrawable(srcDraws);
            }

            this.sortHandle = itemView.findViewById(R.id.sortHandle);
            if (this.sortHandle != null) {
                StateListDrawable srcDraws = new StateListDrawable();

                IIcon plusIcon = DeodIcon.Icon.gmd_reorder;
                int[] state1 = {};
                IconicsDrawable drawable = new IconicsDrawable(itemView.getContext());
                drawable.icon(plusIcon);
                drawable.color(UIConfigMgr.getInstance().getColors().accentColor);
                drawable.sizePx((int) itemView.getResources().getDimension(R.dimen.i8dp));
                srcDraws.addState(state1, drawable);
                this.sortHandle.setImageDrawable(srcDraws);
            }

        }

        /**
         * Replaces any earlier listener on the recycled view, so each bind reports only the item
         * it was bound with.
         */
        public void bindItemClick(T item, OnItemClickListener listener) {
            this.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Consume down event
                            return true;

                        case MotionEvent.ACTION_UP:
                            if (listener != null)
                                listener.onItemClick(item);

                            break;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Both methods return a boolean, but the adapter ignores the returned value.
     */
    public interface OnItemClickListener<T> {
        boolean onItemClick(T item);
        boolean onAddClick ();
    }
}
