/*
 * Turns asset videos into playback metadata entries and registers them as named playlists in the
 * shared MediaProvider. buildMetadata derives the media id, playlist name, artwork, genre text,
 * live and audio flags and share link, then packs them into a MediaMetadataCompat wrapped with a
 * playlist-qualified id. addAssetsToProvider picks a stream for each asset and registers the
 * resulting entries as one playlist. addAssetTree walks an asset hierarchy depth-first,
 * registering each node's children under "type-id".
 */
package tv.galderel.vod.mediaplayer.utils;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.util.ArrayList;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.model.MutableMediaMetadata;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;

public class AssetHelper {

    static {
        // Registers a log tag for this class once, when the class is first loaded.
        LogHelper.createTag(AssetHelper.class);
    }

    /**
     * Form for streamed items with no track count; with no download id, the media id comes from
     * the role plus the asset or EPG event id.
     */
    public static MutableMediaMetadata createMetadata(AssetVideo video, String playlist, Integer trackNumber) {
        return buildMetadata(video, playlist, trackNumber, null, null);
    }

    public static MutableMediaMetadata buildMetadata(AssetVideo video, String playlist,
                                                     Integer trackNumber, Integer numTracks,
                                                     Long downloadId)
    {
        // Returns null when Helper.isEmpty reports the video empty; everything below dereferences
        // video.asset.
        if(Helper.isEmpty(video)) {
            return null;
        }

        final String poster;

        // artwork depends on the asset type
        if(video.asset.type.equals("channel")) {
            // Channels use the channel image config, while other types pass the poster and thumb
            // configs to Helper.getImageUrl.
            poster = Helper.getImageUrl(video.asset.images, DisplayMgr.getInstance().getImageConfigs().channelConfig);

        } else {
            poster = Helper.getImageUrl(video.asset.images,
                    DisplayMgr.getInstance().getImageConfigs().posterConfig,
                    DisplayMgr.getInstance().getImageConfigs().thumbConfig);
        }

        // Default id is role plus asset id, e.g. role "main" and asset 42 give "main-42".
        String mediaId = video.videoRole + "-" + video.asset.id;
        String playlistName;

        if(downloadId != null) {
            // local files are identified by their download id
            mediaId = "download-" + downloadId;

        } else {
            // use the EPG event id when the asset has one
            if (video.asset.epgEvent != null) {
                mediaId = video.videoRole + "-" + video.asset.epgEvent.id;
            }
        }

        if(playlist == null) {
            playlistName = mediaId;
        } else {
            playlistName = playlist;
        }

        // With playlist null and media id "main-42", this gives "__BY_PLAYLIST__/main-42|main-42".
        String playlistMediaId = "__BY_PLAYLIST__/" + playlistName + "|" + mediaId;

        // Genre names are joined with ", ", e.g. "Drama, Comedy"; an empty genre list gives an
        // empty string.
        String genres = TextUtils.join(", ", StreamSupport.stream(video.asset.genres)
                .map(g -> g.name)
                .collect(Collectors.toList()));

        // Kept as 0 or 1 because these custom flags are stored with putLong.
        long isBroadcast = 0L;
        long isAudio = 0L;

        if(video.asset.type.equals("channel"))
        {
            isBroadcast = 1L;
        }

        if(video.isAudio) {
            isAudio = 1L;
        }

        // Built as web url + web path + "/search/" + asset id + "/" + slug.
        String shareUrl = DeodApiClient.getWebUrl() + DeodApiClient.getWebPath() + "/search"
                + "/" + video.asset.id + "/" + video.asset.slug;

        // Duration is multiplied by 1000 to give the milliseconds METADATA_KEY_DURATION expects.
        // Streamed entries get -1 as the download id, and casting starts disabled.
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, video.asset.duration * 1000)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genres)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, video.asset.title)
                .putString("__PLAYLIST__", playlistName)
                .putString("__SOURCE__", video.streamUrl)
                .putLong("__ASSET_ID__", video.id)
                .putString("__ASSET_TYPE__", video.asset.type)
                .putString("__VIDEO_ROLE__", video.videoRole)
                .putLong("__IS_LIVE__", isBroadcast)
                .putLong("__IS_AUDIO__", isAudio)
                .putString("__MIME_TYPE__", video.mediaType)
                .putString("__SHARE_URL__", shareUrl)
                .putLong("__DOWNLOAD_ID__", (downloadId == null) ? -1L : downloadId)  // ensure not null
                .putLong("__CASTING_ENABLED__", 0L);

        // Set only for assets with an EPG event, the same case in which a streamed media id uses
        // the event id.
        if(video.asset.epgEvent != null) {
            metadata.putLong("__EVENT_ID__", video.asset.epgEvent.id);
        }

        // The album art key stays unset when no image url was found.
        if(!Helper.isEmpty(poster)) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, poster);
        }

        // set (optional) track number and track count if any
        if(trackNumber != null) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber.intValue());
        }

        if(numTracks != null) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, numTracks.intValue());
        }

        return new MutableMediaMetadata(playlistMediaId, metadata.build());
    }

    /**
     * The input order is kept, but assets without a usable video are dropped, so the playlist can
     * be shorter than the list.
     */
    public static void addAssetsToProvider(String playlistName, ArrayList<Asset> list) {
        final ComponentFactory factory = ComponentFactory.getInstance();
        final ArrayList<MutableMediaMetadata> playlist = new ArrayList<>();
        Asset asset;
        AssetVideo video;
        MutableMediaMetadata metadata;

        int i = 0;
        while (i < list.size()) {
            asset = list.get(i);
            // The "main" video is looked up first, with flag true; the "freeview" video, with flag
            // false, is tried only when there is no main video.
            video = factory.getStreamVideo(true, asset, "main");
            if (video == null) {
                video = factory.getStreamVideo(false, asset, "freeview");
            }

            if (video != null) {
                // The track category is used as the playlist name, so a null category makes the
                // entry's own media id its playlist name.
                metadata = createMetadata(video, video.getTrackCategoryValue(), video.getTrackNumber());
                playlist.add(metadata);
            }

            i = i + 1;
        }

        // append playlist to provider if required
        if (!playlist.isEmpty()) {
            MediaProvider.getInstance().updatePlaylist(playlistName, playlist);
        }
    }

    public static void addAssetTree(Asset asset) {
        // register this asset's children, then recurse into each child
        final String type;

        // "playlist" is pluralised in the name and other types are used as they are, e.g. type
        // "series" with id 7 gives "series-7".
        if(asset.type.equals("playlist")) {
            type = "playlists";
        } else {
            type = asset.type;
        }

        final String playlistName = type + "-" + asset.id;
        // Runs for every node that has children (a leaf has none to register), before
        // descending into them.
        if (asset.childs == null) {
            return;
        }
        addAssetsToProvider(playlistName, asset.childs);

        // Each child's subtree is handled in list order, after the parent's playlist has been
        // registered.
        for(Asset child : asset.childs) {
            addAssetTree(child);
        }
    }
}
