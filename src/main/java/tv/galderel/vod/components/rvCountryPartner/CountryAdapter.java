/*
 * Lists the tenant's countries from TenantMgr in a RecyclerView, one text row per country, and
 * marks the currently selected country. Each bind sets the row's name and text color from the
 * UIConfigMgr color set. It wires the row's flButton frame to pass its Country to the
 * OnItemClickListener. It then gives the frame either a solid highlight background or a
 * pressed-state selector. Selection is matched by country name, not by object identity.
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
import tv.galderel.vod.data.models.tenant.Country;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.SimpleViewHolder> {
    public interface OnItemClickListener {
        boolean onItemClick(final Country country);
    }

    private ArrayList<Country> countries = null;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public CountryAdapter(final Activity activity, final OnItemClickListener listener) {
        super();
        // Only the list reference returned here is held; later changes TenantMgr makes to that
        // same list object show through.
        this.countries = TenantMgr.getInstance().getCountries();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.countries.size();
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
        final Country obj = this.countries.get(position);
        UIColors colors = UIConfigMgr.getInstance().getColors();

        FrameLayout flButton = holder.itemView.findViewById(R.id.flButton);
        // The cast requires txtListItem in the layout to be a TextViewBody; any other type throws
        // ClassCastException at bind.
        TextView txtListItem = (TextViewBody)holder.itemView.findViewById(R.id.txtListItem);
        txtListItem.setText(obj.name);
        txtListItem.setTextColor(colors.textColor);

        flButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(obj);
            }
        });

        Country selCountry = TenantMgr.getInstance().getSelectedCountry();
        // contentEquals makes this an exact, case-sensitive name match. Both branches below set a
        // background, so a recycled row never keeps the highlight from a row it showed before.
        if (selCountry != null && selCountry.name.contentEquals(obj.name)) {
            // check if content is currently being displayed,
            // if so, highlight the menu item
            Helper.setBackgroundKeepPadding(flButton, new ColorDrawable(colors.highlightColor));
        } else {
            // adding pressed effect
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colors.highlightColor));
            // The empty state set matches every state, and a StateListDrawable uses the first
            // matching entry. This entry must therefore stay after the pressed one, or the
            // highlight would never show.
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
