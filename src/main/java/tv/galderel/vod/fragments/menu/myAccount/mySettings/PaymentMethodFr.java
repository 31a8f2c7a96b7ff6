/*
 * Shows a payment method screen whose toolbar, with a back icon, is titled from DataStore. The
 * layout is inflated in onCreateView, and onViewCreated then sets the title; nothing else is wired
 * up here.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class PaymentMethodFr extends BaseFragment {
    private static final String TAG = PaymentMethodFr.class.getSimpleName();
    LinearLayout container;
    /**
     * Set in onCreate, before onViewCreated reads the title from it.
     */
    DataStore dataStore;

    public static PaymentMethodFr newInstance() {
        return new PaymentMethodFr();
    }

    @ Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");


        dataStore = DataStore.getInstance();
    }

    @ Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");



        View view = inflater.inflate(R.layout.layout_my_acc_payment_method, container, false);
        Helper.setDefaultBackground(view);
        this.container = view.findViewById(R.id.llContainer);
        // Stops a multi-touch gesture from being split across several children of the container.
        this.container.setMotionEventSplittingEnabled(false);

        return view;
    }

    @ Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        super.onDestroyView();
    }

    @ Override
    public void onDetach() {
        Log.d(TAG, "onDetach");


        super.onDetach();
    }

    @ Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }


    @ Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // The title comes from a DataStore collection lookup keyed by the three given strings,
        // then is uppercased for the toolbar.
        String title = dataStore.findCollectionName("nav", "link", "payment-method").toUpperCase();
        Helper.setupToolbar(getActivity(), view, title, new Menu.Icon[]{Menu.Icon.IC_BACK});
    }
}
