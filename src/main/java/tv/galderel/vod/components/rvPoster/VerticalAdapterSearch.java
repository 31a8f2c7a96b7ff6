/*
 * Shows search results as rows with an image, type, name, and share, favourite and like controls.
 * It also adds screen-specific overlays: an asset name on collection, search and playlist screens;
 * time left on the rented/owned screen; and download progress on the downloads screen. Assets
 * enter through addAsset, which fills their image URL from the DisplayMgr poster config.
 * onBindViewHolder fills a row, records its holder in the shared holders list, and then calls
 * updateDownloadStatus. That method walks every recorded holder and redraws download info from the
 * download manager, but only when the current screen name contains "DownloadsFr". Screen checks
 * match substrings of ScreenMgr's current screen name.
 */
package tv.galderel.vod.components.rvPoster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialRippleLayout;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class VerticalAdapterSearch extends RecyclerView.Adapter<VerticalAdapterSearch.SimpleViewHolder> {
    private OnItemClickListener listener;
    private Context context;
    /**
     * Items by adapter position. The click handlers and updateDownloadStatus index into this list
     * at the moment they run.
     */
    private ArrayList<Asset> assets = new ArrayList<>();
    /**
     * Each bind adds its holder here once. updateDownloadStatus pairs each entry with the asset
     * at the holder's adapter position.
     */
    private ArrayList<SimpleViewHolder> holders = new ArrayList<>();
    private LayoutInflater inflater;
    private static final String TAG = "VerticalAdapterSearch";


    /**
     * Each asset passes through addAsset, so every stored asset has an imgUrl and
     * notifyDataSetChanged runs once per element.
     */
    public VerticalAdapterSearch(Activity context, ArrayList<Asset> assets, OnItemClickListener listener) {
        this.context = context;
        for (Asset asset : assets) {
            addAsset(asset);
        }
        this.listener = listener;

    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single layout created in onCreateViewHolder.
        return 0;
    }

    @Override
    public int getItemCount() {
        return assets.size();
    }

    public interface OnItemClickListener {
        public boolean onItemClick(Asset asset);
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * A single tap reported by the detector calls the listener with the bound asset. Returning
         * false from onTouch lets the view's own touch handling continue.
         */
        public void bindItemClick(final Asset asset, final OnItemClickListener listener) {
            final GestureDetector detector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    listener.onItemClick(asset);
                    return true;
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return false;
                }
            });
        }
    }

    /**
     * Writes imgUrl into the caller's asset object. Channels use the channel format; other types
     * use the poster format with a fallback. asset.type must be non-null.
     */
    public void addAsset(Asset asset) {
        if (asset.type.contentEquals("channel"))
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getPosterConfig().channelFormat);
        else
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getPosterConfig().posterFormat, DisplayMgr.getInstance().getPosterConfig().fallbackFormat);
        this.assets.add(asset);
        this.notifyDataSetChanged();
    }
    /**
     * Empties the list without notifying the RecyclerView. The next addAsset call issues the
     * notifyDataSetChanged.
     */
    public void clearAssets(){
        assets.clear();
    }


    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        final Asset asset = assets.get(position);
        holder.bindItemClick(asset, listener);
        // RecyclerView reuses holder instances, so the contains check keeps one entry per holder.
        // The list grows only up to the number of holders ever created.
        if (!holders.contains(holder)) holders.add(holder);

        DisplayMgr.getInstance().getDefaultImageWidth();
        final double horizontalSpacing = Math.floor(DisplayMgr.getInstance().getPosterConfig().grid.spacing + 0.5);
        final double mod = position % (DisplayMgr.getInstance().getPosterConfig().grid.itemCount);
        final boolean leftMargin = (mod > 0.0);
        final boolean rightMargin = (mod == 0.0);

        RelativeLayout rlPosterGridItem = (RelativeLayout) holder.itemView.findViewById(R.id.rlPosterGridItem_search);
        final ImageView imgPoster = (ImageView) holder.itemView.findViewById(R.id.imgPoster1);
        ImageLoader.loadImage(imgPoster,asset.imgUrl);
        final TextView txtType = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetType);
        txtType.setTextColor(UIConfigMgr.getInstance().getColors().itemTextColor);
        // The raw type string of the asset is shown unchanged.
        txtType.setText(asset.type);
        final TextView txtName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);
        txtName.setTextColor(UIConfigMgr.getInstance().getColors().itemTextColor);
        txtName.setText(asset.name);
        final TextView btnshare = holder.itemView.findViewById(R.id.share);
        // The handler captures the bind-time position and re-reads the asset at click time. It
        // therefore shares whatever asset sits at that index when tapped.
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Asset asset = assets.get(position);

                Intent share = new Intent();

                share.setAction(Intent.ACTION_SEND);

                // The shared text is the base host, the language, "/search/", the asset id and the
                // slug, joined in that order.
                share.putExtra(Intent.EXTRA_TEXT, DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/search/" + asset.id + "/" + asset.slug);
                share.setType("text/plain");
                // The chooser lets the user pick any app that accepts ACTION_SEND with plain text.
                context.startActivity(Intent.createChooser(share, "Share Via "));
            }
        });
        final TextView addtofavourite = (TextView) holder.itemView.findViewById(R.id.addtofavourites);
        addtofavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a two-choice dialog. The positive button leads to the playlist screen and
                // the negative button adds the asset to favourites.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Add Your Selected Item To!");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "My PlayList",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Overlays are cleared before showing the add-to-playlist screen
                                // for the asset at the captured position.
                                ScreenMgr.getInstance().clearOverlays();
                                Asset asset = assets.get(position);
                                ScreenMgr.getInstance().show(ScreenMgr.Type.ADD_TO_MY_PLAYLIST, asset, false);
                            }
                        });

                builder.setNegativeButton(
                        "My Favorites",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ScreenMgr.getInstance().clearOverlays();
                                Asset asset = assets.get(position);
                                Log.d(TAG, "onclick ADD TO FAVORITES");
                                // Adds the asset id to the "favorites" container. The toast
                                // appears only when the callback reports true; nothing is shown
                                // otherwise.
                                AccountMgr.getInstance().addToContainerByCode("favorites", asset.id, new AccountMgr.OnTaskCompleted() {
                                    @Override
                                    public void onResult(boolean isLogged) {
                                        if (isLogged) {
                                            Toast.makeText(context.getApplicationContext(), "Added to Favorites", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        final TextView likebutton = holder.itemView.findViewById(R.id.like);
        // ACTION_DOWN darkens the button and returns true to claim the gesture, so the later
        // ACTION_UP also comes here and turns it gray. Other actions fall through and return
        // false.
        likebutton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    likebutton.setBackgroundColor(Color.GRAY);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    likebutton.setBackgroundColor(Color.BLACK);
                    return true;
                }
                return false;
            }
        });
        // The screen name decides which overlay applies. Each check is a substring match, so more
        // than one block could apply to the same name.
        String currentScreen = ScreenMgr.getCurrentScreen().name;
        // The name overlay for collection, search and playlist screens appears only when
        // grid.overlayInfo is enabled. The rented/owned block below does not depend on that flag.
        if (DisplayMgr.getInstance().getPosterConfig().grid.overlayInfo) {
            if (currentScreen.contains("VodCollectionFr")) {
                LinearLayout llAssetInfo = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
                TextView txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);
                txtAssetName.setText(asset.name);
                txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().overlayTextColor);

                txtAssetName.setVisibility(View.VISIBLE);
                llAssetInfo.setVisibility(View.VISIBLE);
            }
            if (currentScreen.contains("SearchFr")){
                LinearLayout llAssetInfo = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
                TextView txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);
                txtAssetName.setText(asset.name);
                txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().overlayTextColor);

                txtAssetName.setVisibility(View.VISIBLE);
                llAssetInfo.setVisibility(View.VISIBLE);
            }
            if (currentScreen.contains("PlaylistFr")){
                LinearLayout llAssetInfo = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
                TextView txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);
                txtAssetName.setText(asset.name);
                txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().overlayTextColor);

                txtAssetName.setVisibility(View.VISIBLE);
                llAssetInfo.setVisibility(View.VISIBLE);
            }
        }
        // On the rented/owned screen, the name and the remaining time are shown with the overlay
        // text colour.
        if (currentScreen.contains("RentedOwnedFr")) {
            LinearLayout llAssetInfo = (LinearLayout) holder.itemView.findViewById(R.id.llAssetInfo);
            TextView txtAssetName = (TextViewBody) holder.itemView.findViewById(R.id.txtAssetName);

            TextView txtTimeLeft = (TextViewBody) holder.itemView.findViewById(R.id.txtTimeLeft);

            txtAssetName.setText(asset.name);

            int expiresIn = asset.expiresIn;
            String expireInStr = DataStore.getInstance().translate("_Expired_");
            // Zero or negative values keep the "_Expired_" text. Otherwise, for example, 7384
            // gives 7384/3600 = 2, (7384 % 3600)/60 = 184/60 = 3 and 7384 % 60 = 4, shown as
            // "02:03:04".
            if(expiresIn > 0) {
                int days = expiresIn/(60*60);
                int hours = (expiresIn % (60*60)) / 60;
                int mins = expiresIn % 60;

                expireInStr = DataStore.getInstance().translate("_Time_left_") + ": " + String.format("%02d:%02d:%02d", days, hours, mins);
            }
            txtTimeLeft.setText(expireInStr);

            txtAssetName.setVisibility(View.VISIBLE);
            txtAssetName.setTextColor(UIConfigMgr.getInstance().getColors().overlayTextColor);
            txtTimeLeft.setVisibility(View.VISIBLE);
            txtTimeLeft.setTextColor(UIConfigMgr.getInstance().getColors().overlayTextColor);
            llAssetInfo.setVisibility(View.VISIBLE);
        }

        // Every bind refreshes download info for all recorded holders, not just the one being
        // bound.
        updateDownloadStatus();
    }

    // Inflates the row layout from xml when needed
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent's context and reused afterwards.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // The search row template is wrapped in a ripple layout that overlays the content, hovers,
        // and uses the configured ripple colour on black.
        MaterialRippleLayout.RippleBuilder rippleBuilder = MaterialRippleLayout.on(inflater.inflate(R.layout.tmpl_item_search, parent, false));

        rippleBuilder.rippleOverlay(true);
        rippleBuilder.rippleColor(UIConfigMgr.getInstance().getColors().rippleColor);
        rippleBuilder.rippleBackground(Color.BLACK);
        rippleBuilder.rippleHover(true);

        MaterialRippleLayout rLayout = rippleBuilder.create();

        SimpleViewHolder vh = new SimpleViewHolder(rLayout);

        return vh;
    }


    /**
     * Does nothing unless the current screen name contains "DownloadsFr". It pairs each recorded
     * holder with the asset at that holder's current adapter position.
     */
    public void updateDownloadStatus() {
        if(!ScreenMgr.getCurrentScreen().name.contains("DownloadsFr"))
            return;

        for (int i = 0; i < holders.size(); i++) {
            try {

                SimpleViewHolder holder = holders.get(i);
                // A holder that is not bound to a position reports NO_POSITION (-1). Either that
                // or a position past the end of the list makes get throw, which the catch below
                // absorbs so the loop continues with the next holder.
                Asset asset = assets.get(holder.getAdapterPosition());
                // The download manager is queried with a minimal AssetVideo that carries only the
                // id, the name and the asset itself. The stream URL and role are left empty.
                AssetVideo assetVideo = new AssetVideo();

                assetVideo.id = asset.id;
                assetVideo.name = asset.name;
                assetVideo.streamUrl = "";
                assetVideo.videoRole = "";
                assetVideo.asset = asset;

                HSSDownload download = DeodServiceClient.getInstance().getDownloadManager().getDownload(AuthMgr.getUser(), assetVideo);
                // Assets with no download entry keep whatever download views the holder already
                // shows.
                if (download != null) {
                    LinearLayout llDownloadInfo = (LinearLayout) holder.itemView.findViewById(R.id.llDownloadInfo);
                    TextViewBody txtDownloadingAssetName = llDownloadInfo.findViewById(R.id.txtDownloadingAssetName);
                    TextViewBody txtDownloadInfo = llDownloadInfo.findViewById(R.id.txtDownloadInfo);
                    TextViewBody txtDownloadPercentage = llDownloadInfo.findViewById(R.id.txtDownloadPercentage);
                    DataStore dataStore = DataStore.getInstance();

                    txtDownloadingAssetName.setText(asset.name);
                    txtDownloadingAssetName.setTextColor(UIConfigMgr.getInstance().getColors().overlayTextColor);
                    txtDownloadingAssetName.setVisibility(View.VISIBLE);

                    // A running download shows the translated "_Downloading_" text and the
                    // whole-number percentage; the cast drops the fraction, so 42.9 displays as
                    // "42%".
                    if (download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING && download.getState() == HSSDownloadState.RUNNING) {
                        txtDownloadInfo.setText(dataStore.translate("_Downloading_"));
                        txtDownloadInfo.setTextColor(UIConfigMgr.getInstance().getColors().downloadInfoColor);
                        txtDownloadInfo.setFont(context, "MONTSERRAT_SEMI_BOLD");
                        txtDownloadPercentage.setText((int) download.getPercentComplete() + "%");
                        txtDownloadPercentage.setTextColor(UIConfigMgr.getInstance().getColors().downloadInfoColor);
                        txtDownloadPercentage.setFont(context, "MONTSERRAT_SEMI_BOLD");
                        txtDownloadPercentage.setVisibility(View.VISIBLE);
                        txtDownloadInfo.setVisibility(View.VISIBLE);
                        llDownloadInfo.setVisibility(View.VISIBLE);
                    } else if ((download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING && download.getState() == HSSDownloadState.PAUSED) || download.getState() == HSSDownloadState.WAITING) {
                        txtDownloadInfo.setText(dataStore.translate("_Download_Failed_Try_Again_"));
                        txtDownloadInfo.setTextColor(UIConfigMgr.getInstance().getColors().downloadInfoColor);
                        txtDownloadInfo.setFont(context, "MONTSERRAT_SEMI_BOLD");
                        txtDownloadPercentage.setVisibility(View.GONE);
                        txtDownloadInfo.setVisibility(View.VISIBLE);
                        llDownloadInfo.setVisibility(View.VISIBLE);
                    } else if (download.getStatus() == HSSDownloadStatus.STATUS_FINISHED) {
                        txtDownloadInfo.setVisibility(View.GONE);
                        txtDownloadPercentage.setVisibility(View.GONE);
                        llDownloadInfo.setVisibility(View.VISIBLE);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }
    }
}
