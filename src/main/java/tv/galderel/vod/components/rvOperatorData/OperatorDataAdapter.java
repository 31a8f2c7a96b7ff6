/*
 * Shows a list of operator data records, one fixed row layout each, with translated field labels
 * and each record's description, start date, end date and data balance. Records enter through
 * addItem, which the constructor calls once per model, and each call refreshes the whole list. At
 * bind time, a record whose description contains a marker substring has its byte count converted
 * to megabytes; any other record shows the raw text. Each holder gets a touch listener that never
 * consumes events.
 */
package tv.galderel.vod.components.rvOperatorData;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.OperatorData;
import tv.telkomone.vod.R;

public class OperatorDataAdapter extends RecyclerView.Adapter<OperatorDataAdapter.SimpleViewHolder> {

    private LayoutInflater inflater;
    /**
     * Backing list; getItemCount and onBindViewHolder index it directly by adapter position.
     */
    private ArrayList<OperatorData> items = new ArrayList<>();

    /**
     * Each model goes through addItem, so n models cause n full-list refreshes.
     */
    public OperatorDataAdapter(Activity context, int numberOfColumns, ArrayList<OperatorData> models) {

        for (OperatorData model : models) {
            addItem(model);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends at the end and redraws everything rather than reporting a single insertion.
     */
    public void addItem(OperatorData item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(OperatorDataAdapter.SimpleViewHolder holder, int position) {

        OperatorData model = items.get(position);
        // Attaches the touch listener before the text fields are filled.
        holder.bind(model);

        // Views are looked up on every bind instead of being cached in the holder, and the casts
        // require the layout's views to be TextViewBody instances.
        TextView lblODDescription = (TextViewBody) holder.itemView.findViewById(R.id.lblODDescription);
        TextView lblODStartDate = (TextViewBody) holder.itemView.findViewById(R.id.lblODStartDate);
        TextView lblODEndDate = (TextViewBody) holder.itemView.findViewById(R.id.lblODEndDate);
        TextView lblODBalance = (TextViewBody) holder.itemView.findViewById(R.id.lblODBalance);

        TextView txtODDescription = (TextViewBody)holder.itemView.findViewById(R.id.txtODDescription);
        TextView txtODStartDate = (TextViewBody)holder.itemView.findViewById(R.id.txtODStartDate);
        TextView txtODEndDate = (TextViewBody)holder.itemView.findViewById(R.id.txtODEndDate);
        TextView txtODData = (TextViewBody)holder.itemView.findViewById(R.id.txtODData);

        // Labels are re-translated through DataStore keys on every bind.
        lblODDescription.setText(DataStore.getInstance().translate("_description_"));
        lblODStartDate.setText(DataStore.getInstance().translate("_start_date_"));
        lblODEndDate.setText(DataStore.getInstance().translate("_end_date_"));
        lblODBalance.setText(DataStore.getInstance().translate("_data_balance_"));

        String description = model.description;
        txtODDescription.setText(description);
        txtODStartDate.setText(model.startDate);
        txtODEndDate.setText(model.endDate);

        // Example: a dataBytesText of "1572864" divided by 1048576 (1024 * 1024, well within int
        // range) gives 1.5, shown as "1.5 MB". "#.##" keeps at most two decimals and drops
        // trailing zeros. The text must parse as a number, or parseDouble throws.
        if(description.contains("MyPlay")) {
            // description contains "MyPlay", converting bytes to MB
            Double dataBytes = Double.parseDouble(model.dataBytesText) / (1024 * 1024);
            DecimalFormat dataMB = new DecimalFormat("#.##");
            String textODData = dataMB.format(dataBytes);
            String tmpData = new String(textODData + " MB");
            txtODData.setText(tmpData);
        } else {
            // Any other record shows dataBytesText unchanged, with no unit added.
            txtODData.setText(model.dataBytesText);
        }
    }

    @Override
    public OperatorDataAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The inflater is taken from the first parent's context and reused for all later holders.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_operator_data_item, parent, false));

    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports view type 1, so only one kind of holder is ever created.
        return 1;
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {

        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(OperatorData model) {
            // Each bind replaces the previous listener. Returning false leaves the touch
            // unconsumed, so the view's own click and scroll handling still runs.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();

                    return false;
                }
            });
        }

    }

}
