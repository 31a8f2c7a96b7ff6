/*
 * Shows a horizontal strip of EPG days with translated names and highlights the day that
 * EPGEventMgr reports as selected. The day items come from EPGEventMgr when the adapter is built.
 * onBindViewHolder derives each day's translation key from its index, colours the text, and
 * installs touch handling that reports a chosen day to OnItemClickListener. The pressed and normal
 * colours come from the UIColors captured in the constructor.
 */
package tv.galderel.vod.components.rvTVGuide;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.EPGEventMgr;
import tv.galderel.vod.data.models.EPGDayItem;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.telkomone.vod.R;

public class TVGuideDaysHGridAdapter  extends RecyclerView.Adapter<TVGuideDaysHGridAdapter.SimpleViewHolder> {

    private ArrayList<EPGDayItem> days = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private UIColors colors;

    public TVGuideDaysHGridAdapter(Activity activity, OnItemClickListener listener) {
        this.listener = listener;
        // The list returned by EPGEventMgr replaces the empty default, and getItemCount reads its
        // size directly.
        days = EPGEventMgr.getInstance().getDayItems();

        colors = UIConfigMgr.getInstance().getColors();
    }

    @Override public int getItemCount() {
        return days.size();
    }

    @Override public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        final EPGDayItem day = days.get(position);
        holder.bindClickListener(day, listener);
        final TextViewBody dayText = (TextViewBody) holder.itemView.findViewById(R.id.txtDayItem);
        // The selected day is read once per bind and captured by the touch listener, so the
        // listener only sees a new selection after the item is bound again.
        final int selectedDay = EPGEventMgr.getInstance().getSelectedDay();
        // The key is written onto the day item: index 0 becomes _Today_, -1 becomes _Yesterday_, 1
        // becomes _Tomorrow_, and any other index uses the day name, so a name of Monday gives
        // _Monday_.
        if(day.index == 0) {
            dayText.setTextColor(UIConfigMgr.getInstance().getColors().highlightText);
            day.key = "_Today_";
        } else {
            dayText.setTextColor(UIConfigMgr.getInstance().getColors().normalText);
            switch (day.index) {
                default:
                    day.key = "_" + day.name + "_";
                    break;
                case -1:
                    day.key = "_Yesterday_";
                    break;
                case 1:
                    day.key = "_Tomorrow_";
                    break;
            }
        }
        dayText.setText(DataStore.getInstance().translate(day.key));
        LinearLayout ll = holder.itemView.findViewById(R.id.llEPGDayNameContainer);
        // This listener returns true for every event, so the container consumes all touches. A
        // down on an unselected day shows the pressed colour, an up reports the day and restores
        // the normal colour, and a cancel restores it without reporting.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if(selectedDay != day.index) {
                            listener.onDayClick(day);
                            dayText.setTextColor(colors.normalText);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if(selectedDay != day.index) {
                            dayText.setTextColor(colors.pressedText);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if(selectedDay != day.index) {
                            dayText.setTextColor(colors.normalText);
                        }
                        break;
                }
                return true;
            }
        });
        // The colour left after binding depends only on whether this day is the selected one.
        if(selectedDay ==  day.index) {
            dayText.setTextColor(colors.highlightText);
        } else {
            dayText.setTextColor(colors.normalText);
        }
    }

    @Override public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }
        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_tv_guide_day_item,
                viewGroup, false));
    }

    /**
     * Has no fields; binding looks up views from itemView.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder {

        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        public void bindClickListener(final EPGDayItem day, final OnItemClickListener listener) {
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onDayClick(day);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);

                    // Returning false keeps the event unconsumed after the detector has seen it.
                    return false;
                }
            });
        }
    }

    public interface OnItemClickListener {
        boolean onDayClick(EPGDayItem day);
    }
}
