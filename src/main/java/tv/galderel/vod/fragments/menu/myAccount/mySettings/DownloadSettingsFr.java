/*
 * Edits the download preferences held in the DataStore's DownloadSettings: a wifi-only switch, a
 * scheduled-download switch with start and end hour rows, and a button that deletes all downloads.
 * onCreateView inflates the layout and keeps the root view and button container. onViewCreated
 * sets the toolbar and then calls onViewReady, which builds every row from the current settings.
 * Each switch change writes one flag back to the DataStore and saves it through UserDataMgr; the
 * wifi flag is also pushed to the downloader. The hour rows open their own screens through
 * ScreenMgr, and the delete button asks for confirmation first.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kyleduo.switchbutton.SwitchButton;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewLabel;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.download.DownloadSettings;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Const;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DownloadSettingsFr extends BaseFragment {
    private static final String logTag = DownloadSettingsFr.class.getSimpleName();
    /**
     * Only used to turn off motion event splitting on the layout's container.
     */
    private LinearLayout sectionContainer;
    /**
     * Assigned in onCreateView; onViewReady finds every row through it, so onViewReady works only
     * after onCreateView has run.
     */
    private View rootView;
    private DataStore dataStore;

    /**
     * Kept as fields so the switch listeners can update the ON/OFF text after onViewReady returns.
     */
    private TextViewBody onlyOnWifiValue;
    private TextViewBody schDownloadValue;

    private SwitchButton onlyOnWifiSwitch;
    private SwitchButton schDownloadSwitch;

    /**
     * Found in onCreateView; onViewReady inflates the delete button into it.
     */
    private RelativeLayout deleteAllButtonContainer;

    public static DownloadSettingsFr newInstance(){
        return new DownloadSettingsFr();
    }

    @Override
    public void onViewReady() {
        Log.d(logTag, "constructLayout");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ComponentFactory.getInstance();
        UIColors colors = UIConfigMgr.getInstance().getColors();
        // This snapshot sets only the initial text, switch states and row visibility; the
        // listeners read the settings again when a switch changes.
        DownloadSettings downloadSettings = dataStore.getDownloadSettings();

        //Drawable Resources
        GradientDrawable dSectionContainer = new GradientDrawable();
        dSectionContainer.setCornerRadius(Const.getCornerRadius());
        dSectionContainer.setStroke(Const.getBorderWidth(), colors.borderColor);
        dSectionContainer.setColor(colors.backgroundColor);

        //Set UI
        LinearLayout llOnlyOnWifi = (LinearLayout) rootView.findViewById(R.id.llOnlyOnWifi);
        Helper.setBackgroundKeepPadding(llOnlyOnWifi, dSectionContainer);
        ((TextViewLabel) llOnlyOnWifi.findViewById(R.id.lblOnlyOnWifi)).setText(dataStore.translate("_only_on_wifi_"));
        onlyOnWifiValue = (TextViewBody) llOnlyOnWifi.findViewById(R.id.txtOnlyOnWifi);
        // The label mirrors the stored flag using the translated ON or OFF text.
        if (downloadSettings.onlyOnWifi) {
            onlyOnWifiValue.setText(dataStore.translate("_ON_"));
        } else {
            onlyOnWifiValue.setText(dataStore.translate("_OFF_"));
        }

        LinearLayout llSchDownload = (LinearLayout) rootView.findViewById(R.id.llSchDownload);
        Helper.setBackgroundKeepPadding(llSchDownload, dSectionContainer);
        ((TextViewLabel) llSchDownload.findViewById(R.id.lblSchDownload)).setText(dataStore.translate("_scheduled_download_"));
        schDownloadValue = (TextViewBody) llSchDownload.findViewById(R.id.txtSchDownload);
        if (downloadSettings.schDownload) {
            schDownloadValue.setText(dataStore.translate("_ON_"));
        } else {
            schDownloadValue.setText(dataStore.translate("_OFF_"));
        }

        RelativeLayout rlSchDownloadStartTime = (RelativeLayout) rootView.findViewById(R.id.rlSchDownloadStartTime);
        ImageView imgSchDownloadStartaTimeDownArrow = (ImageView) rlSchDownloadStartTime.findViewById(R.id.imgSchDownloadStartTimeDownArrow);
        // The down-arrow is drawn in the border color, matching the row outline.
        Helper.setAngleDownIcon(getActivity(), imgSchDownloadStartaTimeDownArrow, UIConfigMgr.getInstance().getColors().borderColor);
        LinearLayout llSchDownloadStarTime = (LinearLayout) rootView.findViewById(R.id.llSchDownloadStartTime);
        Helper.setBackgroundKeepPadding(llSchDownloadStarTime, dSectionContainer);
        ((TextViewLabel) llSchDownloadStarTime.findViewById(R.id.lblSchDownloadStarTime)).setText(dataStore.translate("_scheduled_download_daily_start_time_"));
        ((TextViewBody) llSchDownloadStarTime.findViewById(R.id.txtSchDownloadStarTime)).setText(String.format("%02d", downloadSettings.schDownloadStartTime)+":00");

        RelativeLayout rlSchDownloadEndTime = (RelativeLayout) rootView.findViewById(R.id.rlSchDownloadEndTime);
        ImageView imgSchduleEndTimeDownArrow = (ImageView) rlSchDownloadEndTime.findViewById(R.id.imgSchDownloadEndTimeDownArrow);
        Helper.setAngleDownIcon(getActivity(), imgSchduleEndTimeDownArrow, UIConfigMgr.getInstance().getColors().borderColor);
        LinearLayout llSchDownloadEndTime = (LinearLayout) rootView.findViewById(R.id.llSchDownloadEndTime);
        Helper.setBackgroundKeepPadding(llSchDownloadEndTime, dSectionContainer);
        ((TextViewLabel) llSchDownloadEndTime.findViewById(R.id.lblSchDownloadEndTime)).setText(dataStore.translate("_scheduled_download_daily_end_time_"));
        ((TextViewBody) llSchDownloadEndTime.findViewById(R.id.txtSchDownloadEndTime)).setText(String.format("%02d", downloadSettings.schDownloadEndTime)+":00");

        //Set Actions
        rlSchDownloadStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while ScreenMgr is busy is ignored. markBusy is set before showScreen, so
                // a second quick tap cannot open the picker screen twice.
                if (!ScreenMgr.getInstance().isBusy()) {
                    ScreenMgr.getInstance().markBusy();
                    Log.d(logTag, "Clicked to scheduled download daily start time...");
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_SCH_DOWNLOAD_START_TIME, null, false);
                }
            }
        });
        rlSchDownloadEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ScreenMgr.getInstance().isBusy()) {
                    ScreenMgr.getInstance().markBusy();
                    Log.d(logTag, "Clicked to scheduled download duration...");
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_SCH_DOWNLOAD_END_TIME, null, false);
                }
            }
        });

        // The initial checked state is set during setup, before the listener is attached, so
        // building the view does not save settings or call the downloader.
        onlyOnWifiSwitch = Helper.setupSwitchButton(getActivity(), rootView, "OnlyOnWifi", downloadSettings.onlyOnWifi);
        onlyOnWifiSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The settings are read again from the DataStore at change time. This local hides
                // the snapshot from when the view was built, so values changed since then are not
                // written back.
                DownloadSettings downloadSettings = dataStore.getDownloadSettings();
                downloadSettings.onlyOnWifi = isChecked;
                if (isChecked) {
                    onlyOnWifiValue.setText(dataStore.translate("_ON_"));
                } else {
                    onlyOnWifiValue.setText(dataStore.translate("_OFF_"));
                }
                // The DataStore is updated first, then the settings are saved with the activity as
                // context, and finally the downloader is told the new wifi-only flag.
                dataStore.setDownloadSettings(downloadSettings);
                UserDataMgr.getInstance().saveDownloadSettings(getActivity(), dataStore.getDownloadSettings());
                DeodServiceClient.getInstance().getDownloader().setOnlyOnWifi(dataStore.getDownloadSettings().onlyOnWifi);
            }
        });

        // The hour rows use GONE, not INVISIBLE, so they take no space while scheduled download is
        // off.
        if (downloadSettings.schDownload) {
            rlSchDownloadStartTime.setVisibility(View.VISIBLE);
            rlSchDownloadEndTime.setVisibility(View.VISIBLE);
        } else {
            rlSchDownloadStartTime.setVisibility(View.GONE);
            rlSchDownloadEndTime.setVisibility(View.GONE);
        }

        schDownloadSwitch = Helper.setupSwitchButton(getActivity(), rootView, "SchDownload", downloadSettings.schDownload);
        schDownloadSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadSettings downloadSettings = dataStore.getDownloadSettings();
                downloadSettings.schDownload = isChecked;
                if (isChecked) {
                    schDownloadValue.setText(dataStore.translate("_ON_"));
                } else {
                    schDownloadValue.setText(dataStore.translate("_OFF_"));
                }
                // The same visibility rule as at build time, applied again whenever the switch
                // changes.
                if (isChecked) {
                    rlSchDownloadStartTime.setVisibility(View.VISIBLE);
                    rlSchDownloadEndTime.setVisibility(View.VISIBLE);
                } else {
                    rlSchDownloadStartTime.setVisibility(View.GONE);
                    rlSchDownloadEndTime.setVisibility(View.GONE);
                }
                dataStore.setDownloadSettings(downloadSettings);
                // Only the scheduled-download switch saves without calling the downloader.
                UserDataMgr.getInstance().saveDownloadSettings(getActivity(), dataStore.getDownloadSettings());
            }
        });

        // The parent is passed for layout-parameter resolution but not attached, so the addView
        // below adds the button once.
        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, deleteAllButtonContainer, false);
        deleteAllButtonContainer.addView(itemView);

        MaterialItem button = new MaterialItem(itemView, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Delete_All_Downloads_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "clicked to delete all downloads");
                CustomAlertDialog confirmDeleteDialog = new CustomAlertDialog(getActivity());
                confirmDeleteDialog.setTitle(dataStore.translate("_msg_title_warning_"));
                confirmDeleteDialog.setMessage(dataStore.translate("_msg_confirm_to_delete_all_download_"));
                confirmDeleteDialog.setPositiveText(dataStore.translate("_Yes_"));
                confirmDeleteDialog.setNegativeText(dataStore.translate("_No_"));
                Dialog dialog = confirmDeleteDialog.getDialog();
                // The listener returns true for every key, so the dialog's own key handling never
                // runs. Back dismisses the dialog, and other keys do nothing.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
                confirmDeleteDialog.setPositiveClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is closed first, then all downloads stored for the user id
                        // from AuthMgr are deleted.
                        dialog.dismiss();
                        DeodServiceClient.getInstance().getDownloader().deleteAllDownloads(AuthMgr.getUserId());
                    }
                });
                confirmDeleteDialog.setNegativeClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Shown only after the key listener and both buttons are set, so every dismissal
                // path is wired before the user can act.
                dialog.show();
            }
        });
        Helper.configureMaterialItem(getActivity(), button);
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
        rootView = inflater.inflate(R.layout.layout_my_acc_download_settings, container, false);
        Helper.setDefaultBackground(rootView);
        sectionContainer = (LinearLayout)rootView.findViewById(R.id.llContainer);
        sectionContainer.setMotionEventSplittingEnabled(false);
        RelativeLayout saveBtn = (RelativeLayout) rootView.findViewById(R.id.rlSaveBtn);
        // Kept as a field because the delete button is inflated into it later, in onViewReady.
        deleteAllButtonContainer = (RelativeLayout) rootView.findViewById(R.id.rlDeleteAllDownloadsBtn);
        return rootView;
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
        String title = dataStore.findCollectionName("nav", "link", "download").toUpperCase();
        Helper.setupToolbar(getActivity(), view, title, Menu.Icon.IC_BACK);
        // Called after the toolbar is set up; rootView was already set in onCreateView, so the row
        // lookups in onViewReady find their views.
        onViewReady();
    }
}
