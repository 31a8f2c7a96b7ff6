/*
 * Options group of ApiApplication: smart-lib flag, analytics server and a domain-names string.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class BroadpeakOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean smartLibEnabled;
    public String analyticsServer;
    public String domainNames;
}
