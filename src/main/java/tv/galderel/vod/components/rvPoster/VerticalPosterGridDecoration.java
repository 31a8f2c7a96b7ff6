/*
 * Sets spacing offsets for grid items: no top gap on the first row, no left gap at the start of
 * each row, and the spacing value elsewhere, with row length read from the display config's
 * posterGrid.itemCount on each call.
 */
package tv.galderel.vod.components.rvPoster;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.uiconfig.DisplayMgr;

public class VerticalPosterGridDecoration extends RecyclerView.ItemDecoration
{
    private int spacing;

    public VerticalPosterGridDecoration(int spanCount, int spacing)
    {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = spacing;
        outRect.right = 0;
        outRect.bottom = 0;
        outRect.top = spacing;

        int count = (int) DisplayMgr.getInstance().getConfig().posterGrid.itemCount;
        int position = parent.getChildAdapterPosition(view);

        // With itemCount 3 and spacing 10: position 1 gets top 0 and left 10, position 3 gets top
        // 10 and left 0, position 4 gets 10 for both.
        if(position < count)
            outRect.top = 0;

        if(position % count == 0)
            outRect.left = 0;
        else
            outRect.left = spacing;
    }
}
