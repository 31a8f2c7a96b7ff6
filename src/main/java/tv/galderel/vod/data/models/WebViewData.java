/*
 * A title and URL pair, both set in the constructor; Serializable like the other models.
 */
package tv.galderel.vod.data.models;

import java.io.Serializable;

public class WebViewData implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String url;

    public WebViewData(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
