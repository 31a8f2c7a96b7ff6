/*
 * A bottom sheet that shows one asset's poster, title, age rating, HD badge and duration, plus
 * play, favorite, add-to-playlist and info buttons. newInstance stores the asset in the fragment
 * arguments, onCreate reads it back, and onCreateView uses it throughout. Each button hands the
 * work to NavAssetMgr, AccountMgr or ScreenMgr and then dismisses the sheet. The favorite and
 * playlist buttons are shown only to logged-in users, and the playlist button also depends on the
 * asset type.
 */
package tv.galderel.vod.components.customViews;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Image;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.FaIcon;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class AssetDetailBottomSheetDialog extends BottomSheetDialogFragment {
    private Asset asset;

    /**
     * Expects the button background to be a StateListDrawable whose first two children are
     * GradientDrawables. The first is stroked 4 px in the pressed color and the second in the
     * accent color. The icon gets a pressed-color variant and an accent-color variant; the pressed
     * entry is added first because StateListDrawable uses the first matching state, and the
     * wildcard entry would match every state.
     */
    private void applyIconStyle(View view, ImageButton button, IIcon icon) {
        StateListDrawable srcDraws = (StateListDrawable) button.getBackground();
        Drawable[] drawableContainerChildren = ((DrawableContainer.DrawableContainerState) srcDraws.getConstantState()).getChildren();
        GradientDrawable stateFocus = (GradientDrawable) drawableContainerChildren[0];
        stateFocus.setStroke(4, UIConfigMgr.getInstance().getColors().pressedColor);
        GradientDrawable stateNormal = (GradientDrawable) drawableContainerChildren[1];
        stateNormal.setStroke(4, UIConfigMgr.getInstance().getColors().accentColor);
        StateListDrawable tintedStates = new StateListDrawable();

        int[] pressedState = {android.R.attr.state_pressed};
        IconicsDrawable drawable = new IconicsDrawable(view.getContext());
        drawable.icon(icon);
        drawable.color(UIConfigMgr.getInstance().getColors().pressedColor);
        drawable.sizePx((int) view.getResources().getDimension(R.dimen.i8dp));
        tintedStates.addState(pressedState, drawable);

        int[] defaultState = StateSet.WILD_CARD;
        drawable = new IconicsDrawable(view.getContext());
        drawable.icon(icon);
        drawable.color(UIConfigMgr.getInstance().getColors().accentColor);
        drawable.sizePx((int) view.getResources().getDimension(R.dimen.i8dp));
        tintedStates.addState(defaultState, drawable);
        button.setImageDrawable(tintedStates);
    }

    /**
     * The asset travels as a Serializable in the arguments, so the fragment can rebuild it when it
     * is recreated.
     */
    public static AssetDetailBottomSheetDialog newInstance(Asset asset) {
        Bundle args = new Bundle();
        args.putSerializable("ASSET", asset);

        AssetDetailBottomSheetDialog fragment = new AssetDetailBottomSheetDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, the asset stays null.
            this.asset = (Asset) args.getSerializable("ASSET");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Captured by the listeners below so they can dismiss the sheet and reach its activity.
        final AssetDetailBottomSheetDialog dialog = this;

        View view = inflater.inflate(R.layout.layout_asset_detail_bottom_sheet, container, false);
        Helper.setDefaultBackground(view);

        // Load poster
        ArrayList<Image> images = this.asset.images;
        // The primary poster configuration is passed first and the secondary one second.
        String imageUrl = Helper.getImageUrl(images, new DisplayMgr.ImageConfig[]{DisplayMgr.getInstance().getImageConfigs().posterPrimary, DisplayMgr.getInstance().getImageConfigs().posterSecondary});
        ImageLoader.loadImage((ImageView) view.findViewById(R.id.posterView), imageUrl);

        // Load title
        CustomTextView titleView = view.findViewById(R.id.titleView);
        // The title view is used without a null check, unlike the optional views that follow.
        titleView.setText(this.asset.title);

        // Age rating
        TextView ratingView = view.findViewById(R.id.ratingView);
        // Rating and HD badges use the same background structure as the buttons, with a 2 px
        // accent stroke on the first child.
        if (ratingView != null) {
            StateListDrawable drawable = (StateListDrawable) ratingView.getBackground();
            Drawable[] drawableContainerChildren = ((DrawableContainer.DrawableContainerState) drawable.getConstantState()).getChildren();
            GradientDrawable gradientDrawable = (GradientDrawable) drawableContainerChildren[0];
            gradientDrawable.setStroke(2, UIConfigMgr.getInstance().getColors().accentColor);

            // A non-empty rating shows its code, and otherwise the badge is removed from the
            // layout.
            if (!Helper.isEmpty(this.asset.rating)) {
                ratingView.setText(this.asset.rating.code);
                ratingView.setVisibility(TextView.VISIBLE);
            }
            else
                ratingView.setVisibility(TextView.GONE);
        }

        // HD
        TextView hdView = view.findViewById(R.id.hdView);
        if (hdView != null) {
            StateListDrawable drawable = (StateListDrawable) hdView.getBackground();
            Drawable[] drawableContainerChildren = ((DrawableContainer.DrawableContainerState) drawable.getConstantState()).getChildren();
            GradientDrawable gradientDrawable = (GradientDrawable) drawableContainerChildren[0];
            gradientDrawable.setStroke(2, UIConfigMgr.getInstance().getColors().accentColor);

            if (this.asset.isHD) {
                hdView.setText("HD");
                hdView.setVisibility(TextView.VISIBLE);
            }
            else
                hdView.setVisibility(TextView.GONE);
        }

        // Duration
        TextView durationView = view.findViewById(R.id.durationView);
        // When the duration is 0 the view becomes INVISIBLE, which keeps its space; the rating and
        // HD badges use GONE instead.
        if (durationView != null) {
            if(this.asset.duration != 0) {
                DataStore dataStore = DataStore.getInstance();
                durationView.setText((this.asset.duration / 60) + " " + dataStore.translate("_min_"));
                durationView.setVisibility(TextView.VISIBLE);
            }
            else
                durationView.setVisibility(TextView.INVISIBLE);
        }

        // Setup play icon
        ImageButton ibPlay = view.findViewById(R.id.btnPlay);
        if (ibPlay != null) {
            applyIconStyle(view, ibPlay, FaIcon.Icon.fa_play);
            ibPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the asset for playback by id, then dismisses the sheet.
                    NavAssetMgr.getInstance().openAssetForWatch(asset.id);
                    dialog.dismiss();
                }
            });
        }

        // Setup favorite icon
        ImageButton ibFavorite = view.findViewById(R.id.btnFavorite);
        if (ibFavorite != null) {
            applyIconStyle(view, ibFavorite, FaIcon.Icon.fa_heart);
            ibFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result can arrive after the fragment has left its activity. In that case
                    // the callback returns early without a toast or a dismiss. A failure shows no
                    // message but still dismisses.
                    AccountMgr.getInstance().addToContainerByCode("favorites", asset.id, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (dialog.getActivity() == null) {
                                return;
                            }
                            if (isSuccess) {
                                DataStore dataStore = DataStore.getInstance();
                                Toast.makeText(dialog.getActivity(), dataStore.translate("_msg_add_to_favorites_success_"), Toast.LENGTH_SHORT).show();
                            }

                            dialog.dismiss();
                        }
                    });
                }
            });

            // Hide the option if user has not logged-in
            if (AuthMgr.isLoggedIn())
                ibFavorite.setVisibility(View.VISIBLE);
            else
                ibFavorite.setVisibility(View.GONE);
        }

        // Setup playlist icon
        ImageButton ibAdd = view.findViewById(R.id.btnAdd);
        if (ibAdd != null) {
            applyIconStyle(view, ibAdd, FaIcon.Icon.fa_plus);
            ibAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Loads the user's containers tagged "playlists" first. The add-to-playlist
                    // screen opens only if that load succeeds, and the sheet is dismissed either
                    // way.
                    ArrayList<String> tags = new ArrayList<String>() {{
                        add("playlists");
                    }};

                    AccountMgr.getInstance().getContainers(tags, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess)
                                ScreenMgr.getInstance().openScreen(ScreenMgr.Type.ADD_TO_MY_PLAYLIST, asset, false);

                            dialog.dismiss();
                        }
                    });
                }
            });

            // Hide the option if user is not logged-in or not a movie, music, episode or race
            boolean condition = AuthMgr.isLoggedIn()
                    && (asset.type.contentEquals("movie")
                    || asset.type.contentEquals("music")
                    || asset.type.contentEquals("episode")
                    || asset.type.contentEquals("race")
            );

            // asset.type is read only when the user is logged in, thanks to short-circuit
            // evaluation, and it must not be null at that point.
            if (condition)
                ibAdd.setVisibility(View.VISIBLE);
            else
                ibAdd.setVisibility(View.GONE);
        }

        // Setup info icon
        ImageButton ibInfo = view.findViewById(R.id.btnInfo);
        if (ibInfo != null) {
            applyIconStyle(view, ibInfo, FaIcon.Icon.fa_info);
            ibInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Loads the asset's details by id, then dismisses the sheet.
                    NavAssetMgr.getInstance().loadAsset(asset.id);
                    dialog.dismiss();
                }
            });
        }

        return view;
    }
}
