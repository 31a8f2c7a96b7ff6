package tv.galderel.vod.data.enums;

/** Toolbar menu definitions. */
public class Menu {

    /** The icons a screen's toolbar can show. */
    public enum Icon {
        IC_BACK,
        IC_MENU,
        IC_CLOSE,
        IC_MY_LIBRARY
    }
}
