package tv.galderel.vod.components.rvTVGuide;

/**
 * An element of the TV guide grid that covers a range [start, end) on the time line.
 */
public interface Item {
    int getStart();

    int getEnd();
}
