package tv.galderel.vod.mediaplayer.utils;

/**
 * Media id scheme of the player. A music id names one item ("main-42", "download-5"); a hierarchy
 * id names it inside a playlist: "__BY_PLAYLIST__/<playlist>|<music id>". Ids without '|'
 * ("__ROOT__", "__EMPTY_ROOT__") are browsable nodes.
 */
public class MediaIdHelper {

    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_BY_PLAYLIST = "__BY_PLAYLIST__";

    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    public static String createMediaId(String musicId, String playlist) {
        return MEDIA_ID_BY_PLAYLIST + CATEGORY_SEPARATOR + playlist + LEAF_SEPARATOR + musicId;
    }

    public static boolean isBrowseable(String mediaId) {
        return mediaId.indexOf(LEAF_SEPARATOR) < 0;
    }

    /**
     * The music id (the provider's key) of a hierarchy id; an id that is already a music id is
     * returned as is.
     */
    public static String extractMusicId(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        return pos >= 0 ? mediaId.substring(pos + 1) : mediaId;
    }

    public static String extractMediaId(String mediaId) {
        return extractMusicId(mediaId);
    }

    /**
     * The playlist of a hierarchy id: "__BY_PLAYLIST__/pl-1|main-42" gives "pl-1"; null when the
     * id names no playlist.
     */
    public static String extractBrowseCategoryValue(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        int leaf = mediaId.indexOf(LEAF_SEPARATOR);
        String category = leaf >= 0 ? mediaId.substring(0, leaf) : mediaId;
        int pos = category.indexOf(CATEGORY_SEPARATOR);
        return pos >= 0 ? category.substring(pos + 1) : null;
    }
}
