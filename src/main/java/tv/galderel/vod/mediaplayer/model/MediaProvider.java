/*
 * Keeps two concurrent maps: playlist id to an ordered list of metadata, and media id to a
 * MutableMediaMetadata wrapper. Every writer is synchronized on the instance, while the getters
 * read the maps without that lock. The playlist lists hold the wrapper's metadata object as it was
 * when added, so a later updateBitmaps or updateMetadata changes what getMetadata returns but not
 * the entries already in a playlist.
 */
package tv.galderel.vod.mediaplayer.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.mediaplayer.utils.MediaIdHelper;
import tv.telkomone.vod.R;

/**
 * Process-wide cache of metadata, kept by playlist id and by media id. initialize must run before
 * getInstance.
 */
public class MediaProvider {
    private static final String TAG = LogHelper.makeLogTag(MediaProvider.class);

    /**
     * Set once by initialize and never reset afterwards.
     */
    private static MediaProvider instance;

    // Caches for media metadata, by playlist and by media id:
    private ConcurrentMap<String, List<MediaMetadataCompat>> playlists;
    private final ConcurrentMap<String, MutableMediaMetadata> metadataById;

    private MediaProvider(Context context) {
        this.playlists = new ConcurrentHashMap<>();
        this.metadataById = new ConcurrentHashMap<>();
    }

    public static MediaProvider getInstance() {
        // Throws NullPointerException with this message if initialize has not run yet.
        return Objects.requireNonNull(instance, "Please call initialize() before getting the instance.");
    }

    /**
     * A repeated call keeps the first instance; only a null context is rejected.
     */
    public static synchronized void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Provided application context is null");
        }

        if (instance == null) {
            instance = new MediaProvider(context);
        }
    }

    /**
     * The first wrapper stored for an id wins. If wrapper A for id "x" is stored and wrapper B for
     * "x" comes later, B is ignored; updateMetadata is the way to replace it.
     */
    public synchronized void putMetadata(MutableMediaMetadata metadata) {
        String mediaId = metadata.mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        if (metadataById.containsKey(mediaId))
            return;

        metadataById.put(mediaId, metadata);
    }

    /**
     * An existing list is cleared in place, so a list returned earlier by getPlaylist sees the new
     * contents. Each item is appended with its own metadata, even when putMetadata kept an older
     * wrapper for that id.
     */
    public synchronized void updatePlaylist(String id, ArrayList<MutableMediaMetadata> metadataList) {
        List<MediaMetadataCompat> playlist = playlists.get(id);
        if (playlist == null) {
            playlist = new ArrayList<>();
            playlists.put(id, playlist);
        } else {
            playlist.clear();
        }

        for (int i = 0; i < metadataList.size(); i++) {
            MutableMediaMetadata metadata = metadataList.get(i);
            putMetadata(metadata);
            playlist.add(metadata.mediaMetadata);
        }

        // Logs every stored playlist and its item ids, not only the one just updated.
        for (String playlistkey : playlists.keySet()) {
            LogHelper.debug(TAG, "playlistkey: " + playlistkey);
            List<MediaMetadataCompat> playlistitems = (List<MediaMetadataCompat>) playlists.get(playlistkey);
            for (int i = 0; i < playlistitems.size(); i++) {
                LogHelper.debug(TAG, "playlistitem : " + (i + 1) + " " + playlistitems.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            }
        }
    }

    public synchronized void addToPlaylist(MutableMediaMetadata metadata) {
        putMetadata(metadata);

        String mediaId = metadata.mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // The playlist key is read from the item's own "__PLAYLIST__" string.
        String playlist = metadata.mediaMetadata.getString("__PLAYLIST__");

        List<MediaMetadataCompat> playlistItems = playlists.get(playlist);
        if (playlistItems == null) {
            playlistItems = new ArrayList<>();
            playlists.put(playlist, playlistItems);
        }

        // An id already in the playlist is not added twice, but putMetadata above has already run
        // for it.
        for (MediaMetadataCompat item : playlistItems) {
            if (item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId)) {
                return;
            }
        }

        playlistItems.add(metadata.mediaMetadata);
    }

    /**
     * Non-browseable ids give an empty list; of the browseable ids, only "__ROOT__" yields an
     * item, a single browsable entry titled with the app name.
     */
    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Resources resources) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if (!MediaIdHelper.isBrowseable(mediaId)) {
            return mediaItems;
        }
        if ("__ROOT__".equals(mediaId)) {
            mediaItems.add(createRootItem(resources));
        } else {
            LogHelper.warn(TAG, "Skipping unmatched mediaId: ", mediaId);
        }

        return mediaItems;
    }

    private MediaBrowserCompat.MediaItem createRootItem(Resources resources) {
        MediaDescriptionCompat dc = new MediaDescriptionCompat.Builder()
                .setMediaId("__ROOT__")
                .setTitle(resources.getString(R.string.app_name))
                .build();
        return new MediaBrowserCompat.MediaItem(dc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    public MediaMetadataCompat getMetadata(String mediaId) {
        // Returns null for an id that was never stored.
        return metadataById.containsKey(mediaId) ? metadataById.get(mediaId).mediaMetadata : null;
    }

    /**
     * An unknown id gives the immutable empty list; a known id gives the live stored list, which
     * later playlist updates change.
     */
    public List<MediaMetadataCompat> getPlaylist(String playlistId) {
        if (!playlists.containsKey(playlistId)) {
            return Collections.<MediaMetadataCompat>emptyList();
        } else {
            return playlists.get(playlistId);
        }
    }

    public synchronized void updateMetadata(MutableMediaMetadata metadata) {
        String mediaId = metadata.mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // Unlike putMetadata, this replaces any wrapper already stored for the id.
        metadataById.put(mediaId, metadata);
    }

    public synchronized void updateBitmaps(String mediaId, Bitmap albumArt, Bitmap icon) {
        MediaMetadataCompat metadata = getMetadata(mediaId);
        // Copies the current metadata and adds both bitmaps under the album art and display icon
        // keys.
        metadata = new MediaMetadataCompat.Builder(metadata)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                .build();
        MutableMediaMetadata mutableMetadata = metadataById.get(mediaId);
        if (mutableMetadata == null) {
            throw new IllegalStateException("Unexpected error: Inconsistent data structures in MusicProvider");
        }

        // The wrapper is changed in place, so every holder of this wrapper sees the new bitmaps.
        mutableMetadata.mediaMetadata = metadata;
    }
}
