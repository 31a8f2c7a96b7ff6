/*
 * Lists the partners of the country currently selected in TenantMgr, keeping only those whose
 * status is exactly "Active", using the same row layout as the country list. Each bind writes the
 * partner name and text color and sends taps on the flButton frame to the OnItemClickListener. The
 * frame gets a solid highlight when the partner's name matches TenantMgr's selected partner, or a
 * pressed-state selector otherwise. The filtered list is built once, so later status or country
 * changes need a new adapter.
 */
package tv.galderel.vod.components.rvCountryPartner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class PartnerAdapter extends RecyclerView.Adapter<PartnerAdapter.SimpleViewHolder> {
    public interface OnItemClickListener {
        boolean onItemClick(final Partner partner);
    }

    private ArrayList<Partner> partners = null;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public PartnerAdapter(final Activity activity, final OnItemClickListener listener) {
        super();
        this.partners = new ArrayList<Partner>();
        // A selected country must exist before construction, since its partners list is read
        // without a null check.
        for (final Partner p : TenantMgr.getInstance().getSelectedCountry().partners) {
            // contentEquals is case-sensitive, so "active" or "ACTIVE" is dropped. The result is
            // this adapter's own list, so getItemCount counts only the kept partners.
            if (p.status.contentEquals("Active")) {
                this.partners.add(p);
            }
        }

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.partners.size();
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        int resId = R.layout.tmpl_country_partner_list_item;
        return new SimpleViewHolder(inflater.inflate(resId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
        // Use ViewHolder and position to access the inflated views and data from the data source
        final Partner obj = this.partners.get(position);
        UIColors colors = UIConfigMgr.getInstance().getColors();

        FrameLayout flButton = holder.itemView.findViewById(R.id.flButton);
        TextView txtListItem = (TextViewBody)holder.itemView.findViewById(R.id.txtListItem);
        txtListItem.setText(obj.name);
        txtListItem.setTextColor(colors.textColor);

        // A status of exactly "InActive" replaces the name with a suffixed label in the highlight
        // color, overriding the two lines above.
        if (obj.status.contentEquals("InActive")) {
            txtListItem.setText(obj.name + " (InActive)");
            txtListItem.setTextColor(colors.highlightColor);
        }

        flButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(obj);
            }
        });

        // selCountry holds the selected Partner, and names are compared exactly. Each branch sets
        // a background, so a recycled row drops a stale highlight.
        Partner selCountry = TenantMgr.getInstance().getSelectedPartner();
        if (selCountry != null && selCountry.name.contentEquals(obj.name)) {
            // check if content is currently being displayed,
            // if so, highlight the menu item
            Helper.setBackgroundKeepPadding(flButton, new ColorDrawable(colors.highlightColor));
        } else {
            // adding pressed effect
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colors.highlightColor));
            // This entry is added after the pressed one because the empty state set matches
            // everything and the first match wins.
            selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            Helper.setBackgroundKeepPadding(flButton, selector);
        }
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
