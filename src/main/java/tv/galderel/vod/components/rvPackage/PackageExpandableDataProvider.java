/*
 * Builds the whole group list once, in the constructor, from rootAsset.childs, and then serves it
 * by position; no method changes it afterwards. Each entry pairs a PackageInfo group with a
 * one-element list holding a PackageContent. Group ids count up from 0 in the order of childs, and
 * every child id is 0. The getters index straight into the lists, so a position out of range
 * throws.
 */
package tv.galderel.vod.components.rvPackage;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tv.galderel.vod.components.rvEpisode.AbstractEpisodeExpandableDataProvider;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.utilities.Helper;

/**
 * Each package asset under the root asset becomes one group (name and heading), holding exactly
 * one child that wraps the same package.
 */
public class PackageExpandableDataProvider extends AbstractEpisodeExpandableDataProvider {

    /**
     * A LinkedList, so each get(position) walks the list and costs time in proportion to the
     * position.
     */
    private List<Pair<GroupData, List<ChildData>>> groups;

    public PackageExpandableDataProvider(Asset rootAsset) {
        groups = new LinkedList<>();
        // When Helper.isEmpty reports childs as empty, no groups are made and getGroupCount
        // returns 0.
        if (!Helper.isEmpty(rootAsset.childs)) {
            // Ids follow list order, e.g. the third package gets id 2; they stay unique because
            // the list is built only once.
            long groupId = 0;
            for (Asset asset : rootAsset.childs) {
                PackageInfo group = new PackageInfo(groupId, asset.name, asset.heading);
                List<ChildData> children = new ArrayList<>();
                // Child id 0 in every group is enough, since a child id needs to be unique only
                // within its group.
                children.add(new PackageContent(0, asset));
                groups.add(new Pair<GroupData, List<ChildData>>(group, children));
                groupId++;
            }
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).second.size();
    }

    @Override
    public GroupData getGroup(int groupPosition) {
        return groups.get(groupPosition).first;
    }

    @Override
    public ChildData getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).second.get(childPosition);
    }

    public static final class PackageInfo extends GroupData {
        private final long groupId;
        private final String title;
        private final String heading;

        PackageInfo(long groupId, String title, String heading) {
            this.groupId = groupId;
            this.title = title;
            this.heading = heading;
        }

        /**
         * Always false: the provider keeps no expansion state, and the adapter reads that state
         * from the library's flags instead.
         */
        @Override
        public boolean isExpanded() {
            return false;
        }

        @Override
        public long getGroupId() {
            return groupId;
        }

        @Override
        public String getHeading() {
            return heading;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    public static final class PackageContent extends ChildData {
        private final long id;
        private final Asset asset;

        PackageContent(long id, Asset asset) {
            this.id = id;
            this.asset = asset;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public Asset getAsset() {
            return asset;
        }
    }
}
