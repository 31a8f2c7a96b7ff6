package tv.galderel.vod.components.rvDebug;

/**
 * One row of the debug list: type 0 is a key/value row, any other type a title row that shows
 * only the key.
 */
public class DebugListItem {

    private int type;
    private String key;
    private String value;

    public DebugListItem(int type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
