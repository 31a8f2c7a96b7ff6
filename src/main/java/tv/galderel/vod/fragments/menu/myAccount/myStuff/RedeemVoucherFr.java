/*
 * Lets the user type a voucher code and redeem it through AccountMgr. onCreateView inflates the
 * screen and keeps its llContainer. onViewCreated sets up the toolbar, the code field, the heading
 * text and a Redeem button, then calls applyLayout to size the container for the current
 * orientation. Button clicks are gated by the ScreenMgr lock, which this fragment releases in
 * onResume.
 */
package tv.galderel.vod.fragments.menu.myAccount.myStuff;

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

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class RedeemVoucherFr extends BaseFragment {

    private static final String TAG = RedeemVoucherFr.class.getSimpleName();

    /**
     * Set in onCreate and used for translations and for the toolbar title lookup.
     */
    private DataStore dataStore;

    /**
     * Assigned in onCreateView; applyLayout replaces its layout params, so applyLayout must not
     * run before the view exists.
     */
    private LinearLayout container;

    /**
     * Assigned in onViewCreated, so the click handler and clearFocusAndHideKeyboard rely on that
     * method having run.
     */
    private EditTextFormField voucherField;

    private void clearFocusAndHideKeyboard(){
        // Acts only when the field has focus, so a click with no keyboard open leaves focus
        // unchanged.
        if (voucherField.hasFocus()){
            Helper.hideKeyboard(getActivity(), voucherField);
            voucherField.clearFocus();
        }
    }

    public static RedeemVoucherFr create() {
        return new RedeemVoucherFr();
    }

    @Override
    public void applyLayout() {
        // Portrait gets a full-width, top-aligned container. Otherwise the container gets
        // getContentWidth() width, centred horizontally.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.TOP;

            // The params are FrameLayout ones, so they are only honoured if llContainer sits in a
            // FrameLayout.
            container.setLayoutParams(lp);

        } else {

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    DisplayMgr.getInstance().getContentWidth(),
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            container.setLayoutParams(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_my_acc_redeem_voucher, container, false);
        Helper.setDefaultBackground(view);

        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);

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
        // Each time the screen resumes, any ScreenMgr lock is released. Within this fragment that
        // is the only unlock, including after a Redeem click that took the lock.
        ScreenMgr.getInstance().unlock();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The title is the name of the "redeem-voucher" nav link from DataStore, upper-cased.
        final String title = dataStore.findCollectionName(
                "nav", "link", "redeem-voucher").toUpperCase();
        Helper.setupToolbar(getActivity(), view,
                title,
                new Menu.Icon[]{Menu.Icon.IC_BACK});

        // The field is found in the inflated view by Helper from the "VoucherCode" key, with its
        // hint taken from the translation key "_voucher_code_".
        voucherField = Helper.setupFormFieldWithHint(
                getActivity(),
                view,
                "VoucherCode", "_voucher_code_");

        // set text of text view to _msg_text_Redeem_Voucher_
        TextViewBody txtRedeemHeading = view.findViewById(R.id.txtRedeemVoucherMsg);
        txtRedeemHeading.setText(DataStore.getInstance().translate("_msg_text_Redeem_Voucher_"));

        RelativeLayout tmplRlButton = (RelativeLayout) view.findViewById(R.id.tmplRlButton);

        // The button label is the translated "_Redeem_" text in upper case; the click handler
        // below does the redemption.
        MaterialItem btnRedeem = new MaterialItem(tmplRlButton, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND,
                dataStore.translate("_Redeem_").toUpperCase(), "",
                false, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // The keyboard is hidden before the lock check, so it closes even when the click
                // itself is ignored.
                clearFocusAndHideKeyboard();

                if (!ScreenMgr.getInstance().isLocked()) {

                    ScreenMgr.getInstance().lock();
                    String strVoucherCode = voucherField.getText().toString();
                    // Only a zero-length code is rejected; a code of just spaces passes this check
                    // and is sent as typed.
                    if(strVoucherCode.isEmpty()){
                        // The alert text joins two translations with a space: the field name
                        // followed by the required-field message.
                        String strMsg = dataStore.translate("_voucher_code_") + " " + dataStore.translate("_msg_field_is_required_");
                        new CustomAlertDialog(getActivity()).showAlert(strMsg, null);
                        return;
                    }
                    Helper.hideKeyboard(getActivity(), view);

                    // The code goes to AccountMgr. Only a successful result clears the field; on
                    // failure the typed code stays for the user to edit.
                    AccountMgr.getInstance().redeemVoucher(strVoucherCode, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean success) {

                            if(success){
                                // clear the voucher field
                                voucherField.setText("");
                            }
                        }
                    });
                }
            }
        });

        // Helper finishes styling the button after construction, and applyLayout then sets the
        // container size.
        Helper.configureMaterialItem(getActivity(), btnRedeem);

        applyLayout();
    }
}
