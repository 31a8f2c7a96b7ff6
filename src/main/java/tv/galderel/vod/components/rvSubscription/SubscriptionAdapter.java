/*
 * Shows a list of subscriptions, one card per item, with translated labels, formatted dates and an
 * unsubscribe button. The RecyclerView calls onCreateViewHolder to inflate a card, and
 * SubscriptionViewHolder looks up the card's views once. It then calls onBindViewHolder to fill
 * that card for a position. Row taps reach the OnItemClickListener through a gesture detector
 * installed on each bind, while the unsubscribe button calls AccountMgr directly with the
 * subscription id. The constructor keeps the list it is given rather than a copy, so the item
 * count follows that list.
 */
package tv.galderel.vod.components.rvSubscription;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.api.Subscription;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> {

    /**
     * Backing list read by getItemCount and onBindViewHolder; it must not be null, since
     * getItemCount calls size() on it.
     */
    private ArrayList<Subscription> subscriptions;
    /**
     * Created lazily in onCreateViewHolder from the first parent's context and reused for every
     * later card.
     */
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    /**
     * Passed to Helper.configureMaterialItem when the unsubscribe button is built.
     */
    private Activity activity;

    public SubscriptionAdapter(Activity activity, ArrayList<Subscription> subscriptions ,OnItemClickListener listener) {
        this.activity = activity;
        this.subscriptions = subscriptions;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    @Override
    public void onBindViewHolder(final SubscriptionViewHolder holder, int position) {
        // Each bind replaces the card's touch listener, so a recycled card reports taps for its
        // new subscription, not the one it showed before.
        final Subscription subscription = subscriptions.get(position);
        holder.bindClickListener(subscription, listener);
        holder.subscriptionName.setText(subscription.assetName);
        holder.payPlanName.setText(subscription.payPlanName);

        // Labels are translated again on every bind through DataStore's translate keys rather than
        // cached in the holder.
        DataStore ds = DataStore.getInstance();
        holder.statusLabel.setText(ds.translate("_status_"));
        holder.startDateLabel.setText(ds.translate("_start_date_"));
        holder.endDateLabel.setText(ds.translate("_end_date_"));
        holder.renewalDateLabel.setText(ds.translate("_renewal_date_"));
        holder.cancelledDateLabel.setText(ds.translate("_cancelled_date_"));
        holder.priceLabel.setText(ds.translate("_price_"));

        holder.startDateValue.setText(DateUtils.formatDate(subscription.startDate));
        holder.endDateValue.setText(DateUtils.formatDate(subscription.endDate));

        // Each optional date row sets both GONE and VISIBLE explicitly, because a recycled card
        // may still carry the visibility left by an earlier subscription. For example, a card that
        // showed a cancelled item hides its cancelled row again when bound to one with an empty
        // cancelDate.
        if(Helper.isEmpty(subscription.startDate)) {
            holder.startDateLabel.setVisibility(View.GONE);
            holder.startDateValue.setVisibility(View.GONE);
        } else {
            holder.startDateLabel.setVisibility(View.VISIBLE);
            holder.startDateValue.setVisibility(View.VISIBLE);
            holder.startDateValue.setText(DateUtils.formatDate(subscription.startDate));
        }
        if(Helper.isEmpty(subscription.endDate)) {
            holder.endDateLabel.setVisibility(View.GONE);
            holder.endDateValue.setVisibility(View.GONE);
        } else {
            holder.endDateLabel.setVisibility(View.VISIBLE);
            holder.endDateValue.setVisibility(View.VISIBLE);
            holder.endDateValue.setText(DateUtils.formatDate(subscription.endDate));
        }
        if(Helper.isEmpty(subscription.renewalDate)) {
            holder.renewalDateLabel.setVisibility(View.GONE);
            holder.renewalDateValue.setVisibility(View.GONE);
        } else {
            holder.renewalDateLabel.setVisibility(View.VISIBLE);
            holder.renewalDateValue.setVisibility(View.VISIBLE);
            holder.renewalDateValue.setText(DateUtils.formatDate(subscription.renewalDate));
        }
        if(Helper.isEmpty(subscription.cancelDate)) {
            holder.cancelledDateLabel.setVisibility(View.GONE);
            holder.cancelledDateValue.setVisibility(View.GONE);
        } else {
            holder.cancelledDateLabel.setVisibility(View.VISIBLE);
            holder.cancelledDateValue.setVisibility(View.VISIBLE);
            holder.cancelledDateValue.setText(DateUtils.formatDate(subscription.cancelDate));
        }

        holder.priceValue.setText(subscription.payPlanPriceText);
        // Only subscriptions that are not cancelled yet can be unsubscribed
        if(Helper.isEmpty(subscription.cancelDate)) {
            // The button container is looked up on the card itself. MaterialItem is given the
            // translated label, an empty second string, false, and a click handler that captures
            // this subscription's id.
            RelativeLayout rlButton = (RelativeLayout) holder.itemView.findViewById(R.id.tmplRlButton);
            MaterialItem material = new MaterialItem(rlButton, MaterialViewType.BUTTON_SECONDARY,
                    ds.translate("_Unsubscribe_"), "", false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancels through the account manager directly; the adapter's
                            // OnItemClickListener is not involved.
                            AccountMgr.getInstance().cancelSubscription(subscription.id);
                        }
                    });
            Helper.configureMaterialItem(activity, material);
            holder.unsubscribeLayout.setVisibility(View.VISIBLE);
        } else {
            // Cancelled subscriptions hide the whole unsubscribe area, and no button is built for
            // them.
            holder.unsubscribeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Because creation is lazy, the inflater comes from the context of whichever parent is
        // seen first.
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }

        // The parent is passed with attach set to false, so the XML layout parameters apply and
        // RecyclerView adds the view itself.
        View view = inflater.inflate(R.layout.tmpl_subscription_list_item, viewGroup, false);
        return new SubscriptionViewHolder(view);
    }

    /**
     * Holds the card's text views and unsubscribe area, found once per inflated card so that
     * binding avoids repeated lookups.
     */
    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        public TextViewBody subscriptionName;
        private TextViewBody payPlanName;
        private TextViewBody statusLabel;
        private TextViewBody startDateLabel;
        private TextViewBody endDateLabel;
        private TextViewBody renewalDateLabel;
        private TextViewBody cancelledDateLabel;
        private TextViewBody priceLabel;
        private TextViewBody startDateValue;
        private TextViewBody endDateValue;
        private TextViewBody renewalDateValue;
        private TextViewBody cancelledDateValue;
        private TextViewBody priceValue;

        private LinearLayout unsubscribeLayout;


        public SubscriptionViewHolder(View itemView) {
            super(itemView);

            subscriptionName = (TextViewBody) itemView.findViewById(R.id.txtSubscriptionName);
            payPlanName = (TextViewBody) itemView.findViewById(R.id.txtPayPlanName);
            statusLabel = (TextViewBody) itemView.findViewById(R.id.lblStatus);
            startDateLabel = (TextViewBody) itemView.findViewById(R.id.lblStartDate);
            endDateLabel = (TextViewBody) itemView.findViewById(R.id.lblEndDate);
            renewalDateLabel = (TextViewBody) itemView.findViewById(R.id.lblRenewalDate);
            cancelledDateLabel = (TextViewBody) itemView.findViewById(R.id.lblCancelledDate);
            priceLabel = (TextViewBody) itemView.findViewById(R.id.lblPriceText);
            TextViewBody statusValue = (TextViewBody) itemView.findViewById(R.id.txtStatus);

            startDateValue = (TextViewBody) itemView.findViewById(R.id.txtStartDate);
            endDateValue = (TextViewBody) itemView.findViewById(R.id.txtEndDate);
            renewalDateValue = (TextViewBody) itemView.findViewById(R.id.txtRenewalDate);
            cancelledDateValue = (TextViewBody) itemView.findViewById(R.id.txtCancelledDate);
            priceValue = (TextViewBody) itemView.findViewById(R.id.txtPriceText);

            unsubscribeLayout = (LinearLayout) itemView.findViewById(R.id.llUnsubscribe);
        }

        /**
         * Fires the callback on a single tap. Its boolean result is ignored.
         */
        public void bindClickListener(final Subscription subscription, final OnItemClickListener listener) {
            // The detector is created on each bind and is kept alive only by the touch listener
            // that captures it.
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onSubscriptionClick(subscription);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);

                    // Returning false leaves the event unconsumed, so the view's own touch and
                    // click handling still receives it after the detector.
                    return false;
                }
            });
        }
    }

    /**
     * Receives the subscription whose card got a single tap.
     */
    public interface OnItemClickListener {
        boolean onSubscriptionClick(Subscription subscription);
    }
}
