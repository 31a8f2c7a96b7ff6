package tv.galderel.vod.components.rvEpisode;

import tv.galderel.vod.data.models.api.Asset;

/**
 * Data of a two-level expandable list: groups, each with its children. Subclasses supply the
 * groups and children; the adapter reads them through getGroupItem, getChildItem and
 * getChildCount.
 */
public abstract class AbstractEpisodeExpandableDataProvider {

    public static abstract class GroupData {

        public abstract boolean isExpanded();

        public abstract long getGroupId();

        public abstract String getHeading();

        public abstract String getTitle();

        /**
         * A locked group can be neither expanded nor collapsed. Groups are unlocked unless a
         * subclass says otherwise.
         */
        public boolean isLocked() {
            return false;
        }
    }

    public static abstract class ChildData {

        public abstract long getId();

        public abstract Asset getAsset();

        /**
         * The id the adapter reports for the child; unique within its group.
         */
        public long getChildId() {
            return getId();
        }
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract GroupData getGroup(int groupPosition);

    public abstract ChildData getChild(int groupPosition, int childPosition);

    public int getChildCount(int groupPosition) {
        return getChildrenCount(groupPosition);
    }

    public GroupData getGroupItem(int groupPosition) {
        return getGroup(groupPosition);
    }

    public ChildData getChildItem(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition);
    }
}
