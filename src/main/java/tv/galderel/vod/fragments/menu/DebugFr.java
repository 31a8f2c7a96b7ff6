/*
 * Builds a read-only key/value list of application, device, tenant, user and state details and
 * shows it in a RecyclerView. buildItems runs once, in onViewCreated, and reads from the DataStore
 * singleton, DisplayMgr, TenantMgr, DeodApiClient, AuthMgr and ScreenMgr. It turns what it reads
 * into section headings and value rows. The list is not rebuilt while the screen stays open, so
 * values that change later only show after the screen is opened again.
 */
package tv.galderel.vod.fragments.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.rvDebug.DebugListAdapter;
import tv.galderel.vod.components.rvDebug.DebugListItem;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Debug screen for the allowed testers (opened from the menu): application, device, tenant, user
 * and state values as a key/value list.
 */
public class DebugFr extends BaseFragment {
    private static final String TAG = DebugFr.class.getSimpleName();

    /**
     * The item kinds passed as the first DebugListItem argument: 0 for a key/value row, 1 for a
     * section heading.
     */
    private static final int TYPE_VALUE = 0;
    private static final int TYPE_TITLE = 1;

    private DataStore dataStore;
    private LinearLayout container;

    public static DebugFr newInstance() {
        DebugFr fr = new DebugFr();
        // No arguments are set, because every value is read when the view is created.
        fr.markAsScreen();
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.layout_debug, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        // The list template is attached here, so onViewCreated can find rvCommon inside the
        // container.
        inflater.inflate(R.layout.tmpl_rv_common, this.container, true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        Helper.setupToolbar(getActivity(), view, "DEBUG", Menu.Icon.IC_CLOSE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvCommon);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The list never changes after it is built, so a fixed size holds.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        Helper.addDividerDecoration(getActivity(), recyclerView);
        recyclerView.setAdapter(new DebugListAdapter(getActivity(), buildItems()));
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenMgr.getInstance().refreshScreen();
    }

    private ArrayList<DebugListItem> buildItems() {
        ArrayList<DebugListItem> items = new ArrayList<>();
        // buildItems reads fields from this object without a null check, so it must be non-null.
        DataStore.DeviceInfo deviceInfo = dataStore.getDeviceInfo();

        title(items, "Application");
        value(items, "Name", deviceInfo.appName);
        value(items, "Version", deviceInfo.appVersion);

        title(items, "Device");
        value(items, "Manufacturer", deviceInfo.manufacturer);
        value(items, "Brand", deviceInfo.brand);
        value(items, "Model", deviceInfo.model);
        // The string is built before value() runs, so a null part appears as the text "null" and
        // is not replaced by "-".
        value(items, "OS", deviceInfo.osName + " " + deviceInfo.osVersion);
        value(items, "Device name", Helper.getDeviceName());
        // Example: a 1080 by 1920 screen gives "1080 x 1920" followed by the size name in
        // parentheses.
        value(items, "Screen", DisplayMgr.getInstance().getScreenWidth() + " x " + DisplayMgr.getInstance().getScreenHeight()
                + " (" + Helper.getScreenSizeName(getActivity()) + ")");

        title(items, "Tenant");
        // Both a missing TenantMgr instance and a missing partner show "-" for the partner rows.
        Partner partner = TenantMgr.getInstance() != null ? TenantMgr.getInstance().getActivePartner() : null;
        value(items, "Partner", partner != null ? partner.name : null);
        value(items, "Partner URL", partner != null ? partner.url : null);
        value(items, "API", DeodApiClient.getApiBaseUri());
        value(items, "Web", DeodApiClient.getBaseHost());
        value(items, "Language", DeodApiClient.getLanguage());

        title(items, "User");
        // The username and user id rows are only added when logged in, so the User section shrinks
        // to one row otherwise.
        value(items, "Logged in", String.valueOf(AuthMgr.isLoggedIn()));
        if (AuthMgr.isLoggedIn()) {
            value(items, "Username", AuthMgr.getUsername());
            value(items, "User id", String.valueOf(AuthMgr.getUserId()));
        }

        title(items, "State");
        value(items, "Offline mode", String.valueOf(ScreenMgr.getInstance().isOfflineMode()));
        value(items, "Live enabled", String.valueOf(dataStore.isLiveEnabled()));
        value(items, "Location", dataStore.getLocation());

        return items;
    }

    private static void title(ArrayList<DebugListItem> items, String key) {
        // A heading carries only its key; its value is null.
        items.add(new DebugListItem(TYPE_TITLE, key, null));
    }

    private static void value(ArrayList<DebugListItem> items, String key, String value) {
        // Only null becomes "-"; an empty string is kept as it is.
        items.add(new DebugListItem(TYPE_VALUE, key, value != null ? value : "-"));
    }
}
