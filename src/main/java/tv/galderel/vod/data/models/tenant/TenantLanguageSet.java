/*
 * Resource strings of one language, each a TenantResourceString key and value.
 */
package tv.galderel.vod.data.models.tenant;

import java.io.Serializable;
import java.util.ArrayList;

public class TenantLanguageSet implements Serializable {
    private static final long serialVersionUID = 1L;

    public String language;
    public ArrayList<TenantResourceString> childs;
}
