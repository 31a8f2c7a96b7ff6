package tv.galderel.vod.components.rvMenu;

import tv.galderel.vod.fragments.ScreenMgr;

/**
 * One top-menu entry: a text and either the screen it opens or a url.
 */
public class MenuItem {

    private String text;
    private ScreenMgr.Type screenType;
    private String url;

    public MenuItem(String text, ScreenMgr.Type screenType) {
        this.text = text;
        this.screenType = screenType;
    }

    public MenuItem(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    /**
     * null for an entry made with a url.
     */
    public ScreenMgr.Type getScreenType() {
        return screenType;
    }

    /**
     * null for an entry made with a screen type.
     */
    public String getUrl() {
        return url;
    }
}
