/*
 * One key/value resource string inside a TenantLanguageSet's childs list.
 */
package tv.galderel.vod.data.models.tenant;

import java.io.Serializable;

public class TenantResourceString implements Serializable {
    private static final long serialVersionUID = 1L;

    public String key;
    public String value;
}
