/*
 * A title and message pair, both set in the constructor and kept in public fields; it is
 * Serializable.
 */
package tv.galderel.vod.data.models;

import java.io.Serializable;

public class TextSliderItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String message;

    public TextSliderItem(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
