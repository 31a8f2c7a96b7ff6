/*
 * Binds a list of episode assets into recycler rows, each with a title, a hidden heading, share
 * and add-to-favourites buttons, a play button and an arrow icon. The constructor copies the given
 * assets into the adapter's own list. onCreateViewHolder inflates the row layout, wraps it in a
 * ripple layout and fetches the shared DataStore. onBindViewHolder fills the row and attaches
 * handlers that look up the asset by the bound position. Releasing a touch on a row reports its
 * asset to the supplied OnItemClickListener; share sends a link to the system share sheet, and
 * favourites offers playlist or favourites targets in a dialog.
 */
package tv.galderel.vod.components.rvEpisode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.FlexibleAdapter;
import tv.galderel.vod.components.common.MaterialRippleLayout;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class EpisodeListAdapter
        extends FlexibleAdapter<EpisodeListAdapter.SimpleViewHolder, ArrayList> {

    private static final String TAG = "EpisodeListAdapter";

    /**
     * Filled once in the constructor with a separate list, so later adds or removes on the
     * caller's list do not change the rows shown.
     */
    private ArrayList<Asset> episodes = null;
    private LayoutInflater inflater;
    /**
     * Assigned in onCreateViewHolder and read by the click handlers below; this works because
     * RecyclerView always creates a holder before binding it.
     */
    private DataStore dataStore;
    private Activity activity;
    private OnItemClickListener itemClickListener;
    public interface OnItemClickListener {
        boolean onItemClick(Asset currentItem);
    }

    public EpisodeListAdapter(Activity activity, ArrayList<Asset> items, OnItemClickListener itemClickListener) {
        this.activity = activity;
        ArrayList<Asset> newItems = new ArrayList<>();
        for (Asset item : items) {
            newItems.add(item);
        }
        episodes = newItems;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one constant view type is enough.
        return 1;
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        final Asset item = episodes.get(position);

        // The touch listener is reinstalled on every bind, replacing the one left from the
        // holder's previous asset, so a recycled row reports the asset it now shows.
        holder.bindTouch(item, itemClickListener);

        TextView txtHeading = (TextViewBody)
                holder.itemView.findViewById(R.id.txtEpisodeTitle);
        // Colours are read from UIConfigMgr on each bind, so every bound row uses the currently
        // configured title and heading colours.
        txtHeading.setTextColor(UIConfigMgr.getInstance().getColors().titleTextColor);
        txtHeading.setText(item.title);

        TextView txtEpisodeHeading = (TextViewBody)
                holder.itemView.findViewById(R.id.txtEpisodeHeading);
        txtEpisodeHeading.setTextColor(UIConfigMgr.getInstance().getColors().headingTextColor);
        txtEpisodeHeading.setText(item.heading);
        // The heading text is filled in, but the view is hidden on every bind.
        txtEpisodeHeading.setVisibility(View.GONE);

        TextView share = (TextView)holder.itemView.findViewById(R.id.share);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // episodes is private and never changed after construction, so the position captured
                // at bind time still points to the same asset when the click happens.
                Asset currentItem=episodes.get(position);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text joins base host, language, "/search/", asset id, "/" and slug;
                // for id 42 and slug "pilot" it ends in "/search/42/pilot".
                sendIntent.putExtra(Intent.EXTRA_TEXT,DeodApiClient.getBaseHost()+DeodApiClient.getLanguage() + "/search/" +
                        currentItem.id + "/" + currentItem.slug);
                sendIntent.setType("text/plain");
                // createChooser makes the system show its app picker under the given title,
                // instead of sending straight to a default app.
                activity.startActivity(Intent.createChooser(sendIntent, "Share Via "));


            }
        });

        TextView addtofavourites = (TextView)holder.itemView.findViewById(R.id.addtofavourites);
        // Visibility is set in both branches on every bind, because a recycled row would otherwise
        // keep the state left by its previous asset.
        if(AuthMgr.isLoggedIn())
        {
            addtofavourites.setVisibility(View.VISIBLE);
        }
        else
            addtofavourites.setVisibility(View.GONE);


        addtofavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder bi = new AlertDialog.Builder(activity);
                bi.setMessage(dataStore.translate("_Add_Your_Selected_Item_To_"));
                // Cancelable, so the dialog can be dismissed without choosing either target.
                bi.setCancelable(true);

                bi.setPositiveButton("My PlayList", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The current screen is closed first, and then the playlist screen opens
                        // with the selected asset.
                        ScreenMgr.getInstance().closeCurrentScreen();
                        Asset selAsset = episodes.get(position);
                        ScreenMgr.getInstance().openScreen(ScreenMgr.Type.ADD_TO_MY_PLAYLIST, selAsset,false);
                    }
                });

                bi.setNegativeButton("My Favorites", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Asset selAsset = episodes.get(position);
                        Log.d(TAG, "onclick ADD TO FAVORITES");
                        // The asset is added to the container with code "favorites"; only a
                        // successful result shows a toast, and a failed add gives no feedback
                        // here.
                        AccountMgr.getInstance().addToContainerByCode("favorites", selAsset.id, new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean success) {
                                if (success){
                                    Toast.makeText(activity.getApplicationContext(),
                                            dataStore.translate("_msg_add_to_favorites_success_"),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                    }
                });

                AlertDialog ddf=bi.create();
                ddf.show();

            }
        });


        TextView play = (TextView)holder.itemView.findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Asset selAsset = episodes.get(position);

                String promoId = "_Listen_For_Free_"+selAsset.id;
                String localPromoString = dataStore.translate(promoId);
            }
        });
        ImageView imgRightAngle = (ImageView)holder.itemView.findViewById(R.id.imgRightArrow);
        // Tints the row's right-arrow icon with the configured icon colour on each bind.
        Helper.setAngleRightIcon(activity, imgRightAngle, UIConfigMgr.getInstance().getColors().iconColor);

    }

    @Override
    public String toString() {
        return items.toString();
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused for every later
        // row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View v = inflater.inflate(R.layout.tmpl_episode_list_item, parent, false);
        // The layout returned by the ripple builder becomes the holder's itemView, and
        // onBindViewHolder looks up the row's views through it.
        MaterialRippleLayout.RippleBuilder rippleBuilder = MaterialRippleLayout.on(v);
        rippleBuilder.rippleOverlay(true);
        rippleBuilder.rippleColor(UIConfigMgr.getInstance().getColors().rippleColor);
        rippleBuilder.rippleBackground(Color.BLACK);
        rippleBuilder.rippleHover(true);
        MaterialRippleLayout layout = rippleBuilder.create();
        SimpleViewHolder holder = new SimpleViewHolder(layout);
        dataStore = DataStore.getInstance();
        return holder;
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Reports the item only on ACTION_UP, and returns false so the touch is not consumed and
         * the view's own touch handling still runs.
         */
        public void bindTouch(final Asset item, final OnItemClickListener listener) {
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            listener.onItemClick(item);
                        break;
                    }
                    return false;
                }
            });
        }
    }
}
