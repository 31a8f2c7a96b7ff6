/*
 * Shows the tenant's countries from TenantMgr as rows built from the genre list item layout, each
 * configured through a MaterialItem and Helper.configureMaterialItem. The selected country,
 * matched by exact name, gets the GENERIC_LIST_ITEM_ACTIVE type and every other country gets
 * GENERIC_LIST_ITEM. In both cases a tap sends the row's Country to the OnItemClickListener, whose
 * boolean result is ignored.
 */
package tv.galderel.vod.components.rvCountryPartner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.models.tenant.Country;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.SimpleViewHolder> {
    public interface OnItemClickListener {
        boolean onItemClick(final Country country);
    }

    private ArrayList<Country> countries = null;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private Activity activity;

    public CountryListAdapter(final Activity activity, final OnItemClickListener listener) {
        super();
        this.activity = activity;
        // Only the reference returned at construction is held, so getItemCount follows that list's
        // current size.
        this.countries = TenantMgr.getInstance().getCountries();
        this.listener = listener;
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // Rows reuse the genre list item layout, so configureMaterialItem works on the same layout
        // as genre rows.
        int resId = R.layout.tmpl_genre_list_item;
        return new SimpleViewHolder(inflater.inflate(resId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
        // Use ViewHolder and position to access the inflated views and data from the data source
        final Country obj = this.countries.get(position);

        // highlight the selected country
        Country selCountry = TenantMgr.getInstance().getSelectedCountry();
        // The view type is chosen on every bind, so a recycled row that showed the selected
        // country is reset to the normal type when it shows another.
        if (selCountry != null && selCountry.name.contentEquals(obj.name)) {
            MaterialViewType genreActive = MaterialViewType.GENERIC_LIST_ITEM_ACTIVE;
            MaterialItem objActive = new MaterialItem(holder.itemView, genreActive, obj.name, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(obj);
                }
            });
            Helper.configureMaterialItem(this.activity, objActive);
        } else {
            MaterialViewType genre = MaterialViewType.GENERIC_LIST_ITEM;
            MaterialItem objGenre = new MaterialItem(holder.itemView, genre, obj.name, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(obj);
                }
            });
            Helper.configureMaterialItem(this.activity, objGenre);
        }
    }

    @Override
    public int getItemCount() {
        // The size is read at call time; after TenantMgr changes the list, RecyclerView still
        // needs a notify call to rebind.
        return this.countries.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
