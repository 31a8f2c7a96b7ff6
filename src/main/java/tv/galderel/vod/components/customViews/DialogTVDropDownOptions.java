/*
 * Shows a full-screen transparent menu for a TV collection, with a channel genre filter, a
 * reminders entry for logged-in users and a cancel button. The last constructed object is kept
 * statically for getInstance, and the dialog and its buttons are built only while no dialog
 * exists. The filter button builds a GenreList headed by an all-genres entry and opens the genre
 * filter screen. The reminders button loads reminders through AccountMgr and then opens the
 * reminders screen. Outside taps, cancel and back-press all end with the dialog field cleared.
 */
package tv.galderel.vod.components.customViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.Common;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.GenreList;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DialogTVDropDownOptions {

    private static DialogTVDropDownOptions instance;
    private static final String logTag = DialogTVDropDownOptions.class.getSimpleName();


    private Activity activity;
    private Dialog dialog;
    private DataStore dataStore;
    private View contentView;


    public DialogTVDropDownOptions() {
        instance = this;
    }

    public static DialogTVDropDownOptions getInstance() {
        return instance;
    }

    /**
     * Only IllegalStateException is caught, and notifyInteraction runs after the attempt whether
     * or not a dialog was open; unlike the download options dialog, ScreenMgr is not unlocked
     * here.
     */
    public void dismiss() {
        try {
            if (dialog!=null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch ( IllegalStateException ise ) {
            ise.printStackTrace();
        }
        ScreenMgr.getInstance().notifyInteraction();
    }

    public Dialog getDialog () {
        return dialog;
    }

    /**
     * The button listeners capture theCollection only when the dialog is first built. Later shows
     * reuse those listeners with the original collection until dismiss or cancel clears the dialog.
     */
    public void show(Activity activity, Collection theCollection ) {
        this.activity = activity;
        dataStore = DataStore.getInstance();
        ComponentFactory.getInstance();

        if (dialog == null) {

            dialog = new Dialog(this.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.tmpl_tv_dropdown_options, null);
            contentView.setMinimumWidth(DisplayMgr.getInstance().getScreenWidth());
            contentView.setMinimumHeight(DisplayMgr.getInstance().getScreenHeight());
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LinearLayout btnContainer = (LinearLayout) contentView.findViewById(R.id.llButtonContainer);
            LinearLayout btnFilterChannels = (LinearLayout) btnContainer.findViewById(R.id.llBtnFilterChannels);
            LinearLayout btnReminders = (LinearLayout) btnContainer.findViewById(R.id.llBtnReminders);
            LinearLayout btnCancel = (LinearLayout) btnContainer.findViewById(R.id.llBtnCancel);
            RelativeLayout filterButtonItem = btnFilterChannels.findViewById(R.id.tmplRlButton);
            // The filter button alone uses the accent style and gets 2dp of bottom padding, which
            // sets it apart from the secondary buttons below it.
            MaterialItem filterItem = new MaterialItem(filterButtonItem, MaterialViewType.BUTTON_ACCENT_NO_DECO,
                    Common.ButtonType.BUTTON_TYPE_DOWNLOAD, dataStore.translate("_Filter_Channels_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While ScreenMgr reports busy the tap is ignored and the dialog stays open.
                    if (ScreenMgr.getInstance().isBusy())
                        return;
                    ScreenMgr.getInstance().notifyInteraction();
                    Log.d(logTag, "Clicked to genre filter...");
                    // The list starts with a made-up entry with slug '_all_genres_' and then
                    // copies the collection's genres in order; a collection with News and Sport
                    // yields All Genres, News, Sport.
                    GenreList theGenreList = new GenreList();
                    theGenreList.activeGenre = theCollection.getActiveGenre();
                    Genre allGenre = new Genre();
                    allGenre.name = DataStore.getInstance().translate("_All_Genres_");
                    allGenre.slug = "_all_genres_";
                    theGenreList.genres.add(allGenre);
                    for (Genre genre : theCollection.genres) {
                        theGenreList.genres.add(genre);
                    }
                    // The genre filter screen is requested before the dialog is dismissed.
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.GENRE_FILTER, theGenreList, false);
                    dismiss();
                }
            });
            filterItem.layout.setPadding(0, 0, 0, (int) DisplayMgr.dpToPx(2.0f, activity));
            Helper.configureMaterialItem(activity, filterItem);

            // Login state is read only while building, so a reused dialog keeps the earlier choice
            // until it is dismissed and rebuilt.
            if (AuthMgr.getInstance().isLoggedIn()) {
                RelativeLayout remindersButtonItem = btnReminders.findViewById(R.id.tmplRlButton);
                Helper.configureMaterialItem(activity, new MaterialItem(remindersButtonItem, MaterialViewType.BUTTON_SECONDARY_NO_DECO,
                        Common.ButtonType.BUTTON_TYPE_DOWNLOAD, dataStore.translate("_Reminders_"), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ScreenMgr.getInstance().isBusy())
                            return;
                        ScreenMgr.getInstance().notifyInteraction();
                        // The dialog is dismissed before loading starts. The reminders screen
                        // opens in the callback whatever success is, because the flag is not
                        // checked.
                        dismiss();
                        AccountMgr.getInstance().loadReminders(new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean success ) {
                                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.TV_PROGRAM_REMINDERS, theCollection, false);
                            }
                        });
                    }
                }));
            } else {
                // GONE takes the button out of the layout, so the remaining buttons close up with
                // no gap.
                btnReminders.setVisibility(View.GONE);
            }
            RelativeLayout cancelButtonItem = btnCancel.findViewById(R.id.tmplRlButton);
            Helper.configureMaterialItem(activity, new MaterialItem(cancelButtonItem, MaterialViewType.BUTTON_SECONDARY_NO_DECO,
                    Common.ButtonType.BUTTON_TYPE_DOWNLOAD, dataStore.translate("_CANCEL_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenMgr.getInstance().notifyInteraction();
                    dismiss();
                }
            }));

        }

        // The tmpl_tv_dropdown_options layout must contain a FrameLayout with the
        // flDownloadWatchOptions id, which serves as the outside-tap surface here.
        FrameLayout fullLayout = (FrameLayout)contentView.findViewById(R.id.flDownloadWatchOptions);
        fullLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenMgr.getInstance().notifyInteraction();
                dismiss();
            }
        });

        // The panel background is reapplied from the current UI colours on every show, so a colour
        // change shows on a reused dialog too.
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


        dialog.setContentView(contentView);
        // The callback clears the field through the enclosing instance, so any back-press cancel
        // makes the next show rebuild everything.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog = null;
                ScreenMgr.getInstance().notifyInteraction();
            }
        });

        dialog.show();
        // Unlike the download options dialog, showing this one does not unlock ScreenMgr.
        ScreenMgr.getInstance().notifyInteraction();
    }


}
