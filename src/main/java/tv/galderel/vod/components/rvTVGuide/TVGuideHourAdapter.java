/*
 * Shows the hour labels of the TV guide timeline. It reads TVGuideItem objects from a DataSource
 * by flat index and puts each item's title into its cell.
 */
package tv.galderel.vod.components.rvTVGuide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import tv.telkomone.vod.R;

public class TVGuideHourAdapter extends RecyclerView.Adapter<TVGuideViewHolder> {

    private DataSource<TVGuideItem> dataSource;

    @Override
    public int getItemCount() {
        // Reports zero items until setDataSource is called.
        return dataSource != null ? dataSource.getCount() : 0;
    }

    @Override
    public void onBindViewHolder(TVGuideViewHolder viewHolder, int i) {
        TVGuideItem item = dataSource.getItem(i);
        // The item is kept as the view's tag, so code holding only the view can find the entry it
        // shows.
        viewHolder.itemView.setTag(item);
        viewHolder.txtTitle.setText(item.title);
    }

    @Override
    public TVGuideViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.tmpl_tv_guide_hour_item, viewGroup, false);
        return new TVGuideViewHolder(view);
    }//onCreateViewHolder(ViewGroup,int)

    public void setDataSource(DataSource<TVGuideItem> dataSource) {
        // No refresh is requested here.
        this.dataSource = dataSource;
    }//setDataSource(DataSource)
}
