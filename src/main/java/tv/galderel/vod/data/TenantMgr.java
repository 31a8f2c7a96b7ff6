/*
 * Loads the tenant list of countries, their partners and the tenant language sets, and keeps the
 * user's country and partner choice. loadTenants checks connectivity, downloads the tenants file,
 * parses the JSON and stores the countries and language sets before calling back; translate then
 * looks up keys in the English set. A choice is made in two steps: setSelectedCountry and
 * setSelectedPartner record it, and saveUserTenantConfig makes it active and persists it in
 * private SharedPreferences, from which readUserTenantConfig reads it back.
 */
package tv.galderel.vod.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import tv.galderel.vod.data.models.tenant.Country;
import tv.galderel.vod.data.models.tenant.DownloadResult;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.data.models.tenant.TenantJSON;
import tv.galderel.vod.data.models.tenant.TenantLanguageSet;
import tv.galderel.vod.data.models.tenant.TenantResourceString;
import tv.galderel.vod.data.models.tenant.UserTenantConfig;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.Const;
import tv.galderel.vod.utilities.Helper;

public class TenantMgr {
    private Activity activity;
    private static TenantMgr instance;
    private static final String TAG = TenantMgr.class.getSimpleName();
    private ArrayList<Country> countries;
    private ArrayList<TenantLanguageSet> languageSets;
    /**
     * Active values are the choice in force; selected values are the pending choice until
     * saveUserTenantConfig copies them over.
     */
    private Country activeCountry, selectedCountry;
    private Partner activePartner, selectedPartner;

    public TenantMgr(Activity activity) {
        instance = this;
        this.activity = activity;
    }

    public static TenantMgr getInstance() {
        return instance;
    }

    /**
     * Only sets whose language is "en" are searched and the first match wins. An unknown key, or
     * any key before tenants are loaded, comes back unchanged, e.g. translate("_Ok_") returns
     * "_Ok_" until a set defines it.
     */
    public String translate(String key) {
        if (languageSets == null) {
            languageSets = new ArrayList<>();
        }

        for (TenantLanguageSet set : languageSets) {
            if (!Helper.isEmpty(set.language)) {
                if (set.language.contentEquals("en")) {
                    for (TenantResourceString resourceString : set.childs) {
                        if (resourceString.key.contentEquals(key)) {
                            return resourceString.value;
                        }
                    }
                }
            }
        }
        return key;
    }

    public Country getActiveCountry() {
        return activeCountry;
    }

    public Partner getActivePartner() {
        return activePartner;
    }

    public ArrayList<Country> getCountries() {
        // Never returns null; before loading this is an empty list, which a later loadTenants
        // replaces rather than fills.
        if (countries == null) {
            countries = new ArrayList<>();
        }
        return countries;
    }

    public void loadTenants(final OnTaskCompleted callback) {
        // When offline, no download is started and the callback gets a failed result at once with
        // the offline message.
        if (Connectivity.isConnected(activity)) {
            DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(DownloadResult result) {
                    if (result.success) {
                        try {
                            // The text to parse is taken from DataStore.getCategoryTitle();
                            // countries and language sets replace the previous ones only once
                            // parsing gets past this line.
                            TenantJSON tenantJSON = new TenantJSON().fromJson(DataStore.getInstance().getCategoryTitle());

                            TenantMgr.this.countries = tenantJSON.countries;
                            TenantMgr.this.languageSets = tenantJSON.languageSets;
                            // These loops only log the parsed keys, countries and partners.
                            for (TenantLanguageSet set : tenantJSON.languageSets) {
                                for (TenantResourceString resourceString : set.childs) {
                                    Log.d(TAG, "resourceString key: " + resourceString.key);
                                }
                            }

                            for (Country country : tenantJSON.countries) {
                                Log.d(TAG, "TenantCountry Id: " + country.id);
                                Log.d(TAG, "TenantCountry Name: " + country.name);

                                for (Partner partner : country.partners) {
                                    Log.d(TAG, "Tenant Id: " + partner.id);
                                    Log.d(TAG, "Tenant Name: " + partner.name);
                                    Log.d(TAG, "Tenant Url: " + partner.url);
                                    Log.d(TAG, "Tenant Status: " + partner.status);
                                    Log.d(TAG, "Tenant AppLogo:" + partner.appLogo);
                                }
                                Log.d(TAG, "*************************************");
                            }

                            // The success callback runs 250 ms later through a Handler bound to
                            // the current thread's looper, while the failure paths below call back
                            // at once.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onTaskCompleted(result);
                                }
                            }, 250L);
                        } catch (IllegalStateException ise) {
                            // Both parse failures are reported as a failed result with the same
                            // offline message used when there is no connection.
                            ise.printStackTrace();
                            result.success = false;
                            result.message = "The internet connection appears to be offline.";
                            callback.onTaskCompleted(result);
                        } catch (JsonSyntaxException jse) {
                            jse.printStackTrace();
                            result.success = false;
                            result.message = "The internet connection appears to be offline.";
                            callback.onTaskCompleted(result);
                        }
                    } else {
                        // A failed download is passed to the callback unchanged.
                        Log.e(TAG, "An error occured while downloading tenants.json");
                        callback.onTaskCompleted(result);
                    }
                }
            });
            downloadFileFromURL.execute(Const.getTenantsUrl(activity));
        } else {
            DownloadResult result = new DownloadResult();
            result.message = "The internet connection appears to be offline.";
            result.success = false;
            callback.onTaskCompleted(result);
        }
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    public Partner getSelectedPartner() {
        return selectedPartner;
    }

    public UserTenantConfig readUserTenantConfig() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("tv.galderel.vod", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("UserTenantConfig", "");
        // Gson returns null for the empty default, so the result is null until
        // saveUserTenantConfig has run once.
        return gson.fromJson(json, UserTenantConfig.class);
    }

    public void setActiveCountry(Country c) {
        this.activeCountry = c;
    }

    public void setActivePartner(Partner p) {
        this.activePartner = p;
    }

    public void setSelectedCountry(Country selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    public void setSelectedPartner(Partner selectedPartner) {
        this.selectedPartner = selectedPartner;
    }

    public void saveApiUri(String api_uri) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("tv.galderel.vod", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        // The URI is stored as a JSON string literal, quotes included, so reading it back also
        // needs Gson.
        String json = gson.toJson(api_uri);
        editor.putString("API_URI", json).commit();
    }

    public void saveUserTenantConfig() {
        // Making the selection active first keeps the saved config and
        // getActiveCountry/getActivePartner in agreement; a null selection clears the active
        // value.
        this.activeCountry = selectedCountry;
        this.activePartner = selectedPartner;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("tv.galderel.vod", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        UserTenantConfig tenantConfig = new UserTenantConfig(activeCountry, activePartner);
        Gson gson = new Gson();
        String json = gson.toJson(tenantConfig);
        editor.putString("UserTenantConfig", json).commit();
    }

    /**
     * Receives the DownloadResult of loadTenants, whose success and message fields carry the
     * outcome.
     */
    public interface OnTaskCompleted {
        void onTaskCompleted(DownloadResult result);
    }
}
