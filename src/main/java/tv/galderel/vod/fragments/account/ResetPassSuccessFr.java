/*
 * Shows a screen with a translated title, a translated message and a single button that opens the
 * login screen through ScreenMgr. The lifecycle matches the reset form: onCreate caches DataStore,
 * onCreateView inflates the layout and keeps the container, and onViewCreated fills in the texts,
 * builds the button and sizes the container via updateLayoutWidth. The fragment holds no other
 * state.
 */
package tv.galderel.vod.fragments.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class ResetPassSuccessFr extends BaseFragment {

    private static final String logTag = ResetPassSuccessFr.class.getSimpleName();

    private DataStore dataStore;
    private LinearLayout containerLayout;

    /**
     * Creation goes through this factory so that setupArguments from BaseFragment runs on every
     * new instance.
     */
    public static ResetPassSuccessFr newInstance() {
        ResetPassSuccessFr fragment = new ResetPassSuccessFr();
        fragment.setupArguments();
        return fragment;
    }

    /**
     * Portrait uses a full-width container pinned to the top; other orientations use DisplayMgr's
     * content width, centred. This needs containerLayout from onCreateView.
     */
    @Override
    public void updateLayoutWidth() {
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.gravity = Gravity.TOP;
            containerLayout.setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            DisplayMgr.getInstance().getContentWidth(),
                            FrameLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            containerLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.layout_acc_pass_reset_success, container, false);
        Helper.setDefaultBackground(view);
        containerLayout = (LinearLayout) view.findViewById(R.id.llContainer);
        // With splitting disabled, a second finger goes to the child the first finger touched
        // rather than to another control.
        containerLayout.setMotionEventSplittingEnabled(false);
        return view;
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        // Tells ScreenMgr on every resume that this screen is the visible one again.
        ScreenMgr.getInstance().onScreenResumed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");
        final String appNameText = dataStore.translate("_msg_title_Your_Password_Reset_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, appNameText, new Menu.Icon[]{Menu.Icon.IC_BACK});
        TextViewBody txtAccResetPassMsg = (TextViewBody) view.findViewById(R.id.txtPassResetMsg);
        txtAccResetPassMsg.setText(DataStore.getInstance().translate("_msg_password_reset_"));

        // Button
        RelativeLayout templateRlButton = (RelativeLayout) view.findViewById(R.id.tmplRlButton);
        MaterialItem btnProceed = new MaterialItem(templateRlButton, MaterialViewType.BUTTON_ACCENT, dataStore.translate("_msg_linktext_proceed_to_login_"), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true here, whereas the resend-code link on the reset form passes false to
                // the same call.
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, true);
            }
        });
        Helper.configureMaterialItem(getActivity(), btnProceed);
        // Runs last, after onCreateView has set containerLayout, so the initial width fits the
        // current orientation.
        updateLayoutWidth();
    }

}
