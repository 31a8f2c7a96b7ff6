/*
 * Shows the user's payment transactions from DataStore. When getTransactionsTotal is 0,
 * onCreateView adds a translated no-payments message to the container. When the total is above 0,
 * onViewCreated creates a PaymentHistoryAdapter once, from the paged-assets offset and the
 * transactions, and passes it with the container to AccountMgr to build the view. A negative total
 * would match neither check and leave the container empty.
 */
package tv.galderel.vod.fragments.menu.myAccount.myStuff;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvPaymentHistory.PaymentHistoryAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class PaymentHistoryFr extends BaseFragment {

    private static final String TAG = PaymentHistoryFr.class.getSimpleName();

    DataStore dataStore;

    /**
     * The adapter field outlives onDestroyView, so a rebuilt view reuses the adapter with the
     * offset and transactions captured when it was first made.
     */
    PaymentHistoryAdapter adapter;
    LinearLayout container;

    public static PaymentHistoryFr newInstance() {
        PaymentHistoryFr fragment = new PaymentHistoryFr();

        return fragment;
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

        View fragmentRootView = inflater.inflate(R.layout.layout_my_acc_payment_history, container, false);
        Helper.setDefaultBackground(fragmentRootView);

        this.container = (LinearLayout)fragmentRootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled (false);   // disable multi-touch splitting

        if(dataStore.getTransactionsTotal() == 0) {
            // The container here is the parent passed in, used only for layout parameters; the
            // message is added to the fragment's own container.
            TextViewBody noResultsText = (TextViewBody)inflater.inflate(R.layout.tmpl_text_view_body, container, false);
            noResultsText.setText(dataStore.translate("_msg_payments_no_item_"));
            noResultsText.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");

            int noResultsTextPadding = (int) getActivity().getResources().getDimension(R.dimen.stdPadding4X);
            noResultsText.setPadding(noResultsTextPadding, noResultsTextPadding, noResultsTextPadding, noResultsTextPadding);

            this.container.addView(noResultsText);
        }

        return fragmentRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // The title is the name of the nav collection whose link is "payment-history", shown in
        // upper case.
        String title = dataStore.findCollectionName("nav", "link", "payment-history").toUpperCase();

        Helper.setupToolbar(getActivity(), view, title, new Menu.Icon[] {
                Menu.Icon.IC_BACK
        });

        if(dataStore.getTransactionsTotal() > 0) {

            if(adapter == null) {
                // The list is built from the transactions and the paged-assets offset as they are
                // at first creation; later changes to either do not reach the reused adapter.
                adapter = new PaymentHistoryAdapter(getActivity(), dataStore.getPagedAssetsOffset(), dataStore.getTransactions());
            }

            AccountMgr.getInstance().setupPaymentHistoryView(getActivity(), container, adapter);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }
}
