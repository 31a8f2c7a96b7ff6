package tv.galderel.vod.components.rvTVGuide;

/**
 * One cell of the TV guide: its range on the time line, its colour and its title.
 */
public class TVGuideItem implements Item {

    private final int start;
    private final int end;

    public Integer color;
    public String title;

    public TVGuideItem(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getEnd() {
        return end;
    }
}
