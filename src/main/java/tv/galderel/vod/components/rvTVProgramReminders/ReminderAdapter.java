/*
 * Shows a list of TV program reminders, each row with the channel logo, program title, start time
 * and a delete button. The constructor copies the given reminders into the adapter's own list.
 * Each bind reads the row's reminder by position, sizes the logo cell from the display's thumbnail
 * settings, and wires a tap handler and a delete handler. Deleting asks for confirmation in a
 * dialog and asks AccountMgr to delete the reminder. It then swaps in the list that UserDataMgr
 * returns and redraws every row. Taps on a row go to the OnItemClickListener passed at
 * construction.
 */
package tv.galderel.vod.components.rvTVProgramReminders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.api.Reminder;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.DeodIcon;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ChannelViewHolder> {
    private OnItemClickListener listener;
    private ArrayList<Reminder> reminders;
    private LayoutInflater inflater;
    final static private String TAG = "ReminderAdapter";

    /**
     * Copies the elements into a new ArrayList, so later adds or removes on the caller's list do
     * not change what the adapter shows; the Reminder objects themselves are shared. A null list
     * throws in the loop.
     */
    public ReminderAdapter(ArrayList<Reminder> reminders, OnItemClickListener listener) {
        this.reminders = reminders;
        this.reminders = new ArrayList<>();
        for (Reminder r : reminders) {
            this.reminders.add(r);
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.reminders.size();
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Context ctx = holder.itemView.getContext();
        final Reminder reminder = this.reminders.get(position);

        // Re-bound on every bind so a recycled row reports the reminder now at its position, not
        // the one it showed before.
        holder.bindItemClick(reminder, this.listener);

        // When reminder.program is null, the field access throws and the title is cleared instead,
        // so a recycled row does not keep the previous program's title.
        try {
            holder.nameView.setText(reminder.program.title);
        } catch (NullPointerException event) {
            holder.nameView.setText("");
        }

        // Same fallback for the start time: if formatting throws a NullPointerException, the time
        // is left empty.
        try {
            holder.timeView.setText(DateUtils.formatTime(reminder.startDate));
        } catch (NullPointerException event) {
            holder.timeView.setText("");
        }

        String imgUrl = Helper.getImageUrl(reminder.channel.images,
                DisplayMgr.getInstance().getLayoutConfig().thumbnail);

        // The logo cell height follows the thumbnail aspect; for example, a thumbnail width of 320
        // px and an aspect of 1.6 give a height of 200 px.
        double itemWidth = DisplayMgr.getInstance().getThumbnailWidth();
        double itemHeight = itemWidth / DisplayMgr.getInstance().getLayoutConfig().thumbnail.aspect;

        RelativeLayout logoLayout = (RelativeLayout)holder.itemView.findViewById(R.id.rlChannelLogo);
        // Adding 0.5 before flooring rounds to the nearest pixel: 187.6 becomes 188 and 187.4
        // becomes 187.
        logoLayout.getLayoutParams().width = (int)Math.floor(itemWidth + 0.5f);
        logoLayout.getLayoutParams().height = (int)Math.floor(itemHeight + 0.5f);

        int placeholderBg = UIConfigMgr.getInstance().getColors().placeholderBg;
        ColorDrawable drawable = new ColorDrawable();
        drawable.setColor(placeholderBg);
        int ulayerColor = Color.WHITE;
        ColorFilter filter = new PorterDuffColorFilter(Helper.withAlpha(ulayerColor, 0.5f), PorterDuff.Mode.SRC_ATOP);
        drawable.setColorFilter(filter);
        ImageLoader.loadImage(holder.logoView, imgUrl);

        final Context context = ctx;

        final ReminderAdapter.ChannelViewHolder viewHolder = holder;

        // 2 dp converted to pixels for the current screen, e.g. 4 px at a density of 2.0, applied
        // as left padding only.
        int deleteContainerPadding = (int)DisplayMgr.dpToPx(2, ctx);
        viewHolder.deleteContainer.setPadding(deleteContainerPadding, 0, 0, 0);

        ImageView imgDelete = (ImageView) viewHolder.deleteLayout.findViewById(R.id.imgDelete);

        // A StateListDrawable uses the first state set that matches. The pressed icon must
        // therefore be added before the empty state set, which matches every state; in the other
        // order the normal icon would always show.
        final StateListDrawable srcDelete = new StateListDrawable();

        // Pressed state.
        srcDelete.addState(
                new int[] {
                        android.R.attr.state_pressed
                },
                new IconicsDrawable(context)
                        .icon(DeodIcon.Icon.gmd_minus)
                        .color(UIConfigMgr.getInstance().getColors().iconPressed)
                        .sizePx((int) context.getResources().getDimension(R.dimen.iconFontDp))
        );

        // Normal state.
        IconicsDrawable irdNormal =
                new IconicsDrawable(context)
                        .icon(DeodIcon.Icon.gmd_minus)
                        .color(UIConfigMgr.getInstance().getColors().iconNormal)
                        .sizePx((int) context.getResources().getDimension(R.dimen.iconFontDp));

        srcDelete.addState(
                new int[] {
                },
                irdNormal
        );
        imgDelete.setImageDrawable(srcDelete);

        viewHolder.deleteLayout.setVisibility(View.VISIBLE);
        viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "imgDelete");
                DataStore state = DataStore.getInstance();
                // The cast needs the row's context to be an Activity; any other context throws
                // ClassCastException here when delete is tapped.
                final CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) context);
                customAlertDialog.setTitle(state.translate("_msg_title_warning_"));
                customAlertDialog.setMessage(state.translate("_msg_confirm_to_remove_reminder_"));
                customAlertDialog.setPositiveText(state.translate("_Yes_"));
                customAlertDialog.setNegativeText(state.translate("_No_"));
                final Dialog dialog = customAlertDialog.getDialog();

                customAlertDialog.setPositiveClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        dialog.dismiss();
                        AccountMgr.getInstance().deleteReminder(reminder.id, new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean success) {
                                // The list is reloaded whether success is true or false, so a
                                // finished request always ends in a reload and a redraw.
                                UserDataMgr userDataMgr = UserDataMgr.getInstance();
                                ArrayList<Reminder> reminders = userDataMgr.getReminders(viewHolder.itemView.getContext());
                                // From here on the adapter shows the list that UserDataMgr
                                // returned instead of its own copy. notifyDataSetChanged then
                                // rebinds every row, since positions may have shifted after the
                                // removal.
                                ReminderAdapter.this.reminders = reminders;
                                ReminderAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                });

                customAlertDialog.setNegativeClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // The info and delete cells take the same rounded height as the logo cell, so the three
        // line up in one row.
        holder.infoLayout.getLayoutParams().height = (int)Math.floor(itemHeight + 0.5f);

        holder.deleteContainer.getLayoutParams().height = (int)Math.floor(itemHeight + 0.5f);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created once from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        int layoutId = R.layout.tmpl_reminder_item;

        return new ChannelViewHolder(inflater.inflate(layoutId, parent, false));
    }

    // ViewHolder
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looks up each child view once per holder, so binds do not search the layout again. The
         * info panel and the delete button each get their own ColorDrawable of the highlight color
         * at 80% alpha. One Drawable instance keeps a single set of bounds and cannot size itself
         * to two views.
         */
        public ChannelViewHolder(View itemView) {
            super(itemView);

            logoView = (ImageView)itemView.findViewById(R.id.imgChannelLogo);
            infoLayout = (RelativeLayout)itemView.findViewById(R.id.rlProgramInfo);
            nameView =(TextViewBody) itemView.findViewById(R.id.txtProgramName);
            timeView = (TextViewBody) itemView.findViewById(R.id.txtProgramTime);
            deleteContainer = (RelativeLayout) itemView.findViewById(R.id.rlImgDeleteContainer);
            deleteLayout = (RelativeLayout) deleteContainer.findViewById(R.id.rlImgDelete);

            int alphaColor = Helper.withAlpha(UIConfigMgr.getInstance().getColors().highlight, 0.8f);

            ColorDrawable dupColor = new ColorDrawable();
            dupColor.setColor(alphaColor);
            Helper.setBackgroundKeepPadding(infoLayout, dupColor);

            dupColor = new ColorDrawable();
            dupColor.setColor(alphaColor);
            Helper.setBackgroundKeepPadding(deleteLayout, dupColor);
        }

        /**
         * Replaces the row's touch listener on each call with a fresh GestureDetector bound to the
         * given reminder and listener.
         */
        public void bindItemClick(final Reminder reminder, final OnItemClickListener listener) {
            // Returns false so the touch still reaches the view's own handling. The listener fires
            // on a single tap, and its return value is ignored.
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onItemClick(reminder);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return false;
                }
            });
        }

        public ImageView logoView;

        public RelativeLayout infoLayout;
        public TextViewBody nameView;
        public TextViewBody timeView;

        public RelativeLayout deleteContainer;
        public RelativeLayout deleteLayout;
    }

    /**
     * The adapter ignores the boolean that onItemClick returns.
     */
    public interface OnItemClickListener {
        boolean onItemClick(Reminder reminder);
    }
}
