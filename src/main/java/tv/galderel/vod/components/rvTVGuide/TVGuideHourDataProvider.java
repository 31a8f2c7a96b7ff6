/*
 * Builds the single row of timeline items for the TV guide hour bar. The row starts with a blank
 * item sized from the channel column, then adds one 60-unit item per hour label from EPGEventMgr.
 */
package tv.galderel.vod.components.rvTVGuide;

import android.app.Activity;

import java.util.ArrayList;

import tv.galderel.vod.data.EPGEventMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.telkomone.vod.R;

public class TVGuideHourDataProvider implements DataProvider2D<TVGuideItem> {

    private TVGuideItem[][] rows = new TVGuideItem[0][];
    private int count = 0;

    public TVGuideHourDataProvider(Activity activity) {
        super();
        int offset = (int)(DisplayMgr.getInstance().getChannelColumnWidth()
                + activity.getResources().getDimension(R.dimen.stdPadding6X));
        DisplayMgr.getInstance();
        // The channel column width plus stdPadding6X is converted through
        // DisplayMgr.toPhysicalSize and divided by 4 to give the leading item's end.
        int firstWidth = (int)(DisplayMgr.toPhysicalSize(offset, activity) / 4.0F);

        Integer color = 0;
        ArrayList<String> hours = EPGEventMgr.getInstance().getTimelineHours();
        ArrayList<TVGuideItem> row = new ArrayList<>();
        int start = 0;
        int end = firstWidth + start;
        // Leading empty item in front of the hour labels
        TVGuideItem first = new TVGuideItem(start, end);
        first.color = color;
        first.title = "";
        row.add(row.size(), first);
        start = end;
        for(int i = 0; i < hours.size(); i++) {
            // Each hour spans 60 from the previous end. With a first end of 30 and two hours, the
            // items cover 0-30, 30-90 and 90-150, and count becomes 3.
            end = start + 60;
            TVGuideItem item = new TVGuideItem(start, end);
            item.color = color;
            item.title = hours.get(i);
            row.add(row.size(), item);
            count = row.size();
            start = end;
        }
        first.color = color;
        first.title = "";

        // With no hours, count stays 0, so rows stays empty and even the leading item is dropped.
        if (count > 0) {
            rows = new TVGuideItem[][] {row.toArray(new TVGuideItem[row.size()])};
        }
    }

    @Override
    public int getRowLength(int row) {
        return rows[row].length;
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public TVGuideItem getItemAt(final int rowIndex, final int columnIndex) {
        return rows[rowIndex][columnIndex];
    }//getItemAt(int,int)
}
