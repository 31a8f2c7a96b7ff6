/*
 * Backs a RecyclerView of sub-profiles in which row 0 is a "create" entry and every later row
 * shows one SubProfile with switch, edit, remove and parental-control buttons. getItemViewType
 * picks view type 2 for position 0 and 1 for the rest, and onCreateViewHolder builds a
 * CreateViewHolder or a plain ItemViewHolder to match. onBindViewHolder maps position p to
 * profiles index p-1 and wires each button to DataStore, AccountMgr, AuthMgr or ScreenMgr. Remove,
 * parental control and create first pass through validatePassword. A password accepted there is
 * kept as the DataStore search term, so later checks pass without a prompt and deletion reuses it.
 */
package tv.galderel.vod.components.rvSubProfile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.DeodIcon;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

/**
 * Row count and indexing depend on the profiles list this adapter holds by reference. Position 0
 * is always the create row.
 */
public class SubProfileAdapter extends RecyclerView.Adapter<SubProfileAdapter.ItemViewHolder> {

    private static final String logTag = "SubProfileAdapter";

    /**
     * Created lazily in onCreateViewHolder from the parent's context. onBindViewHolder gets its
     * own inflater from the activity instead.
     */
    private LayoutInflater inflater;
    private ArrayList<SubProfile> profiles;
    /**
     * Used as the context for every dialog and for the inflater in onBindViewHolder.
     */
    Activity activity;
    DataStore dataStore;

    public SubProfileAdapter(Activity activity, ArrayList<SubProfile> profiles) {
        this.activity = activity;
        this.profiles = profiles;
        this.dataStore = DataStore.getInstance();
    }

    /**
     * Receives the outcome of validatePassword. The remove and create buttons run their follow-up
     * action only when it is true.
     */
    public interface OnPasswordValidationCompleted {
        void onValidated(boolean result);
    }

