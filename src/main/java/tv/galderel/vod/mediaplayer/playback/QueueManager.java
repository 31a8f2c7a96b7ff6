/*
 * Holds the now-playing queue as a list plus a current index and sends queue, index and metadata
 * changes to a single MetadataUpdateListener. setQueueFromMusic builds a new queue from a media id
 * through QueueHelper and MediaProvider, places the index on that item and publishes its metadata.
 * Callers move the index with skipQueuePosition or skipToQueueItem and then call updateMetadata,
 * which sends the current item's metadata and fetches missing artwork in the background.
 * initialize must run before getInstance, and setMetadataListener must run before any method that
 * notifies the listener.
 */
package tv.galderel.vod.mediaplayer.playback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import tv.galderel.vod.mediaplayer.AlbumArtCache;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.mediaplayer.utils.MediaIdHelper;
import tv.galderel.vod.mediaplayer.utils.QueueHelper;
import tv.telkomone.vod.R;

/**
 * Holds the "now playing" queue and notifies a listener about queue and metadata changes.
 */
public class QueueManager {

    private static final String logTag = LogHelper.makeLogTag(QueueManager.class);

    private MediaProvider mediaProvider;

    // "Now playing" queue:
    private List<MediaSessionCompat.QueueItem> queue;
    /**
     * May point outside the queue after it is replaced, so readers check it with
     * QueueHelper.isIndexPlayable before use.
     */
    private int currentIndex;

    private Resources resources;

    private MetadataUpdateListener metadataListener;

    private static QueueManager instance;

    private QueueManager(Context applicationContext) {
        mediaProvider = MediaProvider.getInstance();
        resources = applicationContext.getResources();

        // Starts as a synchronized list, but setQueueItems later replaces it with the list it is
        // given.
        queue = Collections.synchronizedList(new ArrayList<MediaSessionCompat.QueueItem>());
        currentIndex = 0;
    }

    public static QueueManager getInstance() {
        return Objects.requireNonNull(instance,
                "Please call initialize() before getting the instance.");
    }

    public static synchronized void initialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("Provided application context is null");
        }

        if (instance == null) {
            instance = new QueueManager(applicationContext);
        }
    }

    /**
     * An out-of-range index is ignored, and the listener is not told.
     */
    private void setCurrentIndex(int index) {
        if (index >= 0 && index < queue.size()) {
            currentIndex = index;
            metadataListener.onQueueIndexChanged(index);
        }
    }

    /**
     * Returns null for an empty queue or an index outside it.
     */
    public MediaSessionCompat.QueueItem getCurrentQueueItem() {
        if (!QueueHelper.isIndexPlayable(currentIndex, queue)) {
            return null;
        }
        return queue.get(currentIndex);
    }

    public MediaSessionCompat.QueueItem getNextQueueItem() {
        if (!QueueHelper.isIndexPlayable(currentIndex + 1, queue)) {
            return null;
        }
        return queue.get(currentIndex + 1);
    }

    public boolean hasNext() {
        return QueueHelper.isIndexPlayable(currentIndex + 1, queue);
    }

    public boolean hasPrevious() {
        return QueueHelper.isIndexPlayable(currentIndex - 1, queue);
    }

    /**
     * If the media id is not found and the lookup returns a negative index, it becomes 0, so the
     * first item is current.
     */
    protected void setQueueItems(String title, List<MediaSessionCompat.QueueItem> queueItems, String mediaId) {
        queue = queueItems;
        int index = 0;
        if (mediaId != null)
            index = QueueHelper.indexOfMediaId(queue, mediaId);

        currentIndex = Math.max(index, 0);
        metadataListener.onQueueChanged(title, queueItems);
    }

    /**
     * Returns false when the id is not in the queue, leaving the index unchanged.
     */
    public boolean skipToQueueItem(long queueId) {
        int index = QueueHelper.indexOfQueueId(queue, queueId);
        setCurrentIndex(index);
        return index >= 0;
    }

    public void setMetadataListener(MetadataUpdateListener listener) {
        this.metadataListener = listener;
    }

    public void setQueueFromMusic(String mediaId) {
        LogHelper.logDebug(logTag, "setQueueFromMusic() mediaId: ", mediaId);

        // The title fills the string resource with the category value taken from the media id.
        String queueTitle = resources.getString(R.string.browse_musics_by_genre_subtitle, MediaIdHelper.extractBrowseCategoryValue(mediaId));
        List<MediaSessionCompat.QueueItem> newQueue = QueueHelper.buildPlayingQueue(mediaId, mediaProvider);
        setQueueItems(queueTitle, newQueue, mediaId);
        updateMetadata();
    }

    /**
     * For example, index 0 with -1 is clamped to 0 and returns true on a non-empty queue; index 4
     * of 5 items with +1 gives 5, which is not playable, so it returns false and the index stays.
     * The listener is not notified here; callers follow with updateMetadata.
     */
    public boolean skipQueuePosition(int amount) {

        int index = currentIndex + amount;
        if (index < 0) {
            // skip backwards before the first position: keep at the first position
            index = 0;
        }
        if (!QueueHelper.isIndexPlayable(index, queue)) {
            LogHelper.logError(logTag, "skipQueuePosition() cannot increment queue index by ", amount,
                    ". current index: ", currentIndex, " queue length:", queue.size());
            return false;
        }

        currentIndex = index;
        return true;
    }

    public void updateMetadata() {
        // With no current item the listener gets onQueueEmpty instead of metadata.
        MediaSessionCompat.QueueItem currentMusic = getCurrentQueueItem();
        if (currentMusic == null) {
            metadataListener.onQueueEmpty();
            return;
        }

        final String musicId = MediaIdHelper.extractMusicId(
                currentMusic.getDescription().getMediaId());
        MediaMetadataCompat metadata = mediaProvider
                .getMetadata(musicId);
        // An item whose id the provider does not know throws rather than sending empty metadata.
        if (metadata == null) {
            throw new IllegalArgumentException("Invalid musicId " + musicId);
        }

        metadataListener.onMetadataChanged(metadata);

        // Set the proper album artwork on the media session, so it can be shown in the
        // locked screen and in other places.
        if (metadata.getDescription().getIconBitmap() == null &&
                metadata.getDescription().getIconUri() != null) {
            String albumUri = metadata.getDescription().getIconUri().toString();
            AlbumArtCache.getInstance().fetch(albumUri, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    mediaProvider.updateBitmaps(musicId, bitmap, icon);

                    // If we are still playing the same music
                    MediaSessionCompat.QueueItem currentMusic = getCurrentQueueItem();
                    if (currentMusic == null)
                        return;

                    String currentPlayingId = MediaIdHelper.extractMusicId(
                            currentMusic.getDescription().getMediaId());
                    // The fetch may finish after the queue has moved on; the provider keeps the
                    // bitmaps anyway, but the listener is told only when the same item is still
                    // current.
                    if (musicId.equals(currentPlayingId)) {
                        metadataListener.onMetadataChanged(
                                mediaProvider.getMetadata(currentPlayingId));
                    }
                }
            });
        }
    }

    public interface MetadataUpdateListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue);

        void onQueueIndexChanged(int currentIndex);

        void onQueueEmpty();
    }
}
