/*
 * Adapts an AbstractEpisodeExpandableDataProvider to the advrecyclerview expandable adapter:
 * counts and stable ids come straight from the provider. Group rows use the episode info template
 * with a divider colored from UIConfigMgr, and child rows use the episode content template.
 * Binding a group updates the arrow from the expand-state flags the library keeps on the holder,
 * and binding a child fills the summary and pay plans. onCheckCanExpandOrCollapseGroup then
 * decides whether a tap on a group toggles it.
 */
package tv.galderel.vod.components.rvPackage;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.ExpandableItemIndicator;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvEpisode.AbstractEpisodeExpandableDataProvider;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * Expandable list of packages. A group shows the package name and heading; its child shows the
 * package summary and, while the package is not yet owned, its pay plans.
 */
public class PackageAdapter extends AbstractExpandableItemAdapter<PackageAdapter.GroupViewHolder, PackageAdapter.ChildViewHolder> {

    /**
     * Views of tmpl_episode_info, looked up once per inflated row and reused on every bind.
     */
    public static class GroupViewHolder extends AbstractExpandableItemViewHolder {
        TextViewBody titleText;
        TextViewBody headingText;
        ExpandableItemIndicator indicator;

        GroupViewHolder(View itemView) {
            super(itemView);
            titleText = (TextViewBody) itemView.findViewById(R.id.txtEpisodeTitle);
            headingText = (TextViewBody) itemView.findViewById(R.id.txtHeading);
            indicator = (ExpandableItemIndicator) itemView.findViewById(R.id.indicator);
        }
    }

    /**
     * payPlansContainer is emptied and refilled on every bind because holders are recycled between
     * packages.
     */
    public static class ChildViewHolder extends AbstractExpandableItemViewHolder {
        TextViewBody summaryText;
        LinearLayout payPlansContainer;

        ChildViewHolder(View itemView) {
            super(itemView);
            summaryText = (TextViewBody) itemView.findViewById(R.id.txtShortSummary);
            payPlansContainer = (LinearLayout) itemView.findViewById(R.id.llPayPlans);
        }
    }

    /**
     * Source of every count, id and item; the adapter keeps no copy of the data.
     */
    private AbstractEpisodeExpandableDataProvider dataProvider;

    public PackageAdapter(AbstractEpisodeExpandableDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        // The expandable item manager needs stable ids.
        setHasStableIds(true);
    }

    @Override
    public int getGroupCount() {
        return dataProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return dataProvider.getChildCount(groupPosition);
    }

    /**
     * Stable group ids, required by setHasStableIds, are taken from the provider rather than
     * derived from the position here.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return dataProvider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return dataProvider.getChildItem(groupPosition, childPosition).getChildId();
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, and attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_episode_info, parent, false);
        // The divider color is read once, when the row is created, so a later color change reaches
        // only rows created afterwards.
        Helper.setBackgroundKeepPadding(view.findViewById(R.id.divider),
                new ColorDrawable(UIConfigMgr.getInstance().getColors().dividerColor));
        return new GroupViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmpl_episode_content, parent, false);
        Helper.setDefaultBackground(view);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        AbstractEpisodeExpandableDataProvider.GroupData group = dataProvider.getGroupItem(groupPosition);
        holder.titleText.setText(group.getTitle());
        holder.headingText.setText(group.getHeading());
        // onCheckCanExpandOrCollapseGroup requires a clickable row, so without this line a group
        // could never toggle.
        holder.itemView.setClickable(true);

        // highest bit: state is set; bit 3: state changed; bit 2: expanded
        int expandState = holder.getExpandStateFlags();
        // Example: flags 0x8000000C (set, changed, expanded) call setExpandedState(true, true) and
        // animate the arrow open; 0x80000004 sets it expanded without animation, as on a rebind
        // after scrolling; with the highest bit clear the arrow is left untouched.
        if ((expandState & 0x80000000) != 0) {
            holder.indicator.setExpandedState((expandState & 4) != 0, (expandState & 8) != 0);
        }
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        Asset asset = dataProvider.getChildItem(groupPosition, childPosition).getAsset();
        // Falls back to summaryShort when Helper.isEmpty reports summary as empty.
        holder.summaryText.setText(Helper.isEmpty(asset.summary) ? asset.summaryShort : asset.summary);

        // Clearing first keeps the pay plans of a previously bound package from staying in, or
        // being added twice to, a recycled row.
        holder.payPlansContainer.removeAllViews();
        holder.payPlansContainer.setVisibility(View.GONE);
        // Both conditions must hold, so an asset with any entitlement shows no plans even when it
        // has pay plans.
        if (Helper.isEmpty(asset.entitlements) && !Helper.isEmpty(asset.payPlans)) {
            ComponentFactory.getInstance().createPayPlanList(holder.payPlansContainer, asset.payPlans);
            holder.payPlansContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // A locked group is refused before the row's own state is looked at.
        if (dataProvider.getGroupItem(groupPosition).isLocked()) {
            return false;
        }
        // An unlocked group still toggles only while its row is enabled and clickable; returning
        // false leaves the group as it is.
        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }
}
