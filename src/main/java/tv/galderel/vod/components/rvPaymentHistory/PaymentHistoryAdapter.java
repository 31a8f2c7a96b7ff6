/*
 * Shows payment transactions in a RecyclerView, one row per transaction, with five translated
 * labels and five values. The constructor copies the given list into the adapter's own list
 * through addTransaction. onCreateViewHolder inflates one row layout. onBindViewHolder then fills
 * that row from the transaction at its position, looking up each text view by id on every bind.
 */
package tv.galderel.vod.components.rvPaymentHistory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.Transaction;
import tv.galderel.vod.utilities.DateUtils;
import tv.telkomone.vod.R;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.SimpleViewHolder> {
    /**
     * Backing list whose indices are the adapter positions; entries are only appended, in call
     * order, and its size is the item count.
     */
    private ArrayList<Transaction> transactions = new ArrayList<>();
    /**
     * Created from the first parent's context and reused for every later row.
     */
    private LayoutInflater inflater;
    /**
     * The holder caches no child views, so onBindViewHolder runs findViewById for all ten text
     * views on each bind.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder {

        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        public void bindTransaction(final Transaction transaction) {

            itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    event.getAction();
                    // Returning false leaves the touch unconsumed, so the row's normal touch
                    // handling still runs.
                    return false;
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Appends at the end and refreshes the whole list. A constructor given n transactions
     * therefore makes n full refresh calls.
     */
    public void addTransaction(Transaction transaction){

        transactions.add(transaction);
        notifyDataSetChanged();
    }

    /**
     * Rows appear in the order of the given list, and an empty list gives an empty adapter.
     */
    public PaymentHistoryAdapter(Activity activity, int total, ArrayList<Transaction> assets) {
        for (Transaction transaction : assets) {

            addTransaction(transaction);
        }
    }

    /**
     * Every position reports the same type, so all rows share one layout and one recycled-holder
     * pool.
     */
    @Override
    public int getItemViewType(int position) {

        return 1;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        Transaction transaction = transactions.get(position);

        holder.bindTransaction(transaction);

        TextViewBody txtTransactionNoLabel = (TextViewBody) holder.itemView.findViewById(R.id.lblTransactionNumber);
        TextViewBody txtDateLabel = (TextViewBody) holder.itemView.findViewById(R.id.lblDate);
        TextViewBody txtDescriptionLabel = (TextViewBody) holder.itemView.findViewById(R.id.lblDescription);
        TextViewBody txtAmountLabel = (TextViewBody) holder.itemView.findViewById(R.id.lblAmount);
        TextViewBody txtStatusLabel = (TextViewBody) holder.itemView.findViewById(R.id.lblStatus);

        TextViewBody txtTransactionNoValue = (TextViewBody) holder.itemView.findViewById(R.id.txtTransactionNumber);
        TextViewBody txtDateValue = (TextViewBody) holder.itemView.findViewById(R.id.txtDate);
        TextViewBody txtDescriptionValue = (TextViewBody) holder.itemView.findViewById(R.id.txtDescription);
        TextViewBody txtAmountValue = (TextViewBody) holder.itemView.findViewById(R.id.txtAmount);
        TextViewBody txtStatusValue = (TextViewBody) holder.itemView.findViewById(R.id.txtStatus);

        // Labels are translated again on every bind rather than once per holder.
        txtTransactionNoLabel.setText(DataStore.getInstance().translate("_transaction_no_"));
        txtDateLabel.setText(DataStore.getInstance().translate("_date_"));
        txtDescriptionLabel.setText(DataStore.getInstance().translate("_description_"));
        txtAmountLabel.setText(DataStore.getInstance().translate("_Amount_"));
        txtStatusLabel.setText(DataStore.getInstance().translate("_status_"));

        // The numeric id is shown through String.valueOf, so id 42 appears as "42". The date goes
        // through DateUtils.formatDate; the other values are shown as stored.
        txtTransactionNoValue.setText(String.valueOf(transaction.id));
        txtDateValue.setText(DateUtils.formatDate(transaction.date));
        txtDescriptionValue.setText(transaction.description);
        txtAmountValue.setText(transaction.amountText);
        txtStatusValue.setText(transaction.statusMessage);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // attachToRoot is false: the parent supplies the layout params, but RecyclerView attaches
        // the view itself.
        View poster = inflater.inflate(R.layout.tmpl_payment_history_item, parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(poster);

        return holder;
    }
}
