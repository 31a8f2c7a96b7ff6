/*
 * Lists the active partners of TenantMgr's selected country using the genre list item layout, each
 * row configured through a MaterialItem. The constructor copies the partners whose status is
 * exactly "Active" into a list this adapter owns. Each bind first writes the name and color into
 * txtListItem. It then picks GENERIC_LIST_ITEM_ACTIVE for the partner whose name matches the
 * selected partner and GENERIC_LIST_ITEM otherwise. Finally it hands the row to
 * Helper.configureMaterialItem with a click handler that passes the Partner to the listener.
 */
package tv.galderel.vod.components.rvCountryPartner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class PartnerListAdapter extends RecyclerView.Adapter<PartnerListAdapter.SimpleViewHolder> {
    public interface OnItemClickListener {
        boolean onItemClick(final Partner partner);
    }

    private ArrayList<Partner> partners = null;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private Activity activity;

    public PartnerListAdapter(final Activity activity, final OnItemClickListener listener) {
        super();
        this.activity = activity;
        this.partners = new ArrayList<Partner>();
        // A selected country is required at construction, as its partners field is dereferenced
        // directly. A country with no active partners gives an empty list and zero rows.
        for (final Partner p : TenantMgr.getInstance().getSelectedCountry().partners) {
            if (p.status.contentEquals("Active")) {
                this.partners.add(p);
            }
        }

        this.listener = listener;
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        int resId = R.layout.tmpl_genre_list_item;
        return new SimpleViewHolder(inflater.inflate(resId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
        // Use ViewHolder and position to access the inflated views and data from the data source
        final Partner obj = this.partners.get(position);
        UIColors colors = UIConfigMgr.getInstance().getColors();

        FrameLayout flButton = holder.itemView.findViewById(R.id.flButton);
        // The genre layout must contain flButton, and its txtListItem must be a TextViewBody. The
        // name and color set here come before configureMaterialItem, which also receives the name.
        TextView txtListItem = (TextViewBody)holder.itemView.findViewById(R.id.txtListItem);
        txtListItem.setText(obj.name);
        txtListItem.setTextColor(colors.textColor);

        // An exact match on "InActive" appends a suffix and switches the text to the highlight
        // color.
        if (obj.status.contentEquals("InActive")) {
            txtListItem.setText(obj.name + " (InActive)");
            txtListItem.setTextColor(colors.highlightColor);
        }

        Partner selCountry = TenantMgr.getInstance().getSelectedPartner();
        // The selected partner is compared by exact name. Choosing the type on every bind resets
        // recycled rows that earlier showed the selected partner.
        if (selCountry != null && selCountry.name.contentEquals(obj.name)) {
            MaterialViewType partnerActive = MaterialViewType.GENERIC_LIST_ITEM_ACTIVE;
            MaterialItem objActive = new MaterialItem(holder.itemView, partnerActive, obj.name, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(obj);
                }
            });
            Helper.configureMaterialItem(this.activity, objActive);
        } else {
            MaterialViewType partner = MaterialViewType.GENERIC_LIST_ITEM;
            MaterialItem objPartner = new MaterialItem(holder.itemView, partner, obj.name, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(obj);
                }
            });
            Helper.configureMaterialItem(this.activity, objPartner);
        }
    }

    @Override
    public int getItemCount() {
        return this.partners.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
