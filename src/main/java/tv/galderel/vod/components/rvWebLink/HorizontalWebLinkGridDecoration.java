package tv.galderel.vod.components.rvWebLink;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Item offsets for a horizontally scrolling grid, where spans are rows. The outer edges get
 * edgeSpacing and neighbouring items get halfSpacing each.
 */
public class HorizontalWebLinkGridDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int edgeSpacing;
    private int halfSpacing;

    /**
     * Read from the layout manager on the first offset call and cached; a later change to the span
     * count is not picked up.
     */
    private int spanCount = -1;

    public HorizontalWebLinkGridDecoration(int numItemsInView, int spacing, int edgeSpacing) {
        this.spacing = spacing;
        this.edgeSpacing = edgeSpacing;
        // Integer division, e.g. spacing 9 gives 4 on each side, a gap of 8.
        this.halfSpacing = spacing / 2;
    }

    protected int getSpanIndex(RecyclerView parent, int pos) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        // Gives span index of each view in case of grid view and uniform span size
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanSizeLookup()
                    .getSpanIndex(pos, spanCount);
        }
        // Gives span index of each view in case of staggered grid view
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Approximates the span as position modulo span count; the real staggered column may
            // differ.
            return pos % spanCount;
        }
        // Always 0
        else if (layoutManager instanceof LinearLayoutManager) {
            return 0;
        }

        // -1 for layout managers not handled above.
        return -1;
    }

    protected int getSpanSize(RecyclerView parent, int pos) {

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        // Gives span size of each view in case of grid view
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanSize(pos);
        }
        // Always 1
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            return 1;
        }
        // Always 1
        else if (layoutManager instanceof LinearLayoutManager) {
            return 1;
        }

        return -1;
    }

    protected int getSpanCount(RecyclerView parent) {
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        else if (layoutManager instanceof LinearLayoutManager){
            spanCount = 1;
        }
        return spanCount;
    }

    protected boolean isTopEdge(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIndex) {
        // In a horizontal grid span 0 is the top row.
        return spanIndex == 0;
    }

    protected boolean isRightEdge(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIndex) {
        // An item whose span reaches the last span sits on the bottom row.
        return spanIndex + spanSize == spanCount;
    }

    /**
     * Whether the spans of all items from the start up to and including pos
     * fit within the span count. Always false when startsLine is false.
     */
    protected boolean fitsBefore(boolean startsLine, RecyclerView parent, int pos) {
        int spanSum = 0;

        // Sums spans from pos back to 0, so the cost grows with pos.
        if (startsLine) {
            for (int i = pos; i>= 0; i--)
                spanSum += getSpanSize(parent, i);
        }

        return startsLine && spanSum <= spanCount;
    }

    /**
     * Does "fitsBefore" for the items from pos to the end, leaving room for spanEnd.
     */
    protected boolean fitsAfter(boolean endsLine, RecyclerView parent, int itemCount,
                                int pos, int spanEnd) {
        int spanSum = 0;

        if (endsLine) {
            for (int i = pos; i < itemCount; i++)
                spanSum += getSpanSize(parent, i);
        }

        // E.g. span count 3 and spanEnd 1 leave room for spans adding up to at most 2.
        return endsLine && spanSum <= spanCount - spanEnd;
    }

    protected boolean hasLeftSpacing(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIndex) {
        boolean hasLeft;

        // With spans as rows, positions below the span count form the first column.
        boolean isInFirstSpan = pos < spanCount;

        hasLeft = pos == 0 || fitsBefore(isInFirstSpan, parent, pos);

        return hasLeft;
    }

    protected boolean hasRightSpacing(RecyclerView parent, int itemCount, int pos, int spanSize, int spanIndex) {
        boolean hasRight;

        // E.g. 10 items in 2 spans gives 8, so positions 8 and 9 are checked for the last column.
        int posClosestToEnd = itemCount -spanCount;

        boolean isInLastSpan = pos >= posClosestToEnd;
        hasRight = fitsAfter(isInLastSpan, parent, itemCount, pos, spanIndex);

        return hasRight;
    }

    protected void applyOffsets(Rect outRect, RecyclerView parent, int itemCount, int pos, int spanSize, int spanIndex) {
        // Half spacing on every side, so two neighbours together leave a full spacing gap.
        outRect.top = halfSpacing;
        outRect.bottom = halfSpacing;
        outRect.left = halfSpacing;
        outRect.right = halfSpacing;

        if (isTopEdge(parent, itemCount, pos, spanSize, spanIndex)) {
            outRect.top = 0;
        }
        if (hasLeftSpacing(parent, itemCount, pos, spanSize, spanIndex)) {
            outRect.left = edgeSpacing;
        }
        if (hasRightSpacing(parent, itemCount, pos, spanSize, spanIndex)) {
            outRect.right = edgeSpacing;
        }
        // Bottom row loses its bottom offset, matching the top row losing its top one.
        if (isRightEdge(parent, itemCount, pos, spanSize, spanIndex)) {
            outRect.bottom = 0;
        }
    }

    /**
     * Sets the offsets of the given item from its span position.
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

        if (spanCount == -1)
            spanCount = getSpanCount(parent);

        RecyclerView.LayoutManager mgr = parent.getLayoutManager();
        int itemCount = mgr.getItemCount();
        int pos = parent.getChildAdapterPosition(view);
        int spanSize = getSpanSize(parent, pos);
        int spanIndex = getSpanIndex(parent, pos);

        // No usable span count leaves the offsets at zero.
        if (spanCount < 1)
            return;

        applyOffsets(outRect, parent, itemCount, pos, spanSize, spanIndex);
    }
}
