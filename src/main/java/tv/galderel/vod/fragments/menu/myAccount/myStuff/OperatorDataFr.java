/*
 * Shows the operator data that DataStore holds. When getOperatorData returns null, onCreateView
 * adds a translated no-data message to the container. Otherwise onViewCreated creates an
 * OperatorDataAdapter once, from the paged-assets offset and the data, and hands it with the
 * container to AccountMgr to build the view. The null check runs in each of the two callbacks, so
 * they agree only while the data does not change between them.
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
import tv.galderel.vod.components.rvOperatorData.OperatorDataAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class OperatorDataFr extends BaseFragment {

    private static final String TAG = OperatorDataFr.class.getSimpleName();

    DataStore dataStore;

    /**
     * The adapter field outlives onDestroyView, so a rebuilt view reuses the adapter together with
     * the offset and data it was first built with.
     */
    OperatorDataAdapter adapter;
    LinearLayout container;

    public static OperatorDataFr newInstance() {
        OperatorDataFr fragment = new OperatorDataFr();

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

        View fragmentRootView = inflater.inflate(R.layout.layout_my_acc_operator_data, container, false);
        Helper.setDefaultBackground(fragmentRootView);

        this.container = (LinearLayout)fragmentRootView.findViewById(R.id.odContainer);
        this.container.setMotionEventSplittingEnabled (false);   // disable multi-touch splitting

        if(dataStore.getOperatorData() == null) {
            // The container here is the parent passed in, used only for layout parameters; the
            // message is added to the fragment's own container below.
            TextViewBody noResultsText = (TextViewBody)inflater.inflate(R.layout.tmpl_text_view_body, container, false);
            noResultsText.setText(dataStore.translate("_no_operator_data_found_"));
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

        // The title is the name of the nav collection whose link is "my-operators-data", shown in
        // upper case.
        String title = dataStore.findCollectionName("nav", "link", "my-operators-data").toUpperCase();

        Helper.setupToolbar(getActivity(), view, title, new Menu.Icon[] {
                Menu.Icon.IC_BACK
        });

        if(dataStore.getOperatorData() != null) {

            if(adapter == null) {
                // The paged-assets offset is read once, when the adapter is first created.
                adapter = new OperatorDataAdapter(getActivity(), dataStore.getPagedAssetsOffset(), dataStore.getOperatorData());
            }

            AccountMgr.getInstance().setupOperatorDataView(getActivity(), container, adapter);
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