    /**
     * Either reports success at once or shows a password dialog and checks the entry
     * asynchronously through AccountMgr. The callback runs only on success, so a cancelled dialog
     * or a rejected password simply ends the flow.
     */
    final void validatePassword(final OnPasswordValidationCompleted callback) {
        // A non-null search term means a password was already accepted earlier, so no dialog is
        // shown and the callback gets true right away.
        if (dataStore.getSearchTerm() != null) {
            callback.onValidated(true);
            return;
        }

        final CustomAlertDialog dialog = new CustomAlertDialog(activity);
        dialog.setTitle(dataStore.translate("_Password_"));
        dialog.setInputText("");
        dialog.setNegativeText(dataStore.translate("_Cancel_"));
        dialog.setPositiveText(dataStore.translate("_Ok_"));
        final EditTextFormField field = dialog.getInputField();
        final Dialog alertDialog = dialog.getDialog();

        dialog.setNegativeClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "negative click");
                alertDialog.cancel();
            }
        });

        dialog.setPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "positive click");
                final String password = field.getText().toString();
                // An empty entry returns without closing the dialog, so the user stays at the
                // prompt.
                if (password.isEmpty()) {
                    return;
                }
                // The dialog closes before the asynchronous check. A rejected password therefore
                // leaves no dialog open and does not call the callback.
                alertDialog.cancel();

                AccountMgr.getInstance().validatePassword(password, new AccountMgr.OnTaskCompleted() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // Storing the accepted password makes later calls take the shortcut
                            // above, and the remove action passes this same value to
                            // deleteSubProfile.
                            dataStore.setSearchTerm(password);
                            callback.onValidated(result);
                        }
                    }
                });
            }
        });

        // Opens the soft keyboard together with the dialog so the password can be typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    // Provide a reference to the views for each data item
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per view in the constructor and reused on every bind of a recycled row.
         */
        public TextViewBody title;
        public ImageView thumb;

        /**
         * Empty containers for the four action buttons. onBindViewHolder clears them and inflates
         * fresh buttons on each bind.
         */
        private LinearLayout switchLayout;
        private LinearLayout editLayout;
        private LinearLayout removeLayout;
        private LinearLayout parentalLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextViewBody) itemView.findViewById(R.id.txtListItem);
            thumb = (ImageView) itemView.findViewById(R.id.imgThumb);
            switchLayout = itemView.findViewById(R.id.llSwitchToThis);
            editLayout = itemView.findViewById(R.id.llEdit);
            removeLayout = itemView.findViewById(R.id.llRemove);
            parentalLayout = itemView.findViewById(R.id.llParentalControl);
        }

        public void bind(SubProfile subProfile, OnItemClickListener listener) { }
    }

    /**
     * Uses the same row layout as a profile row but shows a plus icon in place of an avatar. It
     * reacts to raw touches on the whole row instead of buttons.
     */
    public static class CreateViewHolder extends ItemViewHolder {
        public CreateViewHolder(View itemView) {
            super(itemView);
            if (thumb != null) {
                StateListDrawable stateListDrawable = new StateListDrawable();

                IconicsDrawable iconicsDrawable =
                        new IconicsDrawable(itemView.getContext());
                iconicsDrawable.icon(DeodIcon.Icon.gmd_plus);
                iconicsDrawable.color(
                        UIConfigMgr.getInstance().getColors().iconColor
                );
                iconicsDrawable.sizePx((int)itemView.getResources().getDimension(R.dimen.i8dp));
                // A state set with no entries matches every view state, so the plus icon shows
                // whether the row is pressed, focused or idle.
                stateListDrawable.addState(new int[]{}, iconicsDrawable);
                thumb.setImageDrawable(stateListDrawable);
            }
        }

        public void setClickListener(final OnItemClickListener listener) {
            // Returning true on ACTION_DOWN claims the gesture so that ACTION_UP is delivered
            // here, where the listener fires. The listener's boolean result is ignored, and false
            // is returned for the up event.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (listener != null) {
                                listener.onItemClick();
                            }
                            return false;
                        default:
                            return false;
                    }
                }
            });
        }
    }

    /**
     * Called when the create row is tapped.
     */
    public interface OnItemClickListener {
        boolean onItemClick();
    }

    @Override
    public int getItemCount() {
        // Adds one row for the create entry. For example, 3 profiles give 4 rows, and an empty
        // list still gives 1.
        return profiles.size()+1;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {

        int viewType = getItemViewType(position);

        if (viewType == 1) {
            // Offsets for the create row at position 0. For example, position 1 reads profiles
            // index 0, and position 3 reads index 2.
            final SubProfile profile = profiles.get(position-1);
            holder.bind(profile, null);

            // When the name is empty, the title's text and visibility are left as they were.
            if (!Helper.isEmpty(profile.profileName)) {
                holder.title.setText(profile.profileName);
                holder.title.setVisibility(View.VISIBLE);
            }

            //Load Avatar Here
            if (!Helper.isEmpty(profile.avatarUrl)) {
                ImageLoader.loadImage(holder.thumb, profile.avatarUrl);
            }

            // Taken from the activity rather than the lazily created field, so this works even if
            // onCreateViewHolder has not set that field yet.
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row still holds the buttons of its previous bind.
            holder.switchLayout.removeAllViews();
            holder.editLayout.removeAllViews();
            holder.removeLayout.removeAllViews();
            holder.parentalLayout.removeAllViews();
            // Inflates without attaching and then adds the view explicitly. Each container ends up
            // holding exactly one button after the clear above.
            RelativeLayout rlSwitchToThis = (RelativeLayout)inflater.inflate(R.layout.tmpl_button, holder.switchLayout, false);
            holder.switchLayout.addView(rlSwitchToThis);
            MaterialItem materialSwitchToThis = new MaterialItem(rlSwitchToThis, MaterialViewType.BUTTON_ACCENT ,dataStore.translate("_Switch_To_This_"),"", false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the chosen profile in DataStore before the switch, whether or not a
                    // PIN is needed.
                    dataStore.setCurrentSubProfile(profile);
                    // Profiles flagged as needing a PIN get a numeric, masked input dialog. Other
                    // profiles switch at once with a null PIN.
                    if (profile.requiresPin == true) {
                        final CustomAlertDialog dialog = new CustomAlertDialog(activity);
                        dialog.setTitle(dataStore.translate("_pin_code_"));
                        dialog.setInputText("");
                        dialog.setNegativeText(dataStore.translate("_Cancel_"));
                        dialog.setPositiveText(dataStore.translate("_Ok_"));
                        final EditTextFormField field = dialog.getInputField();
                        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        final Dialog alertDialog = dialog.getDialog();

                        dialog.setNegativeClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(logTag, "negative click");
                                alertDialog.cancel();
                            }
                        });

                        dialog.setPositiveClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(logTag, "positive click");
                                final String password = field.getText().toString();
                                // Unlike validatePassword, no empty check is made here, so
                                // whatever was typed, even nothing, goes to switchSubProfile.
                                alertDialog.cancel();
                                AuthMgr.getInstance().switchSubProfile(profile.id, password);
                            }
                        });

                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        alertDialog.show();
                    } else {
                        AuthMgr.getInstance().switchSubProfile(profile.id, null);
                    }
                }
            });
            // The profile already in use gets no switch button.
            if(profile.current) {
                holder.switchLayout.setVisibility(View.GONE);
            } else {
                holder.switchLayout.setVisibility(View.VISIBLE);
            }
            Helper.configureMaterialItem(activity, materialSwitchToThis);



            RelativeLayout rlEdit = (RelativeLayout)inflater.inflate(R.layout.tmpl_button, holder.editLayout, false);
            holder.editLayout.addView(rlEdit);
            MaterialItem materialEdit = new MaterialItem(rlEdit, MaterialViewType.BUTTON_ACCENT ,dataStore.translate("_Edit_"),"", false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dataStore.setCurrentSubProfile(profile);
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_SUBPROFILE_EDIT, null,false);
                }
            });
                // The edit button is shown on every profile row, including the current and master
                // profiles.
                holder.editLayout.setVisibility(View.VISIBLE);
            Helper.configureMaterialItem(activity, materialEdit);


            RelativeLayout rlRemove = (RelativeLayout)inflater.inflate(R.layout.tmpl_button, holder.removeLayout, false);
            holder.removeLayout.addView(rlRemove);

            MaterialItem materialRemove = new MaterialItem(rlRemove, MaterialViewType.BUTTON_SECONDARY ,dataStore.translate("_Remove_"), ""
                            , false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The password must be confirmed first, or already be stored, before
                            // the delete confirmation dialog appears.
                            validatePassword(new OnPasswordValidationCompleted() {
                                @Override
                                public void onValidated(boolean result) {
                                    if (result) {
                                        final CustomAlertDialog dialog = new CustomAlertDialog(activity);
                                        dialog.setTitle(dataStore.translate("_Delete_SubProfile_"));
                                        dialog.setMessage(dataStore.translate("_msg_Delete_SubProfile_"));
                                        dialog.setNegativeText(dataStore.translate("_No_"));
                                        dialog.setPositiveText(dataStore.translate("_Yes_"));
                                        final Dialog alertDialog = dialog.getDialog();

                                        dialog.setNegativeClick(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertDialog.cancel();
                                            }
                                        });

                                        dialog.setPositiveClick(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertDialog.cancel();
                                                // The stored search term is the password accepted by
                                                // validatePassword and is sent along with the
                                                // profile id.
                                                AccountMgr.getInstance().deleteSubProfile(profile.id, dataStore.getSearchTerm());
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                }
                            });
                        }
                    });
            // The remove button is shown only for a profile that is neither current nor master.
            // For example, current=false and master=true hides it.
            if(!profile.current && !profile.master) {
                holder.removeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.removeLayout.setVisibility(View.GONE);
            }
            Helper.configureMaterialItem(activity, materialRemove);


            RelativeLayout rlParentalControl = (RelativeLayout) inflater.inflate(R.layout.tmpl_button, holder.parentalLayout, false);
            holder.parentalLayout.addView(rlParentalControl);
            MaterialItem materialParentalControl = new MaterialItem(rlParentalControl, MaterialViewType.BUTTON_ACCENT,dataStore.translate("_Parental_Control_"),"", false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is not checked here. validatePassword calls back only with true,
                    // so the ratings load only after the password has been confirmed.
                    validatePassword(new OnPasswordValidationCompleted() {
                        @Override
                        public void onValidated(boolean result) {
                            dataStore.setCurrentSubProfile(profile);
                            AccountMgr.getInstance().loadRatings(profile.id);
                        }
                    });
                }
            });
            holder.parentalLayout.setVisibility(View.VISIBLE);
            Helper.configureMaterialItem(activity, materialParentalControl);
        } else if (viewType == 2) {
            ((CreateViewHolder) holder).setClickListener(
                    new OnItemClickListener() {
                        @Override
                        public boolean onItemClick() {
                            // The value from getSelectedIndex acts as the upper bound on profile
                            // count. With 3 profiles, a bound of 3 shows the limit error, while a
                            // bound of 4 goes on to the password check.
                            if(profiles.size() >= DataStore.getInstance().getSelectedIndex()) {
                                final CustomAlertDialog dialog = new CustomAlertDialog(activity);
                                dialog.setTitle(DataStore.getInstance().translate("_Error_"));
                                dialog.setMessage(DataStore.getInstance().translate("_msg_subprofile_limit_exceeded_"));
                                // This button label is a literal rather than a translate key like
                                // the other dialog texts.
                                dialog.setPositiveText("Ok");
                                final Dialog alertDialog = dialog.getDialog();
                                dialog.setPositiveClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            } else {
                                validatePassword(new OnPasswordValidationCompleted() {
                                    @Override
                                    public void onValidated(boolean result) {
                                        if (result) {
                                            // Clears the current sub-profile before opening the
                                            // same edit screen the Edit button uses, so that
                                            // screen opens with no profile selected.
                                            dataStore.setCurrentSubProfile(null);
                                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.MY_ACC_SUBPROFILE_EDIT,null,false);
                                        }
                                    }
                                });
                            }
                            // The touch handler in CreateViewHolder ignores this return value.
                            return false;
                        }
                    }
            );
            // Set on every bind, so a recycled create row always shows the create label.
            holder.title.setText(dataStore.translate("_Create_SubProfile_"));
            holder.title.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Built once from the first parent's context and reused for every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // Both branches inflate the same layout, and only the holder class differs.
        // onBindViewHolder relies on this when it casts the view type 2 holder to
        // CreateViewHolder.
        if (viewType != 2){
            View   v = inflater.inflate(R.layout.tmpl_subprofile_list_item, parent, false);
            return new ItemViewHolder(v);
        } else {
            View   v = inflater.inflate(R.layout.tmpl_subprofile_list_item, parent, false);
            return new CreateViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the create row. Every other position maps to a profile in
        // onBindViewHolder.
        if (position == 0) {
            return 2;
        } else {
            return 1;
        }
    }
}
