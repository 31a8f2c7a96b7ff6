package tv.galderel.vod.components.rvVideoButton;

import android.view.View;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.data.Common;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;

/**
 * One watch or download button of an asset: its type and title, the stream video it plays (may
 * be null), the download videos it offers (never null) and its click listener. materialItem is the
 * rendered view, set by whoever adds the button to a layout.
 */
public class VideoButton {

    private Common.ButtonType type;
    private String title;
    private Asset asset;
    private AssetVideo assetVideo;
    private ArrayList<AssetVideo> downloadVideos;
    private View.OnClickListener onClickListener;

    public MaterialItem materialItem;

    public VideoButton(Common.ButtonType type, String title, Asset asset, AssetVideo assetVideo,
                       ArrayList<AssetVideo> downloadVideos, View.OnClickListener onClickListener) {
        this.type = type;
        this.title = title;
        this.asset = asset;
        this.assetVideo = assetVideo;
        this.downloadVideos = downloadVideos != null ? downloadVideos : new ArrayList<AssetVideo>();
        this.onClickListener = onClickListener;
    }

    /**
     * A button without download videos.
     */
    public VideoButton(Common.ButtonType type, String title, Asset asset, AssetVideo assetVideo,
                       View.OnClickListener onClickListener) {
        this(type, title, asset, assetVideo, new ArrayList<AssetVideo>(), onClickListener);
    }

    public Common.ButtonType getType() {
        return type;
    }

    public Common.ButtonType getButtonType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public AssetVideo getAssetVideo() {
        return assetVideo;
    }

    public ArrayList<AssetVideo> getDownloadVideos() {
        return downloadVideos;
    }

    public ArrayList<AssetVideo> getAssetVideos() {
        return downloadVideos;
    }

    public ArrayList<AssetVideo> getVideos() {
        return downloadVideos;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
