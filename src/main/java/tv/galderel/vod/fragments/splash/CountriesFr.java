/*
 * Runs the first-run tenant choice: a list of countries, then the partners of the chosen country,
 * and a Continue button that works only when both are chosen. The selection is stored in TenantMgr
 * rather than in this fragment, so onViewCreated can restore an earlier choice, dropping a partner
 * that is no longer "Active" or a country that is no longer listed. selectCountry, the partner
 * click handler and the restore path all finish with updateContinue, which enables the button only
 * when both choices are set. Continue takes the ScreenMgr lock before it saves the choice and
 * starts the app.
 */
package tv.galderel.vod.fragments.splash;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.rvCountryPartner.CountryAdapter;
import tv.galderel.vod.components.rvCountryPartner.PartnerAdapter;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.models.tenant.Country;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * First-run choice of the tenant (COUNTRIES, opened by SplashFr): the user picks a country from
 * the downloaded tenants, then one of its active partners, and Continue saves the choice
 * (TenantMgr.saveUserTenantConfig) and starts the app with it (Helper.initializeApp). Partners are
 * listed only once a country is picked; a country with a single active partner gets it picked.
 */
public class CountriesFr extends BaseFragment {
    private static final String TAG = CountriesFr.class.getSimpleName();

    /**
     * Holds the selected country and partner. Every step here reads and writes the selection
     * through it.
     */
    private TenantMgr tenantMgr;
    private RecyclerView rvCountries;
    private RecyclerView rvPartners;
    private TextView txtSelectPartner;
    private Button btnContinue;

    public CountriesFr() {
        super();
    }

    public static CountriesFr newInstance() {
        CountriesFr fragment = new CountriesFr();
        fragment.initialize();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onViewCreated and any click handler use it.
        tenantMgr = TenantMgr.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.layout_countries, container, false);
        Helper.setDefaultBackground(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        final FragmentActivity activity = getActivity();
        UIColors colors = UIConfigMgr.getInstance().getColors();

        TextView txtSelectCountry = (TextView) view.findViewById(R.id.txtSelectCountry);
        txtSelectCountry.setText(translate("_SELECT_COUNTRY_", R.string.start_select_country));
        txtSelectCountry.setTextColor(colors.titleColor);

        txtSelectPartner = (TextView) view.findViewById(R.id.txtSelectPartner);
        txtSelectPartner.setText(translate("_SELECT_PARTNER_", R.string.start_select_partner));
        txtSelectPartner.setTextColor(colors.titleColor);

        rvCountries = (RecyclerView) view.findViewById(R.id.rvCountries);
        rvCountries.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        rvCountries.setAdapter(new CountryAdapter(activity, new CountryAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Country country) {
                selectCountry(country);
                return true;
            }
        }));

        rvPartners = (RecyclerView) view.findViewById(R.id.rvPartners);
        rvPartners.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        btnContinue = (Button) view.findViewById(R.id.btnContinue);
        btnContinue.setText(translate("_Continue_", R.string.start_continue));
        btnContinue.setTextColor(colors.accentTextColor);
        Helper.setRoundedBackground(btnContinue, colors.accentColor, colors.accentColor);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is taken below before saving, so a repeated tap while it is held does
                // not save and initialize a second time.
                if (ScreenMgr.getInstance().isLocked()) {
                    return;
                }
                // Same condition as updateContinue: both a country and a partner must be chosen.
                if (tenantMgr.getSelectedCountry() == null || tenantMgr.getSelectedPartner() == null) {
                    return;
                }
                ScreenMgr.getInstance().lock();
                Log.d(TAG, "tenant chosen: " + tenantMgr.getSelectedCountry().name + " / " + tenantMgr.getSelectedPartner().name);
                tenantMgr.saveUserTenantConfig();
                Helper.initializeApp(activity);
            }
        });

        // a country chosen before (e.g. the saved one whose partner is gone) shows its partners
        Country selected = tenantMgr.getSelectedCountry();
        // The earlier country must still be among the downloaded ones. Otherwise both choices are
        // cleared, and Continue stays disabled until the user picks again.
        if (selected != null && tenantMgr.getCountries().contains(selected)) {
            Partner partner = tenantMgr.getSelectedPartner();
            // The status must equal "Active" exactly, including case. A null status or any other
            // value, such as "active", counts as inactive.
            if (partner != null && (partner.status == null || !partner.status.contentEquals("Active"))) {
                // a partner that is no longer active has to be chosen again
                tenantMgr.setSelectedPartner(null);
            }
            // Lists the partners of the restored country; a partner that is still active stays
            // selected.
            showPartners();
        } else {
            tenantMgr.setSelectedCountry(null);
            tenantMgr.setSelectedPartner(null);
        }
        // Runs after the restore so the button matches it, e.g. it is enabled when both the
        // country and an active partner survive.
        updateContinue();

        ScreenMgr.getInstance().onScreenReady();
    }

    /**
     * Falls back to the bundled string when TenantMgr has no translation. Both null and the key
     * returned unchanged count as missing, e.g. "_Continue_" coming back as "_Continue_".
     */
    private String translate(String key, int fallbackRes) {
        String text = tenantMgr.translate(key);
        return (text == null || text.contentEquals(key)) ? getString(fallbackRes) : text;
    }

    private void selectCountry(Country country) {
        // Compares by reference. Tapping the country that is already selected keeps its partner
        // and skips the automatic pick, but the lists are still redrawn below.
        if (tenantMgr.getSelectedCountry() != country) {
            tenantMgr.setSelectedCountry(country);
            tenantMgr.setSelectedPartner(null);
            // nothing to choose between with a single active partner
            Partner single = null;
            int active = 0;
            for (Partner partner : country.partners) {
                if (partner.status != null && partner.status.contentEquals("Active")) {
                    single = partner;
                    active++;
                }
            }
            // For example, partners A "Active", B with a null status and C "Active" give 2, so
            // nothing is picked. If only A is "Active", the count is 1 and A is selected.
            if (active == 1) {
                tenantMgr.setSelectedPartner(single);
            }
        }
        // Redraws every country row after the selection changed.
        rvCountries.getAdapter().notifyDataSetChanged();
        showPartners();
        updateContinue();
    }

    private void showPartners() {
        // PartnerAdapter lists the partners of the selected country, so it is built anew for
        // each country
        rvPartners.setAdapter(new PartnerAdapter(getActivity(), new PartnerAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Partner partner) {
                tenantMgr.setSelectedPartner(partner);
                // Redraws the partner rows for the new choice. updateContinue can then enable the
                // button, since a country is already set.
                rvPartners.getAdapter().notifyDataSetChanged();
                updateContinue();
                return true;
            }
        }));
        txtSelectPartner.setVisibility(View.VISIBLE);
        rvPartners.setVisibility(View.VISIBLE);
    }

    private void updateContinue() {
        btnContinue.setEnabled(tenantMgr.getSelectedCountry() != null && tenantMgr.getSelectedPartner() != null);
        // The disabled button is shown at half opacity.
        btnContinue.setAlpha(btnContinue.isEnabled() ? 1.0f : 0.5f);
    }
}
