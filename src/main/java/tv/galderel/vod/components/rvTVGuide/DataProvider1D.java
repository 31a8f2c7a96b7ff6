package tv.galderel.vod.components.rvTVGuide;

/**
 * Items reached by their flat index over all rows.
 */
public interface DataProvider1D<I extends Item> extends DataProvider {
    I getItem(int index);
}
