/*
 * Lists the user's subscriptions from the data store, or a translated no-item message when there
 * are none. onCreateView adds the shared recycler template and, for an empty list, the message
 * below it. onViewCreated sets up the toolbar and, only for a non-empty list, the recycler with a
 * SubscriptionAdapter. Each step checks the size on its own, so the two agree as long as the list
 * doesn't change between them.
 */
package tv.galderel.vod.fragments.menu.myAccount.myStuff;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvSubscription.SubscriptionAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Subscription;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class ActivePackagesFr extends BaseFragment {
    private static final String TAG = ActivePackagesFr.class.getSimpleName();
    private LinearLayout container;
    private DataStore dataStore;
    private RecyclerView recyclerView;

    public static ActivePackagesFr newInstance() {
        return new ActivePackagesFr();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Taken here because onCreateView already reads the subscriptions from it.
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.layout_my_acc_active_packs, container, false);
        Helper.setDefaultBackground(view);
        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        // Added in both cases; with no subscriptions it stays empty, with no layout manager or
        // adapter set.
        View rootView = inflater.inflate(R.layout.tmpl_rv_common, null);
        this.container.addView(rootView);

        if (dataStore.getSubscriptions().size() == 0) {
            // Here container is the method parameter, not the field: with attachToRoot false it
            // only supplies layout params, and the view is added to the field's LinearLayout
            // below.
            TextViewBody noItemMsg = (TextViewBody) inflater.inflate(R.layout.tmpl_text_view_body, container, false);
            noItemMsg.setText(dataStore.translate("_msg_activepackages_no_item_"));
            noItemMsg.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            // getDimension gives pixels as a float, and the cast truncates it, e.g. 32.7 becomes
            // 32; the same padding goes on all four sides.
            int padding = (int) getActivity().getResources().getDimension(R.dimen.stdPadding4X);
            noItemMsg.setPadding(padding, padding, padding, padding);
            this.container.addView(noItemMsg);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        String toolbarTitle = dataStore.findCollectionName("nav", "link", "active-packages").toUpperCase();
        Helper.setupToolbar(getActivity(), view, toolbarTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});
        // Same size check as in onCreateView; with no subscriptions the recycler is left as
        // inflated.
        if (dataStore.getSubscriptions().size() > 0) {
            recyclerView = (RecyclerView) view.findViewById(R.id.rvCommon);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setMotionEventSplittingEnabled(false);
            recyclerView.setFocusable(false);
            Helper.addDividerDecoration(getActivity(), recyclerView);
            Log.d(TAG, "subscription size: " + dataStore.getSubscriptions().size());
            // Clicks are only logged; the listener returns false for each one.
            SubscriptionAdapter adapter = new SubscriptionAdapter(getActivity(), dataStore.getSubscriptions(), new SubscriptionAdapter.OnItemClickListener() {
                @Override
                public boolean onSubscriptionClick(Subscription subscription) {
                    Log.d(TAG, "onItemClick: " + subscription.assetName);
                    return false;
                }
            });
            recyclerView.setAdapter(adapter);
        }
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

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

}
