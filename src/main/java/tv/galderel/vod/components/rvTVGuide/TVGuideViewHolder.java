package tv.galderel.vod.components.rvTVGuide;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.telkomone.vod.R;

/**
 * Holds one TV guide cell; txtTitle shows the cell's title.
 */
public class TVGuideViewHolder extends RecyclerView.ViewHolder {

    public TextView txtTitle;

    public TVGuideViewHolder(View itemView) {
        super(itemView);
        txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
    }
}
