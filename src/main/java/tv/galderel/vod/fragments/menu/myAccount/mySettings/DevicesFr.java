/*
 * Lists the account's devices from the DataStore in a vertical RecyclerView. onCreateView adds a
 * shared list template to the container. When the DataStore holds more than four devices, it also
 * adds a translated limit notice after the list. onViewCreated sets the toolbar title from the
 * "nav" collection and attaches a DeviceAdapter, whose item taps only log. DeviceRenameFr finds
 * this fragment by its canonical class name and calls refresh on it after a rename.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvDevice.DeviceAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DevicesFr extends BaseFragment {
    private static final String logTag = DevicesFr.class.getSimpleName();
    LinearLayout container;
    /**
     * Kept as a field and assigned in onViewCreated, after onCreateView has added the list
     * template that holds R.id.rvCommon.
     */
    RecyclerView deviceList;
    DataStore dataStore;

    public static DevicesFr newInstance() {
        return new DevicesFr();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        dataStore = DataStore.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.layout_my_acc_devices, container, false);
        Helper.setDefaultBackground(view);
        this.container = (LinearLayout)view.findViewById(R.id.llContainer); this.container.setMotionEventSplittingEnabled(false);

        // Inflated with no parent, so the template root's layout attributes are ignored and the
        // container applies its default layout params in addView.
        View includeCommonRV = inflater.inflate(R.layout.tmpl_rv_common, null);
        this.container.addView(includeCommonRV);

        // The notice appears only at five or more devices: with 4 devices the check is 4 > 4,
        // which is false; with 5 it is true. The count is read once here and is not checked again
        // while the view exists.
        if (dataStore.getDevices().size() > 4 ) {
            // Show limit view
            TextViewBody limitNotice = (TextViewBody) inflater.inflate(R.layout.tmpl_text_view_body, container, false);
            limitNotice.setText(dataStore.translate("_msg_Device_Limit_"));
            limitNotice.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            // getDimension returns pixels as a float; the cast drops any fraction, so 31.5 px
            // becomes 31.
            int stdPadding4X = (int) getActivity().getResources().getDimension(R.dimen.stdPadding4X);
            limitNotice.setPadding(stdPadding4X, stdPadding4X, stdPadding4X, stdPadding4X);
            this.container.addView(limitNotice);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d(logTag, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");
        // The title is the name that findCollectionName returns for the "nav" collection entry
        // whose link is "devices", in upper case.
        String title = this.dataStore.findCollectionName("nav", "link", "devices").toUpperCase();
        Helper.setupToolbar(getActivity(), view, title, Menu.Icon.IC_BACK);

        deviceList = (RecyclerView) view.findViewById(R.id.rvCommon);
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        deviceList.setHasFixedSize(true);
        // The list takes no part in nested scrolling and is not focusable itself, so its movement
        // and focus are left to the surrounding layout.
        deviceList.setNestedScrollingEnabled(false);
        deviceList.setMotionEventSplittingEnabled(false);
        deviceList.setFocusable(false);
        Helper.addDividerDecoration(getActivity(), deviceList);
        // The adapter gets the same DataStore device list that onCreateView counted, as it stands
        // at view creation.
        DeviceAdapter adapter = new DeviceAdapter(getActivity(), dataStore.getDevices(), new DeviceAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Device device) {
                Log.d(logTag, "onItemClick: "+ device.name);
                // A tap only writes a log line; it opens no screen.
                return false;
            }
        });
        deviceList.setAdapter(adapter);
    }
}
