/*
 * Feeds a RecyclerView with key/value debug rows and section title rows, choosing each row's
 * layout from its item's type. getItemViewType maps type 0 to view type 1, which
 * onCreateViewHolder inflates as a key/value entry; any other type maps to view type 0, a title
 * row painted with the configured header colors. onBindViewHolder then fills the key and, for type
 * 0, also the value as an endlessly scrolling marquee.
 */
package tv.galderel.vod.components.rvDebug;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.components.common.FlexibleAdapter;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class DebugListAdapter extends FlexibleAdapter<DebugListAdapter.SimpleViewHolder, ArrayList> {
    private ArrayList<DebugListItem> debugItems = null;
    private LayoutInflater inflater;

    public DebugListAdapter(Activity activity, List<DebugListItem> items) {
        super();
        // Copies the given list into a private one, so later changes to the caller's list don't
        // alter the rows; a null list throws here on size().
        debugItems = new ArrayList<>(items.size());
        for (DebugListItem item : items)
            debugItems.add(item);
    }

    @Override
    public int getItemCount() {
        return debugItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        DebugListItem item = debugItems.get(position);
        // Type 0 is a key/value entry and maps to view type 1; every other type is a title row,
        // view type 0, and onCreateViewHolder depends on this mapping.
        return item.getType() == 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder viewHolder, int position) {
        DebugListItem item = debugItems.get(position);
        viewHolder.bindItem(item);
        // Both layouts use the txtKey id, so title rows and entries alike get their key text here.
        TextViewBody txtKey = (TextViewBody) viewHolder.itemView.findViewById(R.id.txtKey);
        txtKey.setText(item.getKey());
        if (item.getType() == 0) {
            TextViewBody txtValue = (TextViewBody) viewHolder.itemView.findViewById(R.id.txtValue);
            txtValue.setText(item.getValue());
            // The marquee only scrolls while the view can take focus, hence the focus flags; a
            // repeat limit of -1 repeats it without end.
            txtValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            txtValue.setMarqueeRepeatLimit(-1);
            txtValue.setHorizontallyScrolling(true);
            txtValue.setFocusable(true);
            txtValue.setFocusableInTouchMode(true);
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        if (viewType == 1) {
            View item = inflater.inflate(R.layout.tmpl_debug_list_item, parent, false);
            return new SimpleViewHolder(item);
        }

        LinearLayout item = (LinearLayout) inflater.inflate(R.layout.tmpl_debug_list_title, parent,  false);
        TextViewBody lblTitle = (TextViewBody) item.findViewById(R.id.txtKey);
        Helper.setBackgroundKeepPadding(item, new ColorDrawable(UIConfigMgr.getInstance().getColors().headerBackgroundColor));
        lblTitle.setTextColor(UIConfigMgr.getInstance().getColors().headerTextColor);
        return new SimpleViewHolder(item);
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View view) {
            super(view);
        }

        public void bindItem(DebugListItem item) {
        }
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
