package tv.galderel.vod.components.rvTVGuide;

/**
 * Items laid out in rows: getCount is the number of items over all rows.
 */
public interface DataProvider {
    int getCount();

    int getRowCount();

    int getRowLength(int row);
}
