/*
 * Lists countries for the tenant setup flow and writes a newly picked country into the shared
 * TenantMgr selection. The screen is opened from TenantSettingsFr. A pick that changes the country
 * also selects the first Active partner of that country. It then looks up the previous screen by
 * its tag, casts it to TenantSettingsFr and asks it to refresh its labels before going back. The
 * adapter is built without a list here, so its rows come from CountryListAdapter itself.
 * onScreenReady is signalled last, after the list is wired.
 */
package tv.galderel.vod.fragments.menu.setup.tenantSettings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.rvCountryPartner.CountryListAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.tenant.Country;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class CountryListFr extends BaseFragment {
    private static final String TAG = CountryListFr.class.getSimpleName();

    private LinearLayout llContainer;
    private RecyclerView recyclerView;

    private DataStore dataStore;

    public CountryListFr() {
        super();
    }

    /**
     * This factory does not call initialize, unlike the LanguageSettingsFr and TenantSettingsFr
     * factories.
     */
    public static CountryListFr newInstance() {
        return new CountryListFr();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        this.dataStore = DataStore.getInstance();
        // Fetches the TenantMgr singleton without keeping it; onViewCreated fetches it again.
        TenantMgr.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View mRoot = inflater.inflate(R.layout.layout_setup_countries, container, false);
        Helper.setDefaultBackground(mRoot);
        llContainer = (LinearLayout) mRoot.findViewById(R.id.llContainer);
        llContainer.setMotionEventSplittingEnabled(false);

        // Appending the template puts rvCommon inside llContainer before onViewCreated searches
        // for it.
        View recyclerVIew = inflater.inflate(R.layout.tmpl_rv_common, null);
        llContainer.addView(recyclerVIew);

        return mRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // The title is the translated _SELECT_COUNTRY_ text, and the toolbar gets a close icon
        // instead of a back icon.
        String collectionLabel = this.dataStore.translate("_SELECT_COUNTRY_");
        Helper.setupToolbar(getActivity(), view, collectionLabel, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        // A local variable, so the anonymous click listener below can capture it.
        TenantMgr tenantMgr = TenantMgr.getInstance();

        recyclerView = view.findViewById(R.id.rvCommon);
        recyclerView.setHasFixedSize(true);

        Helper.addDividerDecoration(getActivity(), recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        CountryListAdapter adapter = new CountryListAdapter(getActivity(), new CountryListAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Country country) {
                Log.d(TAG, "onItemClick country: " + country);
                // Countries are compared by name, not by object. Picking the country that is
                // already selected skips all updates and only navigates back.
                if (!tenantMgr.getSelectedCountry().name.contentEquals(country.name)) {
                    tenantMgr.setSelectedCountry(country);
                    // update partner
                    for (Partner partner : tenantMgr.getSelectedCountry().partners) {
                        // Partners are scanned in list order, and the first whose status is
                        // exactly Active becomes selected. If the new country has no Active
                        // partner, the partner selection is left as it was.
                        if (partner.status.contentEquals("Active")) {
                            tenantMgr.setSelectedPartner(partner);
                            break;
                        }
                    }

                    ((TenantSettingsFr) getActivity().getSupportFragmentManager().findFragmentByTag(ScreenMgr.getPreviousScreen().tag)).refreshSelection();
                }

                // Back navigation happens on every tap, whether or not the country changed; false
                // is returned to the adapter.
                ScreenMgr.getInstance().goBack();
                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        // Tells ScreenMgr that this screen has finished setting up its views.
        ScreenMgr.getInstance().onScreenReady();
    }
}
