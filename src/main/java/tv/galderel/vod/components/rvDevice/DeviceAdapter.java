/*
 * Lists devices as cards, one per Device, showing name, type, registration date and last login
 * date under translated labels. Each bind rebuilds the card's action buttons: a Rename button that
 * stores the device in the DataStore and opens the rename screen, and, only for an authenticated
 * session, a Remove button whose confirmation dialog asks AccountMgr to remove the device by id. A
 * single tap on the row is also reported to the OnItemClickListener given to the constructor. The
 * adapter keeps the caller's list object itself, so it reads that list's current contents at each
 * count and bind.
 */
package tv.galderel.vod.components.rvDevice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    private static final String TAG = DeviceAdapter.class.getSimpleName();
    /**
     * Same list object the caller passed, not a copy.
     */
    private  ArrayList<Device> devices;
    private Activity activity;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public DeviceAdapter(Activity activity, ArrayList<Device> devices, OnItemClickListener listener) {
        this.activity = activity;
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder viewHolder, final int position) {
        final Device device = devices.get(position);

        // A new gesture detector and touch listener replace the previous ones on every bind, so a
        // recycled row reports its current device.
        viewHolder.bindTouchListener(device, listener);

        final DataStore dataStore = DataStore.getInstance();

        Log.d(TAG, "device.name: "+ device.name);

        // The headline is only written and shown when the name is non-empty. Otherwise it is
        // cleared and hidden.
        if (!Helper.isEmpty(device.name)) {
            viewHolder.listItem.setText(device.name);
            viewHolder.listItem.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listItem.setText("");
            viewHolder.listItem.setVisibility(View.GONE);
        }

        String type = dataStore.translate("_Device_Unknown_");
        // Only the exact lowercase values pc and mobile are shown as given; any other or empty
        // value shows the translated unknown label.
        if (!Helper.isEmpty(device.type) && (device.type.contentEquals("pc") || device.type.contentEquals("mobile")))
            type = device.type;
        viewHolder.deviceTypeLabel.setText(dataStore.translate("_device_"));
        viewHolder.deviceType.setText(type);
        viewHolder.deviceNameLabel.setText(dataStore.translate("_device_name_"));
        // Unlike the headline above, this field is written even when the name is empty.
        viewHolder.deviceName.setText(device.name);
        viewHolder.usageStartDateLabel.setText(dataStore.translate("_usage_start_date_"));
        viewHolder.usageStartDate.setText(DateUtils.formatDate(device.registrationDate));
        viewHolder.lastLoginDateLabel.setText(dataStore.translate("_last_login_date_"));
        viewHolder.lastLoginDate.setText(DateUtils.formatDate(device.lastLoginDate));

        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // removeContainer only supplies layout params for the inflation; the view is not attached
        // to it (false) and is added to renameContainer below.
        RelativeLayout renameView = (RelativeLayout) layoutInflater.inflate(R.layout.tmpl_button, viewHolder.removeContainer, false);
        // A recycled row still holds the buttons of its previous bind.
        viewHolder.renameContainer.removeAllViews();
        viewHolder.removeContainer.removeAllViews();
        viewHolder.renameContainer.addView(renameView);
        // The Rename button uses the accent style; its tap puts this device into the DataStore as
        // the current device and then opens the rename screen with no arguments, so the DataStore
        // is the only hand-off of the device shown here.
        final MaterialItem renameMaterialItem = new MaterialItem(
                renameView,
                MaterialViewType.BUTTON_ACCENT,
                dataStore.translate("_Rename_"),
                "",
                false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Clicked to Rename button");
                        dataStore.setCurrentDevice(device);
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_DEVICE_RENAME, null, false);
                    }
                });
        viewHolder.renameContainer.setVisibility(View.VISIBLE);
        Helper.configureMaterialItem(activity, renameMaterialItem);

        // The Remove button is added only for an authenticated session; otherwise the remove
        // container stays empty after the clearing above.
        if (dataStore.isAuthenticated()) {
            RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.tmpl_button, viewHolder.removeContainer, false);
            viewHolder.removeContainer.addView(view);
            final MaterialItem materialItem = new MaterialItem(
                    view,
                    MaterialViewType.BUTTON_SECONDARY,
                    dataStore.translate("_Remove_"),
                    "",
                    false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "Clicked to Remove button");

                            // The confirmation dialog is built fresh on each tap, with translated
                            // title, message and No/Yes captions.
                            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(DeviceAdapter.this.activity);
                            customAlertDialog.setTitle(dataStore.translate("_Remove_Device_"));
                            customAlertDialog.setMessage(dataStore.translate("_msg_Remove_Device_"));
                            customAlertDialog.setNegativeText(dataStore.translate("_No_"));
                            customAlertDialog.setPositiveText(dataStore.translate("_Yes_"));

                            // The Android dialog is fetched once so both button handlers cancel
                            // the same instance.
                            final Dialog androidDialog = customAlertDialog.getDialog();
                            customAlertDialog.setNegativeClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(DeviceAdapter.TAG, "negative click");

                                    androidDialog.cancel();
                                }
                            });
                            customAlertDialog.setPositiveClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Yes closes the dialog first and then asks AccountMgr to
                                    // remove the device by its id; No only closes it.
                                    androidDialog.cancel();
                                    Log.d(DeviceAdapter.TAG, "positive click");

                                    AccountMgr.getInstance().removeDevice(device.id);
                                }
                            });

                            androidDialog.show();
                        }
                    });
            viewHolder.removeContainer.setVisibility(View.VISIBLE);
            Helper.configureMaterialItem(activity, materialItem);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created from the parent's context for the first holder and reused for every later one.
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        View item = inflater.inflate(R.layout.tmpl_device_list_item, parent, false);
        return new DeviceViewHolder(item);
    }

    /**
     * Caches the card's views so each bind sets them without searching the layout again.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextViewBody listItem;
        private TextViewBody deviceTypeLabel;
        private TextViewBody deviceType;
        private TextViewBody deviceNameLabel;
        private TextViewBody deviceName;
        private TextViewBody usageStartDateLabel;
        private TextViewBody usageStartDate;
        private TextViewBody lastLoginDateLabel;
        private TextViewBody lastLoginDate;
        private LinearLayout renameContainer;
        private LinearLayout removeContainer;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            listItem = itemView.findViewById(R.id.txtListItem);
            deviceTypeLabel = itemView.findViewById(R.id.lblDeviceType);
            deviceType = itemView.findViewById(R.id.txtDeviceType);
            deviceNameLabel = itemView.findViewById(R.id.lblDeviceName);
            deviceName = itemView.findViewById(R.id.txtDeviceName);
            usageStartDateLabel = itemView.findViewById(R.id.lblUsageStartDate);
            usageStartDate = itemView.findViewById(R.id.txtUsageStartDate);
            lastLoginDateLabel = itemView.findViewById(R.id.lblLastLoginDate);
            lastLoginDate = itemView.findViewById(R.id.txtLastLoginDate);

            // These two containers hold the buttons that onBindViewHolder inflates and replaces on
            // every bind.
            renameContainer = (LinearLayout) itemView.findViewById(R.id.llRenameDevice);
            removeContainer = (LinearLayout) itemView.findViewById(R.id.llRemoveDevice);
        }

        public void bindTouchListener(final Device device, final OnItemClickListener listener) {
            // The detector captures this device and listener; the listener must not be null, since
            // a tap calls it directly.
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onItemClick(device);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Fires on a single tap on the row. The listener's boolean result is
                    // ignored.
                    detector.onTouchEvent(event);
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs after the detector has seen it.
                    return false;
                }
            });
        }
    }

    /**
     * Callback for row taps; it receives the Device bound to the tapped row.
     */
    public interface OnItemClickListener {
        boolean onItemClick(Device device);
    }
}
