/*
 * Builds the startup screen. onCreate caches the DataStore singleton, onCreateView inflates the
 * layout and applies the default background, and onViewCreated loads the active partner's logo and
 * fills five button slots with MaterialItem buttons. Each button gets a translated, upper-cased
 * label. Login, signup and skip switch screens through ScreenMgr, while the two live buttons play
 * a session's video through Helper.watchOnline. onViewCreated depends on dataStore having been set
 * in onCreate, which the fragment lifecycle runs first.
 */
package tv.galderel.vod.fragments.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class StartupFr extends BaseFragment {
    private static final String TAG = StartupFr.class.getSimpleName();

    /////////////
    // Members //
    /////////////

    private DataStore dataStore;
    /**
     * Kept as a field after onViewCreated finds it; motion-event splitting is turned off on it
     * there.
     */
    private LinearLayout llStartContainer;
    private ImageView logoView;


    //////////////////
    // Constructors //
    //////////////////

    public StartupFr() {
    }


    ////////////////
    // Operations //
    ////////////////

    public static StartupFr newInstance() {
        // Runs BaseFragment's initialize step, which the bare no-argument constructor does not do.
        StartupFr f = new StartupFr();
        f.initialize();
        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because the button labels and click handlers built in onViewCreated read it;
        // onCreate always runs before the view is created.
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.layout_start, container, false);

        // Responsiveness
        Helper.setDefaultBackground(view);

        return view;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Asks ScreenMgr to refresh each time this screen returns to the foreground.
        ScreenMgr.getInstance().refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // Taken from the host activity, so getActivity() must be non-null; it is while the view is
        // being created.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Logo
        TenantMgr tenantMgr = TenantMgr.getInstance();
        logoView = (ImageView) view.findViewById(R.id.imgStartLogo);
        // The logo loads only when a partner is active; otherwise the image view keeps whatever
        // the layout gives it.
        if (tenantMgr.getActivePartner() != null) {
            ImageLoader.loadImage(logoView, tenantMgr.getActivePartner().logoLrg);
        }

        // Buttons
        llStartContainer = (LinearLayout) view.findViewById(R.id.llStartContainer);
        // With splitting off, a multi-touch gesture cannot press two buttons in this container at
        // once.
        llStartContainer.setMotionEventSplittingEnabled(false);


        RelativeLayout rlBtnLogin = (RelativeLayout) view.findViewById(R.id.rlBtnLogin);
        // Clearing the slot first leaves the inflated template as its only child. With
        // attachToRoot true, inflate returns the root, so rlLogin is the slot itself, which is why
        // the RelativeLayout cast holds.
        rlBtnLogin.removeAllViews();
        RelativeLayout rlLogin = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, rlBtnLogin, true);
        MaterialViewType viewType = MaterialViewType.BUTTON_BACK_STROKE_ROUND;
        // The label is the translation of the key, upper-cased in the default locale. The click
        // opens the login screen through ScreenMgr.
        MaterialItem loginItem = new MaterialItem(rlLogin, viewType,
                dataStore.translate("_LOGIN_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, false);
            }
        });
        Helper.configureMaterialItem(getActivity(), loginItem);

        RelativeLayout rlBtnSignup = (RelativeLayout) view.findViewById(R.id.rlBtnRegister);
        rlBtnSignup.removeAllViews();
        RelativeLayout rlSignup = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, rlBtnSignup, true);
        MaterialItem signItem = new MaterialItem(rlSignup, viewType,
                dataStore.translate("_SIGNUP_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.SIGNUP, null, false);
            }
        });
        Helper.configureMaterialItem(getActivity(), signItem);




        RelativeLayout rlBtnListenLive = (RelativeLayout) view.findViewById(R.id.rlBtnListenLive);
        rlBtnListenLive.removeAllViews();
        RelativeLayout rlListenLive = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, rlBtnListenLive, true);
        MaterialItem listenLiveItem = new MaterialItem(rlListenLive, viewType,
                dataStore.translate("_listen_live_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SessionInfo currentSessionInfo = dataStore.getSessionInfo();
                // Playback starts only when the current session info is not empty; otherwise the
                // click does nothing.
                if (!Helper.isEmpty(currentSessionInfo)) {
                    Helper.watchOnline(currentSessionInfo.assetVideo, getActivity());
                }
            }
        });
        Helper.configureMaterialItem(getActivity(), listenLiveItem);


        RelativeLayout rlBtnWatchLive = (RelativeLayout) view.findViewById(R.id.rlBtnWatchLive);
        rlBtnWatchLive.removeAllViews();
        RelativeLayout rlWatchLive = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, rlBtnWatchLive, true);
        // Unlike the other buttons, this one uses the accent style.
        MaterialItem watchLiveItem = new MaterialItem(rlWatchLive, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND,
                dataStore.translate("_watch_live_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Plays the previous session's video rather than the current one, and is skipped
                // when that info is empty.
                SessionInfo previousSessionInfo = dataStore.getPreviousSessionInfo();
                if (!Helper.isEmpty(previousSessionInfo)) {
                    Helper.watchOnline(previousSessionInfo.assetVideo, getActivity());
                }
            }
        });
        Helper.configureMaterialItem(getActivity(), watchLiveItem);

        RelativeLayout rlBtnSkip = (RelativeLayout) view.findViewById(R.id.rlBtnSkip);
        rlBtnSkip.removeAllViews();
        RelativeLayout rlSkip = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, rlBtnSkip, true);

        // This is the same style as viewType above, so the skip button matches the login, signup
        // and listen buttons.
        MaterialViewType viewTypeBackStroke = MaterialViewType.BUTTON_BACK_STROKE_ROUND;

        MaterialItem skipItem = new MaterialItem(rlSkip, viewTypeBackStroke,
                dataStore.translate("_skip_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.HOME, null, false);
            }
        });
        Helper.configureMaterialItem(getActivity(), skipItem);

        // Both live buttons are fully built, but this method hides them without any condition.
        rlBtnListenLive.setVisibility(View.GONE);
        rlBtnWatchLive.setVisibility(View.GONE);

        // The skip button shows only when live is enabled. Otherwise login and signup are the only
        // visible buttons this method leaves on the screen.
        if (dataStore.isLiveEnabled())
            rlBtnSkip.setVisibility(View.VISIBLE);
        else
            rlBtnSkip.setVisibility(View.GONE);

    }

}
