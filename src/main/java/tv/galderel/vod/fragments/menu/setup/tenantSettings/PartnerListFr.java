/*
 * Lists partners and lets the user pick an Active one, storing the choice in the shared TenantMgr.
 * Before the adapter is built, onViewCreated replaces a non-Active selected partner with the first
 * Active partner of the selected country. A tap on an Active partner stores it, looks up the
 * previous screen by tag as TenantSettingsFr and asks it to refresh, then navigates back. Taps on
 * other partners do nothing. The country selection is only read here; CountryListFr is the screen
 * that changes it.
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

import tv.galderel.vod.components.rvCountryPartner.PartnerListAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class PartnerListFr extends BaseFragment {
    private static final String TAG = PartnerListFr.class.getSimpleName();

    private LinearLayout llContainer;
    private RecyclerView recyclerView;

    private DataStore dataStore;
    private TenantMgr tenantMgr;

    public PartnerListFr() {
        super();
    }

    public static PartnerListFr newInstance() {
        return new PartnerListFr();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        this.dataStore = DataStore.getInstance();
        // Kept as a field because onViewCreated and the click listener both use it to read and set
        // the selection.
        this.tenantMgr = TenantMgr.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View mRoot = inflater.inflate(R.layout.layout_setup_partners, container, false);
        Helper.setDefaultBackground(mRoot);

        llContainer = (LinearLayout) mRoot.findViewById(R.id.llContainer);
        llContainer.setMotionEventSplittingEnabled(false);

        // Appending the common list template provides the rvCommon view that onViewCreated looks
        // up.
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

        // The title is the translated _SELECT_PARTNER_ text, with a close icon in the toolbar.
        String collectionLabel = this.dataStore.translate("_SELECT_PARTNER_");
        Helper.setupToolbar(getActivity(), view, collectionLabel, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        recyclerView = view.findViewById(R.id.rvCommon);
        recyclerView.setHasFixedSize(true);

        Helper.addDividerDecoration(getActivity(), recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // when partner is not active, select first active one
        if (!tenantMgr.getSelectedPartner().status.contentEquals("Active")) {
            // This runs before the adapter is created. Partners are scanned in order and the first
            // Active one wins; if none is Active, the selection stays unchanged.
            for (Partner partner : tenantMgr.getSelectedCountry().partners) {
                if (partner.status.contentEquals("Active")) {
                    tenantMgr.setSelectedPartner(partner);
                    break;
                }
            }
        }

        PartnerListAdapter adapter = new PartnerListAdapter(getActivity(), new PartnerListAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Partner partner) {
                Log.d(TAG, "onItemClick partner: " + partner.name);
                // Rows that are not Active are inert: no selection, no refresh and no navigation,
                // so the screen stays open.
                if (partner.status.contentEquals("Active")) {
                    tenantMgr.setSelectedPartner(partner);
                    ((TenantSettingsFr) getActivity().getSupportFragmentManager().findFragmentByTag(ScreenMgr.getPreviousScreen().tag)).refreshSelection();
                    // refreshSelection only posts its label update, so that update runs after this
                    // handler, including goBack, has returned.
                    ScreenMgr.getInstance().goBack();
                }

                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        // onScreenReady is signalled only after the adapter is attached.
        ScreenMgr.getInstance().onScreenReady();
    }

}
