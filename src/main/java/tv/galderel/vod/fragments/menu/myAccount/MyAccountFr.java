/*
 * Builds the account menu from the collection tree and routes each tap by the item's slug.
 * onCreateView keeps the LinearLayout container, and onViewCreated sets up the toolbar and calls
 * constructLayout. constructLayout finds the "my-account" gen collection under the "nav"/"fixed"
 * collection and asks ComponentFactory for one generic list per child, all sharing a single click
 * listener. Offline, only download settings, downloads and sign-out respond and other slugs show
 * an error; online, each known slug opens a screen through ScreenMgr or starts an AccountMgr load.
 * Signing out saves a user-less snapshot of settings, strings and the root collection to
 * SharedPreferences, then logs out and restarts the screens.
 */
package tv.galderel.vod.fragments.menu.myAccount;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.rvGeneric.GenericAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.ErrorWarningDialogMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.offline.OfflineData;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class MyAccountFr extends BaseFragment
{
    private static final String logTag = MyAccountFr.class.getSimpleName();

    /**
     * Assigned in onCreateView; constructLayout clears and fills it, so that method must run after
     * onCreateView.
     */
    private LinearLayout container = null;
    /**
     * Assigned in onCreate and read by the click listener.
     */
    private DataStore dataStore = null;

    public static MyAccountFr newInstance()
    {
        return new MyAccountFr();
    }

    private void showSignOutDialog()
    {
        final DataStore dataStore = DataStore.getInstance();

        CustomAlertDialog customDlg = new CustomAlertDialog(getActivity());
        customDlg.setTitle(dataStore.translate("_msg_title_Signout_"));
        customDlg.setMessage(dataStore.translate("_msg_Signout_"));
        customDlg.setNegativeText(dataStore.translate("_No_"));
        customDlg.setPositiveText(dataStore.translate("_Yes_"));

        // The dialog is fetched before the listeners are set so both button handlers can cancel
        // it.
        final Dialog dlg = customDlg.getDialog();
        customDlg.setNegativeClick(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.d(logTag, "negative click");
                dlg.cancel();
            }
        });
        customDlg.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "positive click");
                dlg.cancel();

                // store offline data
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("tv.galderel.vod", Context.MODE_PRIVATE).edit();
                DataStore dataStore = DataStore.getInstance();
                OfflineData offlineData = new OfflineData();
                offlineData.appSettings = dataStore.getApplicationSettings();
                offlineData.resourceStrings = dataStore.getResourceStrings();
                offlineData.rootCollection = dataStore.getRootCollection();
                // The user is left out, so the saved snapshot holds no account data.
                offlineData.user = null;
                String jsonString = new Gson().toJson(offlineData);
                editor.putString("OfflineData", jsonString).commit();

                // DataStore is read for the snapshot before logout runs, and the screens restart
                // only after both steps.
                AuthMgr.getInstance().logout();

                ScreenMgr.getInstance().restart();
            }
        });
        dlg.show();
    }

    @Override
    public void constructLayout()
    {
        Log.d(logTag, "constructLayout");

        // Existing views are removed first so that calling this again replaces the lists instead
        // of adding more.
        container.removeAllViews();

        ComponentFactory genComponentFactory = ComponentFactory.getInstance();

        GenericAdapter.OnItemClickListener itemClickListener = new GenericAdapter.OnItemClickListener()
        {
            @Override
            public boolean onItemClick(final Collection item)
            {
                Log.d(logTag, "onItemClick: " + item.type + " => " + item.name + "/" + item.slug);

                // Only the download settings, downloads and signout slugs work without a
                // connection; any other slug shows a fixed, untranslated error.
                if(!Connectivity.isConnected(getActivity()))
                {
                    if (item.slug.contentEquals("download"))
                    {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DOWNLOAD_SETTINGS, null, false);
                    }
                    else if (item.slug.contentEquals("downloads"))
                    {
                        dataStore.setAllDownloadsLabel("_All_Downloads_");
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DOWNLOADS, null, false);
                    }
                    else if(item.slug.contentEquals("signout"))
                    {
                        showSignOutDialog();
                    }
                    else
                    {
                        ErrorWarningDialogMgr.getInstance().showError("The internet connection appears to be offline.");
                    }
                }
                else
                {
                    // Online, a slug that matches none of these branches does nothing. The
                    // downloads, download and signout slugs behave the same as in the offline
                    // branch.
                    if (item.slug.contentEquals("playlist"))
                    {
                        AccountMgr.getInstance().loadPlaylists();
                    }
                    else if (item.slug.contentEquals("rented-owned"))
                    {
                        AccountMgr.getInstance().loadRentedOwned();
                    }
                    else if (item.slug.contentEquals("downloads"))
                    {
                        dataStore.setAllDownloadsLabel("_All_Downloads_");
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DOWNLOADS, null, false);
                    }
                    else if (item.slug.contentEquals("active-packages"))
                    {
                        AccountMgr.getInstance().loadSubscriptions();
                    }
                    else if (item.slug.contentEquals("payment-history"))
                    {
                        AccountMgr.getInstance().loadTransactions();
                    }
                    else if(item.slug.contentEquals("redeem-voucher"))
                    {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_REDEEM_VOUCHER, null, false);
                    }
                    else if (item.slug.contentEquals("account-balance"))
                    {
                        AccountMgr.getInstance().getCobiWalletBalance();
                    }
                    else if (item.slug.contentEquals("my-operators-data"))
                    {
                        AccountMgr.getInstance().getOperatorData();
                    }
                    else if (item.slug.contentEquals("my-playlists") ||
                             item.slug.contentEquals("my-favorites"))
                    {
                        // The same two container names are requested whichever of the two slugs
                        // was tapped, and the library screen opens only if the load succeeds.
                        ArrayList<String> tmpArr = new ArrayList<String>(){{
                            add("playlists");
                            add("favorites");
                        }};

                        AccountMgr.getInstance().getContainers(tmpArr, new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_LIBRARY, null, false);
                                }
                            }
                        });
                    }
                    else if (item.slug.contentEquals("my-recordings"))
                    {
                        AccountMgr.getInstance().loadRecordings();
                    }
                    else if (item.slug.contentEquals("edit-profile"))
                    {
                        AccountMgr.getInstance().loadProfile();
                    }
                    else if (item.slug.contentEquals("edit-cobi-profile"))
                    {
                        // The item name is captured here so the callback can use it as the web
                        // view's title.
                        final String name = item.name;
                        AccountMgr.getInstance().getCobiProfile(new AccountMgr.OnGetCobiProfileCompleted() {
                            @Override
                            public void onResult(boolean success, String webUrl) {
                                if (success) {
                                    WebViewData wvData = new WebViewData(name, webUrl);
                                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, wvData, false);
                                }
                            }
                        });
                    }
                    else if (item.slug.contentEquals("change-password"))
                    {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_CHANGE_PASSWORD, item, false);
                    }
                    else if (item.slug.contentEquals("sub-profiles"))
                    {
                        AccountMgr.getInstance().loadSubProfiles();
                    }
                    else if (item.slug.contentEquals("devices"))
                    {
                        AccountMgr.getInstance().getDevices();
                    }
                    else if(item.slug.contentEquals("payment-method"))
                    {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_PAYMENT_METHOD, item, false);
                    }
                    else if(item.slug.contentEquals("download")) // with login
                    {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DOWNLOAD_SETTINGS, null, false);
                    }
                    else if(item.slug.contentEquals("signout"))
                    {
                        showSignOutDialog();
                    }
                }

                // The listener always returns false, whichever branch ran.
                return false;
            }
        };

        // Starts as an empty Collection. The break only leaves the inner loop, so if several
        // nav/fixed collections contain my-account, the last one found is used.
        Collection myAccount = new Collection();
        for(Collection collection : dataStore.getRootCollection().childs)
        {
            if(collection.type.contentEquals("nav") && collection.slug.contentEquals("fixed"))
            {
                // find gen items under my-account
                for(Collection child : collection.childs)
                {
                    if(child.type.contentEquals("gen") && child.slug.contentEquals("my-account"))
                    {
                        myAccount = child;
                        break;
                    }
                }
            }
        }

        // Each child of my-account becomes its own generic list in container, in tree order, and
        // all of them share the same click listener.
        for (Collection subCol : myAccount.childs)
        {
            genComponentFactory.createGenericList(container, subCol, itemClickListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(logTag, "onCreate");

        this.dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");

        View rootView = inflater.inflate(R.layout.layout_my_account, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout)rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");

        // The toolbar gets no title and only a close icon. constructLayout runs here because
        // container was assigned in onCreateView.
        Helper.setupToolbar(this.getActivity(), view, null, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        constructLayout();
    }

    @Override
    public void onDetach()
    {
        Log.d(logTag, "onDetach");

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(logTag, "onResume");
    }
}
