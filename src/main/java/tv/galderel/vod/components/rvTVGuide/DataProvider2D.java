package tv.galderel.vod.components.rvTVGuide;

/**
 * Items reached by row and column.
 */
public interface DataProvider2D<I extends Item> extends DataProvider {
    I getItemAt(int row, int column);
}
