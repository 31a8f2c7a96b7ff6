/*
 * Shows race results in a RecyclerView, one row per entry of the given list. The inflater is taken
 * from the activity once, in the constructor. Each bound row gets the result's finishing position
 * as text and its name, both painted in the text colour of the current UI config.
 */
package tv.galderel.vod.components.rvRaceResult;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.models.api.RaceResult;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.telkomone.vod.R;

/**
 * One row per race result: the finishing position and the name.
 */
public class RaceResultAdapter extends RecyclerView.Adapter<RaceResultAdapter.SimpleViewHolder> {

    private ArrayList<RaceResult> results;
    private LayoutInflater inflater;

    public RaceResultAdapter(Activity activity, ArrayList<RaceResult> results) {
        this.results = results;
        // Built from the activity rather than from the parent, so every row inflates with the
        // activity's context and theme.
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SimpleViewHolder(inflater.inflate(R.layout.tmpl_race_result_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        RaceResult result = results.get(position);
        // Read again on each bind, so rows bound after a config change take the new colour while
        // rows already on screen keep the old one until rebound.
        int textColor = UIConfigMgr.getInstance().getColors().textColor;
        // The number is turned into text first, so position 3 shows as "3"; a bare int passed to
        // setText would be taken as a string resource id.
        holder.positionText.setText(String.valueOf(result.position));
        holder.positionText.setTextColor(textColor);
        holder.nameText.setText(result.name);
        holder.nameText.setTextColor(textColor);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        TextViewBody positionText;
        TextViewBody nameText;

        SimpleViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder, not on every bind.
            positionText = (TextViewBody) itemView.findViewById(R.id.txtRacePosition);
            nameText = (TextViewBody) itemView.findViewById(R.id.txtRaceName);
        }
    }
}
