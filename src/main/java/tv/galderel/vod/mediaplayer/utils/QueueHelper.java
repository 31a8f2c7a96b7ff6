/*
 * Turns a playlist hierarchy id into a MediaSession queue and finds items in such a queue.
 * buildPlayingQueue takes the playlist name from the id through MediaIdHelper, asks the provider
 * for that playlist's tracks, and gives each queue item a hierarchy id, which is the form
 * indexOfMediaId compares against. Queue ids are the positions 0, 1, 2 and so on, so for a queue
 * built here indexOfQueueId returns the queue id itself. isIndexPlayable checks either index
 * before it is used.
 */
package tv.galderel.vod.mediaplayer.utils;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.mediaplayer.model.MediaProvider;

/**
 * Builds and searches "now playing" queues.
 */
public class QueueHelper {

    /**
     * The queue of the playlist that the hierarchy id names, in playlist order. Each item carries
     * a hierarchy id of that playlist and its position as queue id.
     */
    public static List<MediaSessionCompat.QueueItem> buildPlayingQueue(String mediaId, MediaProvider provider) {
        // "__BY_PLAYLIST__/pl-1|main-42" gives "pl-1"; an id with no '/' gives null, and that null
        // is passed to the provider unchanged.
        String playlist = MediaIdHelper.extractBrowseCategoryValue(mediaId);
        List<MediaMetadataCompat> tracks = provider.getPlaylist(playlist);

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        int count = 0;
        for (MediaMetadataCompat track : tracks) {
            String hierarchyId = MediaIdHelper.createMediaId(
                    track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), playlist);
            // A new metadata object carries the hierarchy id, so the track object from the
            // provider keeps its music id.
            MediaMetadataCompat trackCopy = new MediaMetadataCompat.Builder(track)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, hierarchyId)
                    .build();
            // count++ numbers the items 0, 1, 2 in playlist order, so each queue id equals the
            // item's list position.
            queue.add(new MediaSessionCompat.QueueItem(trackCopy.getDescription(), count++));
        }
        return queue;
    }

    public static int indexOfMediaId(List<MediaSessionCompat.QueueItem> queue, String mediaId) {
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            // The whole hierarchy id must match, so a bare music id such as "main-42" finds
            // nothing; a null mediaId throws.
            if (mediaId.equals(item.getDescription().getMediaId())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static int indexOfQueueId(List<MediaSessionCompat.QueueItem> queue, long queueId) {
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (queueId == item.getQueueId()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static boolean isIndexPlayable(int index, List<MediaSessionCompat.QueueItem> queue) {
        // Rejects a null queue and the -1 that both index methods return when nothing matches.
        return queue != null && index >= 0 && index < queue.size();
    }
}
