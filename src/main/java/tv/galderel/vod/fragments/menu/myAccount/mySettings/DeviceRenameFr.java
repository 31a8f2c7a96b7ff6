/*
 * Edits the name of the DataStore's current device. onViewCreated fills a form field with the
 * current name and inflates a Save button into the container that onCreateView found. Save sends a
 * changed name through AccountMgr.changeDeviceName. On success the device is written to the
 * DataStore, the devices list screen is refreshed, the keyboard is hidden and the screen goes
 * back; on failure the old name is restored.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DeviceRenameFr extends BaseFragment {
    private static final String logTag =  DeviceRenameFr.class.getSimpleName();
    LinearLayout container;
    /**
     * Found in onCreateView and filled in onViewCreated, so onCreateView must run first.
     */
    RelativeLayout buttonContainer;
    DataStore dataStore;

    public static DeviceRenameFr newInstance() {
        return new DeviceRenameFr();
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
        View view = inflater.inflate(R.layout.layout_my_acc_device_rename, container, false);
        Helper.setDefaultBackground(view);
        this.container = (LinearLayout)view.findViewById(R.id.llContainer); this.container.setMotionEventSplittingEnabled(false);
        buttonContainer = (RelativeLayout) view.findViewById(R.id.rlBtnContainer);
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
        String title = dataStore.translate("_msg_title_Change_Device_Name_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, title, Menu.Icon.IC_BACK);

        // The form field is located in the view by the "DeviceName" key and shows the translated
        // "_device_name_" hint.
        final EditTextFormField deviceName = Helper.setupFormFieldWithHint(getActivity(), view, "DeviceName", "_device_name_");
        // The same Device object is prefilled, renamed, sent and saved, so it is final for capture
        // by the click and result callbacks.
        final Device device = dataStore.getCurrentDevice();
        deviceName.setText(device.name);

        // onViewCreated is not given an inflater, so one is taken from the activity's system
        // services.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed so the template's layout attributes resolve against the container,
        // while attachToRoot is false so the addView below adds it exactly once.
        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, buttonContainer, false);
        buttonContainer.addView(itemView);

        MaterialItem button = new MaterialItem(itemView, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Save_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unchanged name sends no request and leaves the screen open. For example, if
                // the field still reads the stored name, contentEquals is true and the click does
                // nothing.
                if (!deviceName.getText().toString().contentEquals(device.name)) {
                    // The name is assigned before the request so that changeDeviceName carries it. If
                    // the request fails, the previous name is restored and the screen stays open.
                    final String previousName = device.name;
                    device.name = deviceName.getText().toString();
                    AccountMgr.getInstance().changeDeviceName(device, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The DataStore is updated before the activity check, so the new
                                // name is kept even when the result arrives after this screen has
                                // left its activity.
                                dataStore.updateDevice(device);
                                // getActivity returns null once the fragment is detached; in that
                                // case the refresh, keyboard and navigation steps are skipped.
                                if (getActivity() == null) return;
                                // The devices list screen is found by the tag equal to its
                                // canonical class name and refreshed, so it shows the new name
                                // when this screen goes back to it.
                                BaseFragment devicesFr = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(DevicesFr.class.getCanonicalName());
                                devicesFr.refresh();
                                // The keyboard is hidden and focus cleared before goBack, so the
                                // keyboard does not stay open over the previous screen.
                                Helper.hideKeyboard(getActivity(), deviceName);
                                deviceName.clearFocus();
                                ScreenMgr.getInstance().goBack();
                            } else {
                                device.name = previousName;
                            }
                        }
                    });
                }
            }
        });
        Helper.configureMaterialItem(getActivity(), button);
        // Called last, after the field and button are set up.
        onViewReady();
    }

    @Override
    public void onViewReady(){

    }
}
