/*
 * Sets horizontal gaps between the items of a RecyclerView. Each item gets halfSpacing on both
 * sides; items judged to be in the "top row" get edgeSpacing on the left, and those in the "bottom
 * row" get it on the right. Top and bottom offsets are always zero. The span count is read from
 * the layout manager on the first getItemOffsets call and then cached. With a LinearLayoutManager
 * it is 1, so only position 0 gets the left edge, only the last item gets the right edge, and
 * every other item gets halfSpacing on both sides.
 */
package tv.galderel.vod.components.rvPoster;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class HorizontalPosterGridDecoration extends RecyclerView.ItemDecoration {

    /**
     * -1 means not yet read. getItemOffsets fills it once, and a value below 1 turns the
     * decoration off.
     */
    private int spanCount = -1;
    private int spacing = 0;
    private int halfSpacing = 0;
    private int edgeSpacing = 0;

    public HorizontalPosterGridDecoration(int spanCount, int spacing, int edgeSpacing) {
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
        // Integer division: a spacing of 9 gives 4 on each side.
        this.halfSpacing = spacing / 2;
    }

    /**
     * For a grid, the lookup gives the item's column. A staggered grid assumes the items fill the
     * spans in order. A linear list always gives 0, and any other manager gives -1.
     */
    protected int getSpanIndex(RecyclerView parent, int pos) {

        RecyclerView.LayoutManager mgr = parent.getLayoutManager();

        if (mgr instanceof GridLayoutManager) {

            GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) mgr).getSpanSizeLookup();
            return lookup.getSpanIndex(pos, spanCount);
        } else if (mgr instanceof StaggeredGridLayoutManager) {

            return pos % spanCount;
        } else if (mgr instanceof LinearLayoutManager) {

            return 0;
        } else {

            return -1;
        }
    }

    protected int getSpanSize(RecyclerView parent, int pos) {

        RecyclerView.LayoutManager mgr = parent.getLayoutManager();

        if (mgr instanceof GridLayoutManager) {

            GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) mgr).getSpanSizeLookup();
            return lookup.getSpanSize(pos);
        } else if (mgr instanceof StaggeredGridLayoutManager) {

            return 1;
        } else if (mgr instanceof LinearLayoutManager) {

            return 1;
        } else {

            return -1;
        }
    }

    protected int getSpanCount(RecyclerView parent) {

        RecyclerView.LayoutManager mgr = parent.getLayoutManager();

        if (mgr instanceof GridLayoutManager) {

            return ((GridLayoutManager) mgr).getSpanCount();
        } else if (mgr instanceof StaggeredGridLayoutManager) {

            return ((StaggeredGridLayoutManager) mgr).getSpanCount();
        } else if (mgr instanceof LinearLayoutManager) {

            return 1;
        } else {

            return -1;
        }
    }

    protected boolean isRowEnd(RecyclerView parent, int nbItems, int pos, int spanSize, int spanIndex) {

        return spanIndex + spanSize == spanCount;
    }

    protected boolean isFirstSpan(RecyclerView parent, int nbItems, int pos, int spanSize, int spanIndex) {

        return spanIndex == 0;
    }

    /**
     * Adds up span sizes from pos back to 0. The item is in the first row only if everything up to
     * it fits in spanCount. Example: spanCount 3 with single-span items puts pos 2 (sum 3) in the
     * first row; pos 3 is excluded earlier by canBeFirstRow.
     */
    protected boolean isInFirstRow(boolean canBeFirstRow, RecyclerView parent, int pos) {

        int sum = 0;

        if (canBeFirstRow == true) {

            for (int i=pos; i >= 0; i--) {

                sum += getSpanSize(parent, i);
            }
        }

        return ((canBeFirstRow == true) && (sum <= spanCount));
    }

    protected boolean isInTopRow(RecyclerView parent, int nbItems, int pos,
                                 int spanSize, int spanIndex) {
        boolean canBeFirstRow = ((pos == 0) || (pos < spanCount));
        return (pos == 0) || isInFirstRow(canBeFirstRow, parent, pos);
    }

    /**
     * Adds up span sizes from pos to the end. The item is in the last row if the rest fits in the
     * spans still free in its row. Example: spanCount 3, seven single-span items: pos 6 (index 0,
     * sum 1 ≤ 3) is in the last row, while pos 5 (index 2, sum 2 > 1) is not.
     */
    protected boolean isInLastRow(boolean canBeLastRow, RecyclerView parent, int nbItems,
                                  int pos, int spanIndex) {

        int sum = 0;

        if (canBeLastRow == true) {

            for (int i=pos; i < nbItems; i++) {

                sum += getSpanSize(parent, i);
            }
        }

        return ((canBeLastRow == true) && (sum <= spanCount - spanIndex));
    }

    protected boolean isInBottomRow(RecyclerView parent, int nbItems, int pos,
                                    int spanSize, int spanIndex) {
        // Only the last spanCount positions can be in the bottom row; for earlier positions the
        // summing loop is skipped.
        boolean canBeLastRow = ((pos >= nbItems - spanCount));
        return isInLastRow(canBeLastRow, parent, nbItems, pos, spanIndex);
    }

    /**
     * Only left and right can end up non-zero.
     */
    protected void applyOffsets(Rect outRect, RecyclerView parent, int nbItems,
                                int pos, int itemSpanSize, int itemSpanIndex) {

        outRect.top = 0;
        outRect.bottom = 0;

        outRect.left = halfSpacing;
        outRect.right = halfSpacing;

        if (isFirstSpan(parent, nbItems, pos, itemSpanSize, itemSpanIndex)) {

            outRect.top = 0;
        }

        if (isInTopRow(parent, nbItems, pos, itemSpanSize, itemSpanIndex)) {

            outRect.left = edgeSpacing;
        }

        if (isInBottomRow(parent, nbItems, pos, itemSpanSize, itemSpanIndex)) {

            outRect.right = edgeSpacing;
        }

        if (isRowEnd(parent, nbItems, pos, itemSpanSize, itemSpanIndex)) {

            outRect.bottom = 0;
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base ItemDecoration zeroes outRect, so an early return leaves no offsets.
        super.getItemOffsets(outRect, view, parent, state);

        if (spanCount == -1) {

            spanCount = getSpanCount(parent);
        }

        int nbItems = parent.getLayoutManager().getItemCount();

        int pos = parent.getChildAdapterPosition(view);
        int itemSpanSize = getSpanSize(parent, pos);
        int itemSpanIndex = getSpanIndex(parent, pos);

        // Managers that are not grid, staggered or linear give -1, so no offsets are applied.
        if (spanCount < 1) return;
        applyOffsets(outRect, parent, nbItems, pos, itemSpanSize, itemSpanIndex);

    }
}
