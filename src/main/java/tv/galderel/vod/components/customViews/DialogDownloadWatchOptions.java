/*
 * Shows a full-screen transparent dialog of download, quality or download-option buttons for one
 * asset, with a cancel button. The last constructed object is kept in a static field for
 * getInstance. show stores the asset, tags and option type in fields and builds the dialog and
 * cancel button only when no dialog exists. On every call it then re-wires the outside-tap
 * dismissal, clears the button area and asks ComponentFactory for the buttons that match
 * optionType. rebuildOptions repeats that refill from the stored fields. dismiss drops the dialog
 * so the next show builds it again, and unlocks ScreenMgr.
 */
package tv.galderel.vod.components.customViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.Common;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DialogDownloadWatchOptions {


    /**
     * Each constructor call overwrites this, so getInstance returns the most recently created
     * object, or null before any exists.
     */
    private static DialogDownloadWatchOptions instance;


    private Activity activity;
    private Dialog dialog;
    private DataStore dataStore;
    private ComponentFactory componentFactory;
    private View contentView;
    /**
     * Only markDismissed sets this and only show clears it; dismiss itself leaves it unchanged.
     */
    private boolean dismissed = false;
    private Asset asset;
    /**
     * Selects the buttons: 0 gives download buttons, 1 gives quality buttons and 2 gives download
     * options; any other value leaves the button area empty.
     */
    private int optionType;
    public String sourceTag;
    public String sourceSubTag;

    public DialogDownloadWatchOptions() {
        instance = this;
    }

    public static DialogDownloadWatchOptions getInstance() {
        return instance;
    }

    /**
     * notifyInteraction runs even when no dialog is open. If dialog.dismiss throws, the exception
     * is printed and both the dialog reference and the ScreenMgr lock stay as they were.
     */
    public void dismiss() {
        ScreenMgr.getInstance().notifyInteraction();
        try {
            if (dialog!=null) {
                dialog.dismiss();
                dialog = null;
                // Closing the options ends the click that opened them (as onDialogClosed does).
                ScreenMgr.getInstance().unlock();
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public boolean isDismissed () {
        return dismissed;
    }

    public Dialog getDialog () {
        return dialog;
    }

    public int getOptionType () {
        return optionType;
    }

    public void markDismissed () {
        dismissed = true;
    }

    /**
     * Fields are overwritten before any building, so the cancel button, outside taps and
     * rebuildOptions all act on this call's asset and option type.
     */
    public void show(Activity activity, Asset asset, String sourceTag, String sourceSubTag, int optionType) {
        this.activity = activity;
        this.asset = asset;
        this.sourceTag = sourceTag;
        this.sourceSubTag = sourceSubTag;
        this.optionType = optionType;
        dataStore = DataStore.getInstance();
        componentFactory = ComponentFactory.getInstance();
        dismissed = false;

        // The view tree and cancel button are built once per Dialog object, so later calls on a
        // live dialog reuse contentView and only the parts below are refreshed.
        if (dialog == null) {

            dialog = new Dialog(this.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.tmpl_watch_download_options, null);
            // Sizing the content to the full screen lets its transparent root cover the display,
            // so taps outside the button panel land on flDownloadWatchOptions.
            contentView.setMinimumWidth(DisplayMgr.getInstance().getScreenWidth());
            contentView.setMinimumHeight(DisplayMgr.getInstance().getScreenHeight());
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout btnCancelLayout = (LinearLayout) contentView.findViewById(R.id.llButtonContainer).findViewById(R.id.llBtnCancel);
            RelativeLayout btnCancel = (RelativeLayout) btnCancelLayout.findViewById(R.id.tmplRlButton);
            Helper.configureMaterialItem(activity, new MaterialItem(btnCancel, MaterialViewType.BUTTON_SECONDARY_NO_DECO,
                    Common.ButtonType.BUTTON_TYPE_DOWNLOAD, dataStore.translate("_CANCEL_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenMgr.getInstance().notifyInteraction();
                    dismiss();
                }
            }));

        }

        // Tapping the transparent surround dismisses the dialog; this listener and the ones after
        // it are set again on every show.
        FrameLayout fullLayout = (FrameLayout)contentView.findViewById(R.id.flDownloadWatchOptions);
        fullLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenMgr.getInstance().notifyInteraction();
                dismiss();
            }
        });

        LinearLayout btnContainer = (LinearLayout) contentView.findViewById(R.id.llButtonContainer);
        Helper.setBackgroundKeepPadding(btnContainer, new ColorDrawable(UIConfigMgr.getInstance().getColors().backgroundColor));
        LinearLayout btnLayout = (LinearLayout)btnContainer.findViewById(R.id.llOptionsButtons);

        // Intercept touches and stop them propagating through to other views
        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing really - need this to intercept clicks so dialog doesn't get
                // closed when clicking inside it
            }
        });

        // Buttons from a previous show are removed first, so repeated shows don't pile them up.
        btnLayout.removeAllViews();
        switch (optionType) {
            case 0:
                componentFactory.addDownloadButtons(btnLayout, asset, sourceTag);
                break;
            case 1:
                componentFactory.addQualityButtons(btnLayout, asset, sourceTag);
                break;
            case 2:
                componentFactory.addDownloadOptions(btnLayout, asset, sourceTag, sourceSubTag);
                break;
        }



        dialog.setContentView(contentView);
        // A back-press cancel only reports interaction. The field stays set and ScreenMgr is not
        // unlocked here, so a later show reuses the same Dialog object without rebuilding it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ScreenMgr.getInstance().notifyInteraction();
            }
        });

        dialog.show();
        ScreenMgr.getInstance().notifyInteraction();
        // The click that opened the options locked the screen; shown, their buttons must answer.
        ScreenMgr.getInstance().unlock();
    }

    /**
     * Refills the buttons from the asset, tags and optionType stored by the last show, using the
     * componentFactory that show fetched. It does nothing once dismiss has cleared the dialog or
     * before any show.
     */
    public void rebuildOptions () {
        if ( dialog != null ) {
            LinearLayout btnContainer = (LinearLayout) contentView.findViewById(R.id.llButtonContainer);
            Helper.setBackgroundKeepPadding(btnContainer, new ColorDrawable(UIConfigMgr.getInstance().getColors().backgroundColor));
            LinearLayout btnLayout = (LinearLayout) btnContainer.findViewById(R.id.llOptionsButtons);

            // Intercept touches and stop them propagating through to other views
            btnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Do nothing really - need this to intercept clicks so dialog doesn't get
                    // closed when clicking inside it
                }
            });

            btnLayout.removeAllViews();
            switch (optionType) {
                case 0:
                    componentFactory.addDownloadButtons(btnLayout, asset, sourceTag);
                    break;
                case 1:
                    componentFactory.addQualityButtons(btnLayout, asset, sourceTag);
                    break;
                case 2:
                    componentFactory.addDownloadOptions(btnLayout, asset, sourceTag, sourceSubTag);
                    break;
            }
        }
    }
}
