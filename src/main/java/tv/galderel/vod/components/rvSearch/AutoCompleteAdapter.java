/*
 * Supplies suggestions to an auto-complete text box. The Filter from getFilter runs the search for
 * the typed text through NavAssetMgr on the filter's worker thread. Its publishResults then swaps
 * the new list into results and notifies the box. getView shows each asset's name in the current
 * UI config's colours.
 */
package tv.galderel.vod.components.rvSearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.telkomone.vod.R;

/**
 * Search suggestions: the assets the backend search finds for the typed text, shown by name.
 * Items are Asset objects.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * Starts empty, so getCount is 0 before the first search; replaced as a whole by each search
     * that finds something.
     */
    private ArrayList<Asset> results = new ArrayList<>();

    public AutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Asset getItem(int index) {
        return results.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable from one search to the next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row passed in by the list is reused; only new rows are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.tmpl_search_suggestion_item, parent, false);
        }
        TextViewBody txtSuggestion = (TextViewBody) convertView.findViewById(R.id.txtSuggestion);
        txtSuggestion.setText(getItem(position).name);
        // Colours are set on every call, so reused rows also take the current config.
        txtSuggestion.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
        convertView.setBackgroundColor(UIConfigMgr.getInstance().getColors().backgroundColor);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call.
        return new Filter() {
            // Runs on the filter's worker thread, so the blocking search request is allowed here.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values unset and count 0, which publishResults treats
                // as no match.
                if (constraint != null) {
                    // The result's size is read at once, so fetchAssets must return a list, not
                    // null.
                    ArrayList<Asset> assets = NavAssetMgr.getInstance().fetchAssets(constraint.toString());
                    filterResults.values = assets;
                    filterResults.count = assets.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // When nothing is found, results keeps the previous list and the data is only
                // marked invalid.
                if (filterResults != null && filterResults.count > 0) {
                    // The unchecked cast holds because performFiltering puts only an
                    // ArrayList<Asset> into values.
                    results = (ArrayList<Asset>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            // The text put into the box when a suggestion is chosen.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Example: choosing the suggestion for an asset fills the box with that asset's
                // name.
                return ((Asset) resultValue).name;
            }
        };
    }
}
