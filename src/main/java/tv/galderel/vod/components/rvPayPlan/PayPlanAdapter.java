/*
 * Feeds a RecyclerView with a list of pay plans and turns each plan into one button row. Rows are
 * inflated from a single button template. At bind time the plan at that position is wrapped in a
 * MaterialItem with its name, price text and a click handler, and Helper.configureMaterialItem
 * applies it to the row using the activity. The list is kept by reference, not copied, so the
 * caller must notify the adapter after changing it.
 */
package tv.galderel.vod.components.rvPayPlan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.PayPlan;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * One accent button per pay plan, with the plan name and its price text. A tap reports the plan.
 */
public class PayPlanAdapter extends RecyclerView.Adapter<PayPlanAdapter.SimpleViewHolder> {

    private Activity activity;
    private ArrayList<PayPlan> payPlans;
    private OnPayPlanClickListener listener;
    private LayoutInflater inflater;

    /**
     * The adapter never reads the boolean this callback returns.
     */
    public interface OnPayPlanClickListener {
        boolean onPayPlanClick(PayPlan selectedItem);
    }

    public PayPlanAdapter(Activity activity, ArrayList<PayPlan> payPlans, OnPayPlanClickListener listener) {
        this.activity = activity;
        this.payPlans = payPlans;
        this.listener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created on first use from the first parent's context and reused for
        // every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_button, parent, false));
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // Declared final so the click handler built below can capture this row's plan; a recycled
        // holder gets a new handler on each bind.
        final PayPlan payPlan = payPlans.get(position);
        MaterialItem item = new MaterialItem(holder.itemView, MaterialViewType.BUTTON_ACCENT,
                payPlan.getName(), payPlan.priceText, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Called without a null check, so the constructor must be given a non-null
                        // listener.
                        listener.onPayPlanClick(payPlan);
                    }
                });
        Helper.configureMaterialItem(activity, item);
    }

    @Override
    public int getItemCount() {
        // The list must not be null, and its size must match the positions the RecyclerView was
        // told about.
        return payPlans.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
