/*
 * Binds now/next events to recycled rows. onCreateViewHolder inflates the row layout, and the
 * holder looks up its views once. onBindViewHolder then fills them from the event at that position
 * and from the channel asset with the event's channel id. The events list is shared state that the
 * observer registered in the constructor replaces as a whole, and getItemCount and
 * onBindViewHolder read whichever list was set last. Touches on a row go to the listener passed to
 * the constructor.
 */
package tv.galderel.vod.components.rvTVGuide;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.EPGEventMgr;
import tv.galderel.vod.data.models.EPGNowNextEvent;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

/**
 * One row per TV channel with what is on now (title, start time and minutes left, progress) and
 * what comes next. Rows come from EPGEventMgr.getNowNextEvents(), read again each time the
 * adapter is notified of a data change (CollectionMgr.loadNowNextData does so once the events
 * are loaded).
 */
public class TVNowNextAdapter extends RecyclerView.Adapter<TVNowNextAdapter.NowNextViewHolder> {

    /**
     * Starts empty, so getItemCount answers 0 until the first data-change notification replaces
     * the list.
     */
    private ArrayList<EPGNowNextEvent> events = new ArrayList<>();
    /**
     * May be null; the touch handler checks it before each call.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        /**
         * The boolean answer is not used by this adapter's touch handler.
         */
        boolean onChannelClick(Asset channel);
    }

    public TVNowNextAdapter(OnItemClickListener listener) {
        this.listener = listener;
        // Registered before any RecyclerView observes this adapter, so the rows are read again
        // before the list redraws.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only onChanged is overridden, so notifyItemChanged and the other range
                // notifications leave the old list in place; only notifyDataSetChanged reloads it.
                events = EPGEventMgr.getInstance().getNowNextEvents();
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public NowNextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the parent only supplies layout params; RecyclerView adds the
        // view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_tv_now_next_item, parent, false);
        return new NowNextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NowNextViewHolder holder, int position) {
        final EPGNowNextEvent event = events.get(position);
        // Looked up on every bind by a linear scan of the collection. Null when the channel is
        // absent, which leaves the logo blank and makes touches do nothing.
        final Asset channel = findChannel(event.channelId);
        int textColor = UIConfigMgr.getInstance().getColors().textColor;

        holder.nowTitle.setText(event.now.program.title);
        holder.nowTitle.setTextColor(textColor);
        holder.nowTime.setText(Helper.isEmpty(event.nowDurationTxt) ? "" : event.nowDurationTxt);
        holder.nowTime.setTextColor(textColor);
        holder.nextTitle.setText(event.next.program.title);
        holder.nextTitle.setTextColor(textColor);
        holder.nextTime.setText(Helper.isEmpty(event.nextDurationTxt) ? "" : event.nextDurationTxt);
        holder.nextTime.setTextColor(textColor);
        // playedPercentage is the played fraction, 0 to 1.
        holder.progress.setProgress((int) (event.playedPercentage * 100));

        // Cleared first because holders are recycled. Without this, a row whose channel has no
        // logo would keep the image of the channel it was last bound to.
        holder.logo.setImageDrawable(null);
        if (channel != null) {
            // The image config's channelLogo setting picks which of the channel's images
            // Helper.getImageUrl returns; an empty result skips loading.
            String imgUrl = Helper.getImageUrl(channel.images, DisplayMgr.getInstance().getImageConfig().channelLogo);
            if (!Helper.isEmpty(imgUrl)) {
                ImageLoader.loadImage(holder.logo, imgUrl);
            }
        }

        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so the captured channel matches this row.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Acts only on the finger-up that ends a gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && channel != null && listener != null) {
                    listener.onChannelClick(channel);
                }
                // Returning false leaves the event unconsumed, so the row's own press, click and
                // focus handling still run.
                return false;
            }
        });
    }

    /**
     * The channel asset with this id in the TV collection, or null.
     */
    private Asset findChannel(int channelId) {
        // The first asset with a matching id wins; an empty collection gives null.
        for (Asset asset : DataStore.getInstance().getAlternateCollection().assets) {
            if (asset.id == channelId) {
                return asset;
            }
        }
        return null;
    }

    static class NowNextViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextViewBody nowTitle;
        TextViewBody nowTime;
        ProgressBar progress;
        TextViewBody nextTitle;
        TextViewBody nextTime;

        NowNextViewHolder(View itemView) {
            super(itemView);
            // The casts depend on the row layout declaring these ids with these view types; a
            // mismatch throws ClassCastException when the row is created.
            logo = (ImageView) itemView.findViewById(R.id.imgChannelLogo);
            nowTitle = (TextViewBody) itemView.findViewById(R.id.txtNowTitle);
            nowTime = (TextViewBody) itemView.findViewById(R.id.txtNowTime);
            progress = (ProgressBar) itemView.findViewById(R.id.pbNowProgress);
            nextTitle = (TextViewBody) itemView.findViewById(R.id.txtNextTitle);
            nextTime = (TextViewBody) itemView.findViewById(R.id.txtNextTime);
        }
    }
}
