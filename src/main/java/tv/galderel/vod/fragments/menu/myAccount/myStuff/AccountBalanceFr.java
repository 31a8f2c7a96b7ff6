/*
 * Shows the wallet balance and offers voucher redemption. onViewCreated builds the toolbar, writes
 * the balance message and builds the two buttons. It then sizes the container for the current
 * orientation through updateLayoutParams. The top-up button is built, but its row is hidden.
 * onResume reports the resume to the screen manager.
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

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.WalletBalance;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class AccountBalanceFr extends BaseFragment {
    private static final String TAG = AccountBalanceFr.class.getSimpleName();
    private LinearLayout container;
    private DataStore dataStore;

    public static AccountBalanceFr newInstance() {
        return new AccountBalanceFr();
    }

    @Override
    public void updateLayoutParams() {
        // Portrait uses the full width, aligned to the top. Otherwise the width is capped at
        // the content width and centred. This needs the container from onCreateView, so it
        // must not run before the view exists.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // E.g. in landscape with a content width of 800 px, the container gets width 800, full
            // height and is centred; in portrait it fills its parent in both directions.
            FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            containerParam.gravity = Gravity.TOP;
            this.container.setLayoutParams(containerParam);
        } else {
            FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(DisplayMgr.getInstance().getContentWidth(),
                    FrameLayout.LayoutParams.MATCH_PARENT);
            containerParam.gravity = Gravity.CENTER_HORIZONTAL;
            this.container.setLayoutParams(containerParam);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Needed before onViewCreated, which reads the toolbar title, balance and button labels
        // from it.
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_my_acc_account_balance, container, false);
        Helper.setDefaultBackground(view);
        // Kept for updateLayoutParams, which replaces its layout params.
        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        String toolbarTitle = dataStore.findCollectionName("nav", "link", "account-balance").toUpperCase();
        Helper.setupToolbar(getActivity(), view, toolbarTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});

        TextViewBody txtAccountBalanceMsg = (TextViewBody) view.findViewById(R.id.txtAccountBalanceMsg);
        WalletBalance walletBalance = dataStore.getWalletBalance();
        // With no balance loaded, the message keeps the layout's own text; otherwise it is the
        // translated prefix, a space, then the amount text.
        if (walletBalance != null) {
            txtAccountBalanceMsg.setText(DataStore.getInstance().translate("_msg_account_balance_") + " " + walletBalance.walletAmountText);
        }
        RelativeLayout btnTopUpWallet = (RelativeLayout) view.findViewById(R.id.rlBtnTopUpWallet);
        // Each button row holds a button template, found by the shared id tmplRlButton inside that
        // row.
        RelativeLayout layoutBtnTopUpWallet = (RelativeLayout) btnTopUpWallet.findViewById(R.id.tmplRlButton);
        MaterialItem materialTopUpWallet = new MaterialItem(layoutBtnTopUpWallet, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Top_Up_My_Account_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Hidden right after it is built, so the top-up item is configured but not shown.
        btnTopUpWallet.setVisibility(View.GONE);
        Helper.configureMaterialItem(getActivity(), materialTopUpWallet);

        RelativeLayout btnRedeemVoucher = (RelativeLayout) view.findViewById(R.id.rlBtnRedeemVoucher);
        RelativeLayout layoutBtnRedeemVoucher = (RelativeLayout) btnRedeemVoucher.findViewById(R.id.tmplRlButton);
        MaterialItem materialRedemVoucher = new MaterialItem(layoutBtnRedeemVoucher, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Redeem_Voucher_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen first, then opens the voucher screen with no arguments.
                ScreenMgr.getInstance().goBack();
                ScreenMgr.getInstance().navigate(ScreenMgr.Type.MY_ACC_REDEEM_VOUCHER, null, false);
            }
        });
        Helper.configureMaterialItem(getActivity(), materialRedemVoucher);

        // Runs last, once the container from onCreateView exists.
        updateLayoutParams();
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
        // Called after the superclass call; unlike the other lifecycle overrides in this fragment,
        // it also informs the screen manager.
        ScreenMgr.getInstance().onScreenResumed();
    }

}
