/*
 * Root of the tenant JSON: countries and language sets, with a Gson-based parser.
 */
package tv.galderel.vod.data.models.tenant;

import com.google.gson.Gson;
import java.io.Serializable;
import java.util.ArrayList;

public class TenantJSON implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<Country> countries;
    public ArrayList<TenantLanguageSet> languageSets;

    /** Parses the text of tenants.json. */
    public TenantJSON fromJson(String json) {
        // Ignores this instance's fields and returns a newly parsed object; malformed JSON makes
        // Gson throw.
        return new Gson().fromJson(json, TenantJSON.class);
    }
}
