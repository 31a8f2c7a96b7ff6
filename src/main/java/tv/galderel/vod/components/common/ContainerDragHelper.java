/*
 * An ItemTouchHelper callback that lets rows be dragged up and down and hands each finished move
 * or swipe to an ActionCompletionContract, which ContainerAdapter implements. It allows no swipe
 * directions and turns long-press dragging off, so drags start only through an explicit startDrag
 * call. The create row returns no movement flags and therefore cannot move.
 */
package tv.galderel.vod.components.common;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ContainerDragHelper extends ItemTouchHelper.Callback {
    private ActionCompletionContract completionContract;

    public ContainerDragHelper(ActionCompletionContract contract) {
        this.completionContract = contract;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ContainerAdapter.CreateViewHolder)
            return 0;

        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The view fades with horizontal travel: dX of 270 on a 1080-pixel-wide list gives an
            // alpha of 0.75.
            final float alpha = 1 - Math.abs(dX) / (float) recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Adapter positions are passed on unchanged; the contract converts them to list indexes.
        // Returning true tells ItemTouchHelper that the move has been applied.
        this.completionContract.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        this.completionContract.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    public interface ActionCompletionContract {
        void removeItem(int position);
        void moveItem (int fromPosition, int toPosition);
    }
}
