package tv.galderel.vod.components.rvWebLink;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.uiconfig.DisplayMgr;

public class VerticalWebLinkGridDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public VerticalWebLinkGridDecoration(int numItemsInView, int spacing) {
        this.spacing = spacing;
    }

    /**
     * Sets the offsets of the given item: no top spacing on the first row,
     * no left spacing on the first column.
     *
     * @param outRect Rect to receive the output.
     * @param view    The child view to decorate
     * @param parent  RecyclerView this ItemDecoration is decorating
     * @param state   The current state of RecyclerView.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = spacing;
        outRect.right = 0;
        outRect.bottom = 0;
        outRect.top = spacing;

        // The column count comes from the layout config, not the layout manager, and must be at
        // least 1 because of the modulo below.
        int numCols = (int) DisplayMgr.getInstance().getLayoutConfig().webLinkGrid.itemCount;
        if (parent.getChildAdapterPosition(view) < numCols) {
            outRect.top = 0;
        }
        // Right and bottom are always 0, so gaps come only from left and top and the grid has no
        // outer margin.
        if (parent.getChildAdapterPosition(view) % numCols == 0) {
            outRect.left = 0;
        } else {
            outRect.left = spacing;
        }
    }
}
