package tv.galderel.vod.fragments.splash;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.models.tenant.Country;
import tv.galderel.vod.data.models.tenant.DownloadResult;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.data.models.tenant.UserTenantConfig;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

/**
 * Splash screen that shows a spinner and the active partner's logo, then picks the next screen.
 * Offline with a saved tenant config it goes to the main screen, and offline without one it shows
 * an error. Online it downloads the tenants and checks the saved country and partner against them.
 */
public class SplashFr extends BaseFragment
{
    private static final String TAG = SplashFr.class.getSimpleName();
    private ImageView logoView;
    private FragmentActivity activity;
    private TenantMgr tenantMgr;

    // Required empty public constructor
    public SplashFr()
    {
    }

    // This methods will be called when a new instance of this fragment is created
    public static SplashFr newInstance()
    {
        return new SplashFr();
    }

    // This methods contruct the layout
    @Override
    public void constructLayout()
    {
        Log.d(TAG, "constructLayout");
    }

    // This methods will be called when the fragment is first created
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched here so the logo check in onViewCreated can use it before the online branch
        // fetches it again.
        tenantMgr = TenantMgr.getInstance();
    }

    // This methods is called to have the fragment instantiate its user interface view
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.layout_splash, container, false);
    }

    // This method is called to let the parent activity know that this fragment is now
    // disassociated from the activity
    @Override
    public void onDetach()
    {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    // This method is called when the Activity is being resumed
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    // This methods is called to have the fragment instantiate its user interface and related actions
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        // call the parent activity
        activity = getActivity();

        // show the spinner
        ImageView img = (ImageView) view.findViewById(R.id.imgSpinner);
        // loading white colored img
        img.setColorFilter(0xFFFFFFFF);

        // Loading through a drawable target lets Glide also play GIF drawables in the spinner
        // view.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(img);

        Glide.with(activity).load(R.drawable.spiner).into(imageViewTarget);

        constructLayout();

        // The mini controller is looked up through the activity, not this view, so the id must
        // exist in the host activity's layout.
        if (DeodServiceClient.getInstance().getConfig().getCastConfig().disabled)
            ((RelativeLayout) getActivity().findViewById(R.id.rlCastMiniController)).setVisibility(View.GONE);

        // To show the logo.
        logoView = (ImageView) view.findViewById(R.id.imgSignupLogo);
        // Either the view or the active partner can be null, for example before any partner was
        // chosen; the logo is then left as laid out.
        if(logoView != null)
            if(tenantMgr.getActivePartner() != null)
                ImageLoader.loadImage(logoView, tenantMgr.getActivePartner().logoLrg);

        // check if connection exists
        if (!Connectivity.isConnected(activity))
        {
            // Offline, only a saved config lets the app move on, because nothing can be
            // downloaded.
            Log.d(TAG, "No internet connection.");
            // check if we have a valid saved configuration
            if (TenantMgr.getInstance().readUserTenantConfig() != null)
            {
                // go to main screen
                Helper.initializeApp(activity);
            }
            else
            {
                // get datastore instance
                final DataStore dataStore = DataStore.getInstance();
                // Custom alert dialog
                final CustomAlertDialog alert = new CustomAlertDialog(activity);
                alert.setTitle(dataStore.translate("_Error_"));
                alert.setMessage("The internet connection appears to be offline.");
                alert.setPositiveText(dataStore.translate("_Ok_"));
                final Dialog dlg = alert.getDialog();
                // The dialog is dismissed before the activity is finished, so it is not left
                // showing on a finishing activity.
                alert.setPositiveClick(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dlg.dismiss();
                        // close the activity
                        activity.finish();
                        // go directly to login screen and force this condition
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, false);
                    }
                });

                // making the dialog visible.
                dlg.show();
            }
        }
        else
        {
            tenantMgr = TenantMgr.getInstance();
            // The saved config is read only after the download completes, so it can be checked
            // against the fresh tenant list.
            tenantMgr.loadTenants(new TenantMgr.OnTaskCompleted()
            {
                @Override
                public void onTaskCompleted(DownloadResult response)
                {
                    // read the saved config
                    UserTenantConfig userConfig = tenantMgr.readUserTenantConfig();

                    // Check to see if there was an error.
                    if (!response.success)
                    {
                        // A failed download stops here even when a saved config exists; no screen
                        // change follows the error.
                        Log.e(TAG, "An error occured while downloading tenants.json");
                        Helper.showFatalErrorDialog(activity, response.message, true);
                        return;
                    }
                    else
                    {
                        // check to see if our user has entered a valid country and partner
                        if ((userConfig != null) && (userConfig.country != null) && (userConfig.partner != null))
                        {
                            // no save changes yet
                            boolean save = false;
                            // check if the given country exists
                            boolean cofound = false;
                            // check if the given partner exists
                            boolean pafound = false;
                            // update the selected country and partner from the downloaded list
                            for (Country country : tenantMgr.getCountries()) {
                                // check if the id's match
                                if (country.id == userConfig.country.id) {
                                    // Countries are matched by id only. The country loop has no
                                    // break, so with duplicate ids the last matching country ends
                                    // up selected.
                                    cofound = true;
                                    // save this country as selected country in our user configuration
                                    tenantMgr.setSelectedCountry(country);
                                    Log.d(TAG, "Country found with given id");
                                    // A renamed country only marks the config for saving; it is
                                    // still selected.
                                    if (!country.name.contentEquals(userConfig.country.name)) {
                                        Log.d(TAG, "Country names did not match");
                                        save = true;
                                    }
                                    // The partner is searched only inside the matching country, so
                                    // the same id under another country does not count.
                                    for (Partner partner : country.partners) {
                                        // check if the id's match
                                        if (partner.id == userConfig.partner.id) {
                                            pafound = true;
                                            // save this partner as selected partner in our user configuration
                                            tenantMgr.setSelectedPartner(partner);
                                            Log.d(TAG, "Tenant found with given id");
                                            // check a couple of other properties to see discrepencies
                                            if (!partner.name.contentEquals(userConfig.partner.name)) {
                                                // Name and url differences are only logged; the
                                                // downloaded partner replaces the saved one
                                                // regardless.
                                                Log.d(TAG, "Partner names did not match");
                                            }
                                            if (!partner.url.contentEquals(userConfig.partner.url)) {
                                                Log.d(TAG, "Partner url did not match");
                                            }
                                            // Logging only; the active check that matters runs
                                            // later on the reread config.
                                            if (partner.status.contentEquals("Active")) {
                                                Log.d(TAG, "Partner is active");
                                            }
                                            // Any partner match forces a save, so the stored
                                            // partner, status included, always takes the
                                            // downloaded values before the active check.
                                            save = true;
                                            // Leaves only the partner loop; the country loop keeps
                                            // going.
                                            break;
                                        }
                                    }
                                }
                            }
                            // A missing country is only logged. pafound then stays false, so the
                            // partner branch below handles it.
                            if (!cofound)
                            {
                                Log.d(TAG, "Country does not exist");
                            }
                            if (!pafound)
                            {
                                // With exactly one country holding one partner there is nothing to
                                // choose, so it is auto-selected as in the no-config case. The
                                // size checks run first, so get(0) cannot fail.
                                if ((tenantMgr.getCountries().size() == 1) && (tenantMgr.getCountries().get(0).partners.size() == 1)) {
                                    tenantMgr.setSelectedCountry(tenantMgr.getCountries().get(0));
                                    tenantMgr.setSelectedPartner(tenantMgr.getCountries().get(0).partners.get(0));
                                    // Saved before navigating so the next start finds a valid
                                    // config.
                                    tenantMgr.saveUserTenantConfig();
                                    Helper.initializeApp(activity);
                                    return;
                                }

                                // Without a matching partner the user must reselect; no path from
                                // this dialog reaches the main screen.
                                Log.d(TAG, "Partner does not exist. Partner selection will be forced.");

                                // get the dialog box
                                final CustomAlertDialog alert = new CustomAlertDialog(activity);
                                alert.setTitle(tenantMgr.translate("_msg_title_partner_unavailable_"));
                                alert.setMessage(tenantMgr.translate("_msg_partner_selection_required_"));
                                alert.setPositiveText(tenantMgr.translate("_Ok_"));
                                final Dialog dlg = alert.getDialog();
                                // Outside touches cannot dismiss, so only OK or Back close the
                                // dialog, and both lead to country selection.
                                dlg.setCanceledOnTouchOutside(false);

                                // getDimension gives pixels as a float, truncated here. This
                                // dialog gets left and right padding only.
                                int pl = (int) activity.getResources().getDimension(R.dimen.stdPadding3X);
                                LinearLayout dialog = (LinearLayout) alert.getDialog().findViewById(R.id.llDialog);
                                dialog.setPadding(pl, 0, pl, 0);

                                dlg.setCanceledOnTouchOutside(false);
                                // Returning true consumes every key, so Back never does its
                                // default cancel and instead acts like OK.
                                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                    @Override
                                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                        // prevent back button
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            dlg.dismiss();
                                            // go directly to screen country screen and force
                                            // this condition
                                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.COUNTRIES, null, false);
                                        }
                                        return true;
                                    }
                                });
                                alert.setPositiveClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dlg.dismiss();
                                        // force the partner selection
                                        // go directly to screen country screen and force this
                                        // condition
                                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.COUNTRIES, null, false);
                                    }
                                });
                                // making the dialog visible.
                                dlg.show();
                                // Returning skips the save and the active check, which need a
                                // found partner.
                                return;
                            }
                            // Reaching here means a partner was found, and that always set save.
                            // The reread config carries the downloaded partner status.
                            if (save)
                            {
                                // save our revised configuration
                                tenantMgr.saveUserTenantConfig();
                                // Get updated config object
                                userConfig = tenantMgr.readUserTenantConfig();
                            }

                            // check to see if this partner is still active
                            if (!userConfig.partner.status.contentEquals("Active"))
                            {
                                // An inactive partner does not force reselection: No or Back keep
                                // the current choice, and Yes goes to country selection.
                                Log.d(TAG, "Partner is not active anymore. Partner selection will not be forced.");

                                // get the dialog box
                                final CustomAlertDialog alert = new CustomAlertDialog(activity);
                                alert.setTitle(tenantMgr.translate("_msg_title_partner_unavailable_"));
                                alert.setMessage(tenantMgr.translate("_msg_partner_unavailable_"));
                                alert.setNegativeText(tenantMgr.translate("_No_"));
                                alert.setPositiveText(tenantMgr.translate("_Yes_"));
                                final Dialog dlg = alert.getDialog();
                                dlg.setCanceledOnTouchOutside(false);

                                int pl = (int) activity.getResources().getDimension(R.dimen.stdPadding3X);
                                LinearLayout dialog = (LinearLayout) alert.getDialog().findViewById(R.id.llDialog);
                                // Unlike the dialog above, this one is padded on all four sides.
                                dialog.setPadding(pl, pl, pl, pl);

                                // Prevent the user to go back
                                dlg.setCanceledOnTouchOutside(false);

                                // No keeps the saved, inactive partner and continues to the main
                                // screen.
                                alert.setNegativeClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dlg.dismiss();
                                        // Continue with the selected settings
                                        Helper.initializeApp(activity);
                                    }
                                });
                                // Back behaves like No, and every key is consumed so the dialog
                                // never cancels on its own.
                                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            dlg.dismiss();
                                            Helper.initializeApp(activity);
                                        }
                                        return true;
                                    }
                                });
                                // Yes sends the user to pick a different country and partner.
                                alert.setPositiveClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dlg.dismiss();
                                        // Force the user to save a valid selected tenant
                                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.COUNTRIES, null, false);
                                    }
                                });
                                // making the dialog visible.
                                dlg.show();
                            }
                            else
                            {
                                // go to main screen
                                Helper.initializeApp(activity);
                            }
                        }
                        else
                        {
                            // Code to determine whether to show country selection or not
                            // if we find only one country and only one partner then we can use these partner name and url
                            boolean partnerSelectionSingle = ((tenantMgr.getCountries().size() == 1) && (tenantMgr.getCountries().get(0).partners.size() == 1));
                            // Auto-selecting the only tenant skips the country screen entirely.
                            if (partnerSelectionSingle)
                            {
                                tenantMgr.setSelectedCountry(tenantMgr.getCountries().get(0));
                                tenantMgr.setSelectedPartner(tenantMgr.getCountries().get(0).partners.get(0));
                                tenantMgr.saveUserTenantConfig();
                                Helper.initializeApp(activity);
                                return;
                            }
                            // force the user to enter a valid country and partner
                            Handler handler = new Handler();
                            // The country screen opens 1000 ms later, keeping the splash visible
                            // for a second. new Handler() uses the calling thread's Looper, so
                            // this callback must run on a thread that has one.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // go directly to screen country screen
                                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.COUNTRIES, null, false);
                                }
                            }, 1000);
                        }
                    }
                }
            });
        }
    }
}
