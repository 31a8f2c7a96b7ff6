/*
 * Turns a season asset into the data for an expandable episode list, where each episode asset
 * becomes one group holding exactly one child. The constructor builds every group once into a
 * list, and the count and lookup methods then only read that list by position. Each group is an
 * EpisodeInfo carrying the episode's title and heading. Its single child is an
 * ExpandedEpisodeContent wrapping that same episode's full asset.
 */
package tv.galderel.vod.components.rvEpisode;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.utilities.Helper;

public class EpisodeExpandableDataProvider extends AbstractEpisodeExpandableDataProvider {

    /**
     * Each pair holds a group's header data in first and its children in second; list order
     * follows the order of the season's child assets.
     */
    private List<Pair<GroupData, List<ChildData>>> groups;

    public EpisodeExpandableDataProvider(Asset seasonAsset) {
        groups = new LinkedList<>();
        // When Helper.isEmpty reports no child assets, the list stays empty and getGroupCount
        // returns 0.
        if(!Helper.isEmpty(seasonAsset.childs)) {
            // Group ids count up from 0 in child order, so a season with three episodes yields
            // groups 0, 1 and 2.
            long groupId = 0;
            for (Asset asset : seasonAsset.childs) {
                final EpisodeInfo group = new EpisodeInfo(groupId, asset.title, asset.heading, asset.titleBrief);
                final List<ChildData> children = new ArrayList<>();
                // A fresh group's counter starts at 0, so every child id created here is 0; child
                // ids are unique only within their own group.
                long childId = group.nextChildId();
                children.add(new ExpandedEpisodeContent(childId, asset));
                groups.add(new Pair<>(group, children));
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
        // There is no explicit range check here, so a bad position is rejected by the list's own
        // IndexOutOfBoundsException, without the labelled message the other lookups add.
        return groups.get(groupPosition).second.size();
    }

    @Override
    public GroupData getGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        return groups.get(groupPosition).first;
    }

    @Override
    public ChildData getChild(int groupPosition, int childPosition) {
        // The group position is checked before the child list is fetched, so the thrown message
        // names whichever index is out of range first.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        final List<ChildData> children = groups.get(groupPosition).second;

        if (childPosition < 0 || childPosition >= children.size()) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        return children.get(childPosition);
    }

    public static final class EpisodeInfo extends GroupData {

        private final long groupId;
        private final String title;
        private final String heading;
        private long childIdCounter;
        private boolean expanded;

        EpisodeInfo(long id, String title, String heading, String strApiId) {
            this.groupId = id;
            this.title = title;
            this.heading = heading;
            this.childIdCounter = 0;
        }
        @Override
        public boolean isExpanded() {
            return expanded;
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
        public String getTitle() { return title; }

        /**
         * Returns the current counter and then increments it, so the first call gives 0 and the
         * next gives 1.
         */
        public long nextChildId() {
            return childIdCounter++;
        }
    }

    public static final class ExpandedEpisodeContent extends ChildData {

        final private Asset asset;
        private long episodeId;

        ExpandedEpisodeContent(long id, Asset asset) {
            this.episodeId = id;
            this.asset = asset;
        }

        @Override
        public long getId() {
            return episodeId;
        }

        @Override
        public Asset getAsset() {
            return asset;
        }
    }

}
