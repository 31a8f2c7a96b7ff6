/*
 * Static helpers used across the app; the class keeps no state of its own, so every method works
 * on its arguments or on shared singletons such as DataStore, UIConfigMgr, TenantMgr, ScreenMgr
 * and AuthMgr. Most of the methods style views from the configured UI colours: toolbars, form
 * fields, switches, link texts and list or button items, nearly all through
 * setBackgroundKeepPadding. initializeApp runs startup: it wires the saved tenant into the API
 * clients, creates the managers, then either restores an offline session or loads the application
 * record and navigation root, checks the app version and navigates. Playback goes from
 * checkLicenseAndPlay into watchOnline, and playOfflineVideo follows the same path from a stored
 * download: each builds metadata, queues it and starts MediaPlayerActivity. The rest is plain
 * selection logic for image URLs, playable videos, durations, device names and deep-link ids, with
 * isEmpty as the shared null-or-empty test.
 */
package tv.galderel.vod.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kyleduo.switchbutton.SwitchButton;
import com.cytavex.hss.HSSAgent;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import tv.galderel.vod.DeodApplication;
import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.auth.SecurityMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.common.MaterialRippleLayout;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.CustomTextView;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
import tv.galderel.vod.components.customViews.TextViewLabel;
import tv.galderel.vod.components.customViews.TextViewMenu;
import tv.galderel.vod.components.customViews.TextViewNoDecoButton;
import tv.galderel.vod.components.customViews.TextViewSecondary;
import tv.galderel.vod.data.ApplicationMgr;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.ContentRefreshApiClient;
import tv.galderel.vod.data.ContentRefreshMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.DownloadRulesMgr;
import tv.galderel.vod.data.EPGEventMgr;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.NavCollectionMgr;
import tv.galderel.vod.data.OfflineModeMgr;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.ApiApplication;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Image;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Size;
import tv.galderel.vod.data.models.api.User;
import tv.galderel.vod.data.models.api.Video;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.data.models.tenant.UserTenantConfig;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.model.MutableMediaMetadata;
import tv.galderel.vod.mediaplayer.playback.QueueManager;
import tv.galderel.vod.mediaplayer.ui.MediaPlayerActivity;
import tv.galderel.vod.mediaplayer.utils.AssetHelper;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.telkomone.vod.R;

/**
 * Holds only the TAG constant, so every method takes the Activity, Context or View it works on as
 * an argument and reads other shared state through singletons.
 */
public class Helper {
    /**
     * Log tag for every Log call here, including those inside initializeApp's nested callbacks,
     * which read it as Helper.TAG.
     */
    private static final String TAG = Helper.class.getSimpleName();

    /**
     * True when the collection's id equals the latest race archive id held by DataStore;
     * collection must be non-null because its id is read directly.
     */
    public static boolean isCurrentCollection(Collection collection) {
        DataStore dataStore = DataStore.getInstance();
        return dataStore.getRaceArchivesLatestId() == collection.id ;
    }

    /**
     * Masks the size bits out of screenLayout and compares them; the size constants rise from
     * SMALL through NORMAL and LARGE to XLARGE, so LARGE and XLARGE count as tablet while
     * UNDEFINED, SMALL and NORMAL do not. Always returns a non-null Boolean.
     */
    public static Boolean isTablet(Context context) {
        return ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Null and zero-length input are rejected before the platform email pattern runs, so the
     * matcher never receives null; the pattern must match the whole sequence, not just part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Matches the whole string against the platform phone pattern; unlike isValidEmail there is no
     * empty check first, so callers pass a non-null string.
     */
    public static boolean isValidPhone(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * The three icon setters differ only in the glyph: each builds a fresh IconicsDrawable tinted
     * with color and sized by the iconFontDp dimension, which getDimension returns in pixels and
     * the cast truncates, so 23.6 px becomes 23.
     */
    public static void setAngleDownIcon(Activity activity, ImageView imageView, int color) {
        IconicsDrawable iconicsDrawable = new IconicsDrawable(activity);
        iconicsDrawable.icon(DeodIcon.Icon.gmd_angle_down);
        iconicsDrawable.color(color);
        iconicsDrawable.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
        imageView.setImageDrawable(iconicsDrawable);
    }

    /**
     * Used by bindItemText for rows whose showArrow flag is set, tinted with the row's text
     * colour.
     */
    public static void setAngleRightIcon(Activity activity, ImageView imageView, int color) {
        IconicsDrawable iconicsDrawable = new IconicsDrawable(activity);
        iconicsDrawable.icon(DeodIcon.Icon.gmd_angle_right);
        iconicsDrawable.color(color);
        iconicsDrawable.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
        imageView.setImageDrawable(iconicsDrawable);
    }

    /**
     * Used by configureMaterialItem for DROPDOWN_THREE_DOT items, tinted with the secondary button
     * text colour.
     */
    public static void setThreeDotIcon(Activity activity, ImageView imageView, int color) {
        IconicsDrawable iconicsDrawable = new IconicsDrawable(activity);
        iconicsDrawable.icon(DeodIcon.Icon.gmd_threedot);
        iconicsDrawable.color(color);
        iconicsDrawable.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
        imageView.setImageDrawable(iconicsDrawable);
    }

    /**
     * Returns a constant true whatever the app state.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Shows an error dialog instead of playing when HSS is not ready or the device is roaming;
     * otherwise it closes the current overlay and hands the video to watchOnline. The checks are
     * exclusive: roaming is tested only after HSS reports ready, so an HSS failure message takes
     * precedence over the roaming one.
     */
    public static void checkLicenseAndPlay(final Activity activity, AssetVideo assetVideo) {
        DeodApplication deodApplication = (DeodApplication) activity.getApplication();
        DataStore dataStore = DataStore.getInstance();

        // Stays null only when every check passes; any non-null value sends control to the dialog
        // branch below instead of playback.
        String error = null;
        // HSS refuses playback when it could not start (e.g. no valid licence): its error code
        // picks the message.
        if (!deodApplication.hssReady) {
            // hssErrorCode picks the text: codes 1 and 2 share one message, 3 and 5 each have
            // their own, and any other code falls to the default message.
            switch (deodApplication.hssErrorCode) {
                case 3: {
                    error = "The evaluation period is over. Request a new license to your Cytavex representative";
                    break;
                }
                case 1:
                case 2:
                {
                    error = "No valid license was found. You won't be able to use HSS features";
                    break;
                }
                case 5: {
                    error = "HSS data is corrupted. Please reinstall";
                    break;
                }
                default: {
                    error = "HSS could not initialize. You won't be able to use its features";
                    break;
                }
            }
        }
        else {
            // The roaming check runs only when HSS is ready.
            if (SecurityMgr.getInstance().isRoaming()) {
                // the service is not available while roaming
                error = dataStore.translate("_msg_service_not_available_in_roaming_");
            }
        }

        // The dialog's single button just cancels it; no playback starts and the overlay stays
        // open behind it.
        if (error != null) {
            Log.e(TAG, "error: " + error);
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
            customAlertDialog.setTitle(dataStore.translate("_Error_"));
            customAlertDialog.setMessage(error);
            customAlertDialog.setPositiveText("Ok");
            // The Dialog is fetched before the listener is attached so the anonymous listener can
            // capture it as a final local and cancel it.
            final Dialog dialog = customAlertDialog.getDialog();
            customAlertDialog.setPositiveClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "positive click");
                            dialog.cancel();
                        }
                    });
            dialog.show();

        }
        else {
            // close the overlay
            ScreenMgr.getInstance().closeOverlay();

            // The overlay is closed before watchOnline runs, which then launches either the
            // YouTube player or MediaPlayerActivity.
            Helper.watchOnline(assetVideo, activity);
        }
    }

    /**
     * Returns the URL of the first size matching a config, trying configs in the order passed, so
     * earlier configs take priority: with configs (A, B), an image matching A's template and size
     * wins even if an image matching B comes first in the list. Templates and scales must match
     * exactly. A null or empty image list, no configs, or no match gives an empty string, never
     * null.
     */
    public static String getImageUrl(ArrayList<Image> images, DisplayMgr.ImageConfig... configs) {
        // The length check covers a call with no configs; a null images list is caught by isEmpty
        // before either loop runs.
        if (!Helper.isEmpty(images) && configs.length > 0) {
            for (DisplayMgr.ImageConfig config : configs) {
                for (Image image : images) {
                    if (image.template.contentEquals(config.tmpl)) {
                        for (Size size : image.sizes) {
                            if (size.scale.contentEquals(config.size)) {
                                return size.url;
                            }
                        }
                    }
                }
            }
        }
        // The empty string is the not-found value; setAssetImageUrl stores it in imgUrl unchanged.
        return "";
    }

    /**
     * Sends text through the system share chooser as plain text; every space is removed first, so
     * "a b c" is shared as "abc", and the subject extra is a fixed string.
     */
    public static void shareText(Activity activity, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject test");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text.replace(" ",""));
        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Applies the configured background colour through setBackgroundKeepPadding so the view's
     * layout padding survives the swap.
     */
    public static void setDefaultBackground(View view) {
        UIConfigMgr uiMgr = UIConfigMgr.getInstance();

        Helper.setBackgroundKeepPadding(view, new ColorDrawable(uiMgr.getColors().backgroundColor));
    }

    /**
     * Padding is read before the background changes because setting a background can replace the
     * view's padding with the drawable's own; the saved values plus the drawable's insets are
     * written back afterwards. Example: a view padded 8 px on the left given a drawable with 4 px
     * of left padding ends with 12 px. Calling it again with a padded drawable adds that padding
     * once more.
     */
    @TargetApi(16)
    public static void setBackgroundKeepPadding(View view, Drawable drawable) {
        // Keep the view's padding when replacing its background.
        final Rect paddingBounds = new Rect();
        // getPadding fills the rect with the drawable's own insets, or zeros when it has none, as
        // a ColorDrawable does.
        drawable.getPadding(paddingBounds);

        final int paddingTop = view.getPaddingTop() + paddingBounds.top;
        final int paddingLeft = view.getPaddingLeft() + paddingBounds.left;
        final int paddingRight = view.getPaddingRight() + paddingBounds.right;
        final int paddingBottom = view.getPaddingBottom() + paddingBounds.bottom;

        // Below Jelly Bean (API 16) only the older setBackgroundDrawable exists; the TargetApi
        // annotation lets setBackground compile for the newer branch.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        }
        else {
            view.setBackground(drawable);
        }
        // Runs last so it overrides whatever padding the background call left on the view.
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Adds a divider between vertical list rows, shaped by the divider_transparent resource and
     * recoloured with the configured divider colour; the cast requires that resource to inflate to
     * a GradientDrawable.
     */
    public static void addDividerDecoration(Activity activity, RecyclerView mRecyclerView) {
        GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(
                activity.getResources(),
                R.drawable.divider_transparent,
                null);
        gradientDrawable.setColor(UIConfigMgr.getInstance().getColors().dividerColor);
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(gradientDrawable);
        mRecyclerView.addItemDecoration(itemDecoration);

    }

    /**
     * Channels use only the channel image config; every other asset type tries assetImage first
     * and then assetImageFallback, following getImageUrl's order. asset.type must be non-null, and
     * imgUrl ends up empty when nothing matches.
     */
    public static void setAssetImageUrl(Asset asset) {
        if (asset.type.contentEquals("channel")) {
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageConfigs().channelImage);
        }
        else {
            asset.imgUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageConfigs().assetImage,
                    DisplayMgr.getInstance().getImageConfigs().assetImageFallback);
        }
    }

    /**
     * Fills each of the up to three text views the caller assigned: null or empty text is shown as
     * an empty string, the text takes item.textColor, and the view is made visible; views left
     * null are skipped, so set textColor and the views first. The arrow lives inside flButton,
     * which every item layout passed here must contain along with imgRightArrow.
     */
    public static void bindItemText(Activity activity, MaterialItem item) {
        if (item.firstView != null) {
            item.firstView.setText(Helper.isEmpty(item.firstText) ? "" : item.firstText);
            item.firstView.setTextColor(item.textColor);
            item.firstView.setVisibility(View.VISIBLE);
        }
        if (item.secondView != null) {
            item.secondView.setText(Helper.isEmpty(item.secondText) ? "" : item.secondText);
            item.secondView.setTextColor(item.textColor);
            item.secondView.setVisibility(View.VISIBLE);
        }
        if (item.thirdView != null) {
            item.thirdView.setText(Helper.isEmpty(item.thirdText) ? "" : item.thirdText);
            item.thirdView.setTextColor(item.textColor);
            item.thirdView.setVisibility(View.VISIBLE);
        }
        FrameLayout flButton = (FrameLayout) item.itemView.findViewById(R.id.flButton);
        ImageView imgRightArrow = (ImageView) flButton.findViewById(R.id.imgRightArrow);
        // GONE rather than INVISIBLE, so the arrow takes no space in the row when it is off.
        if (item.showArrow) {
            Helper.setAngleRightIcon(activity, imgRightArrow, item.textColor);
            imgRightArrow.setVisibility(View.VISIBLE);
        }
        else {
            imgRightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Before Marshmallow (API 23) only the overload that takes a Context exists; from API 23 on
     * the single-argument form is used.
     */
    @TargetApi(23)
    public static void  applyTextAppearance(Context context, CustomTextView textView, int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, resId);
        }
        else {
            textView.setTextAppearance(resId);
        }
    }

    /**
     * Non-cancelable, so the OK button is the only way out: it closes the current ScreenMgr screen
     * and cancels the dialog, and when finishActivity is true it also finishes the activity and
     * sends the user to the home launcher. finishActivity is unboxed inside the listener, so it
     * must not be null.
     */
    public static void showFatalErrorDialog(final Activity activity, String error, final Boolean finishActivity) {
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setTitle("Error");
        customAlertDialog.setMessage(error);
        customAlertDialog.setPositiveText("Ok");
        final Dialog dialog = customAlertDialog.getDialog();
        dialog.setCancelable(false);
        customAlertDialog.setPositiveClick(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScreenMgr.getInstance().closeScreen();
                        dialog.cancel();
                        if (finishActivity) {
                            activity.finish();
                            // ACTION_MAIN with CATEGORY_HOME resolves to the launcher; NEW_TASK
                            // with CLEAR_TASK start it in a fresh task instead of on top of this
                            // activity.
                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                            homeIntent.addCategory( Intent.CATEGORY_HOME );
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(homeIntent);
                        }
                    }
                });
        dialog.show();

    }

    /**
     * Styles the fixed activation-code block found under root (llActivationCode, lblActivationCode
     * and etActivationCode) and returns the field for the caller to read. Input is numeric only,
     * the hint colour is the stroke colour at half its alpha, and the block gets a rounded outline
     * from Const's corner radius and stroke width.
     */
    public static EditTextFormField setupActivationCodeField(final Activity activity, View root) {
        UIColors colors = UIConfigMgr.getInstance().getColors();
        DataStore dataStore = DataStore.getInstance();

        LinearLayout llActivationCode = (LinearLayout) root.findViewById(R.id.llActivationCode);

        llActivationCode.setBackgroundColor(colors.formFieldColor);

        TextViewLabel lblActivationCode = (TextViewLabel) llActivationCode.findViewById(R.id.lblActivationCode);
        lblActivationCode.setText(dataStore.translate(dataStore.translate("_activation_code_")));
        final EditTextFormField etActivationCode = (EditTextFormField) llActivationCode.findViewById(R.id.etActivationCode);

        etActivationCode.setInputType(InputType.TYPE_CLASS_NUMBER);

        // withAlpha scales the existing alpha, so an opaque stroke colour with alpha 255 gives a
        // hint alpha of round(127.5) = 128.
        etActivationCode.setHintTextColor(Helper.withAlpha(colors.formFieldStrokeColor, 0.5f));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(Const.getCornerRadius());
        gradientDrawable.setStroke(Const.getStrokeWidth(), UIConfigMgr.getInstance().getColors().formFieldStrokeColor);
        llActivationCode.setBackground(gradientDrawable);

        // Any key that reaches the field before the IME, such as back closing the keyboard, drops
        // its focus; returning false lets the key continue to normal handling.
        etActivationCode.setKeyImeChangeListener(new EditTextFormField.KeyImeChange() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                etActivationCode.clearFocus();
                return false;
            }
        });
        // On the Done action the soft keyboard is toggled, which hides it while it is showing, and
        // focus is cleared; returning false still lets the default Done handling run.
        etActivationCode.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, 0);
                            etActivationCode.clearFocus();
                        }
                        return false;
                    }
                }
        );
        return etActivationCode;
    }

    /**
     * Resolves the three views by name from key: key "Email" looks up the ids llEmail, lblEmail
     * and etEmail in this package. getIdentifier returns 0 for a missing name; only the label may
     * be absent, because the container and the field are dereferenced. lblKey is a DataStore
     * translation key, and the field is always set to masked password text input whatever the key.
     */
    public static EditTextFormField setupFormField(final Activity activity, View root, String key, String lblKey) {
        UIColors colors = UIConfigMgr.getInstance().getColors();
        DataStore dataStore = DataStore.getInstance();

        int llResId = activity.getResources().getIdentifier("ll" + key, "id", activity.getPackageName());
        int lblResId = activity.getResources().getIdentifier("lbl" + key, "id", activity.getPackageName());
        int etResId = activity.getResources().getIdentifier("et" + key, "id", activity.getPackageName());

        LinearLayout llName = (LinearLayout) root.findViewById(llResId);

        llName.setBackgroundColor(colors.formFieldColor);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(Const.getCornerRadius());
        gradientDrawable.setStroke(Const.getStrokeWidth(), UIConfigMgr.getInstance().getColors().formFieldStrokeColor);
        llName.setBackground(gradientDrawable);

        // An id of 0 means no view with that name exists, so forms without a label skip it.
        if (lblResId != 0) {
            TextViewLabel lblName = (TextViewLabel) llName.findViewById(lblResId);
            lblName.setText(dataStore.translate(lblKey));
        }

        // Same pre-IME and Done handling as the activation field: focus drops when the keyboard
        // goes away or Done is pressed.
        final EditTextFormField etName = (EditTextFormField) llName.findViewById(etResId);
        etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etName.setKeyImeChangeListener(new EditTextFormField.KeyImeChange() {
                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    etName.clearFocus();
                    return false;
                }
            });
        etName.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, 0);
                            etName.clearFocus();
                        }
                        return false;
                    }
                }
        );
        return etName;
    }

    /**
     * Same lookup and styling as setupFormField, but the layout's input type is left alone and a
     * translated hint is added: the hint key is "_hint" followed by hintKey, so hintKey "_name_"
     * reads "_hint_name_". hintKey also supplies the label text.
     */
    public static EditTextFormField setupFormFieldWithHint(final Activity activity, View root,
                                                           String key, String hintKey) {
        UIColors colors = UIConfigMgr.getInstance().getColors();
        DataStore dataStore = DataStore.getInstance();

        int llResId = activity.getResources().getIdentifier("ll" + key, "id", activity.getPackageName());
        int lblResId = activity.getResources().getIdentifier("lbl" + key, "id", activity.getPackageName());
        int etResId = activity.getResources().getIdentifier("et" + key, "id", activity.getPackageName());

        LinearLayout llName = (LinearLayout) root.findViewById(llResId);

        llName.setBackgroundColor(colors.formFieldColor);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(Const.getCornerRadius());
        gradientDrawable.setStroke(Const.getStrokeWidth(), UIConfigMgr.getInstance().getColors().formFieldStrokeColor);
        llName.setBackground(gradientDrawable);

        if (lblResId != 0) {
            TextViewLabel lblName = (TextViewLabel) llName.findViewById(lblResId);
            lblName.setText(dataStore.translate(hintKey));
        }

        final EditTextFormField etName = (EditTextFormField) llName.findViewById(etResId);
        etName.setHint(dataStore.translate("_hint" + hintKey));
        etName.setKeyImeChangeListener(new EditTextFormField.KeyImeChange() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                etName.clearFocus();
                return false;
            }
        });
        etName.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, 0);
                            etName.clearFocus();
                        }
                        return false;
                    }
                }
        );
        return etName;
    }

    /**
     * Builds a localized duration from whole seconds, putting a space before each number and
     * before each unit, and skipping any unit that is zero: 3725 gives " 1 " plus the _hour_ text,
     * " 2 " plus _minutes_, and " 5 " plus _seconds_, with a leading space. The singular key is
     * used only for exactly 1. Zero, and any negative input, whose parts are then all at most
     * zero, return the empty string.
     */
    public static String formatDuration(int inSeconds) {
        String formatedDurationStr = "";
        // Remainder and division split the total: 3725 % 60 = 5 seconds, (3725 / 60) % 60 = 62 %
        // 60 = 2 minutes, 3725 / 3600 = 1 hour; hours have no upper bound, so 90000 gives 25
        // hours.
        int seconds = inSeconds % 60;
        int minutes = (inSeconds / 60) % 60;
        int hours = inSeconds / 3600;

        DataStore dataStore = DataStore.getInstance();

        if (hours > 0) {
            formatedDurationStr = formatedDurationStr
                    + " "
                    + String.valueOf(hours)
                    + " "
                    + (hours == 1 ? dataStore.translate("_hour_") : dataStore.translate("_hours_"));
        }

        if (minutes > 0) {
            formatedDurationStr = formatedDurationStr
                    + " "
                    + String.valueOf(minutes)
                    + " "
                    + (minutes == 1 ? dataStore.translate("_minute_") : dataStore.translate("_minutes_"));
        }

        if (seconds > 0) {
            formatedDurationStr = formatedDurationStr
                    + " "
                    + String.valueOf(seconds)
                    + " "
                    + (seconds == 1 ? dataStore.translate("_second_") : dataStore.translate("_seconds_"));
        }

        return formatedDurationStr;
    }

    /**
     * Multiplies the colour's current alpha by percent and rounds, keeping red, green and blue:
     * 0xFF112233 with 0.5 gives alpha round(127.5) = 128. percent is expected between 0 and 1 so
     * the new alpha stays within 0 to 255.
     */
    public static int withAlpha(int color, float percent) {
        final int newAlpha = Math.round(Color.alpha(color) * percent);

        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);

        return Color.argb(newAlpha, red, green, blue);
    }

    // Upper-cases the first letter of each word.
    private static String capitalizeWords(String model) {
        // Null and empty input are returned unchanged.
        if (TextUtils.isEmpty(model)) {
            return model;
        }
        char[] chars = model.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        // capitalizeNext is set by whitespace and consumed by the next letter, so non-letters in
        // between pass through: "abc def" gives "Abc Def", "1abc" gives "1Abc", and later letters
        // in a word keep their case.
        for (char c : chars) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Plays a finished download: the id looks up the download in HSSAgent's download manager,
     * whose serializable extra must be the DownloadableVideoData stored with it, and its
     * AssetVideo becomes metadata tagged with that id. From there it follows watchOnline's
     * non-YouTube path, logging "watch-offline" instead of "watch".
     */
    public static void playOfflineVideo(long id, Activity activity) {
        DownloadableVideoData downloadableVideoData = (DownloadableVideoData) HSSAgent.getDownloadManager().getDownload(id).getSerializableExtra();
        AssetVideo assetVideo = downloadableVideoData.assetVideo;
        MutableMediaMetadata metadata = AssetHelper.buildMetadata(assetVideo, null, null, null, id);
        // Null metadata means nothing can be queued; OK on the error dialog closes the current
        // screen as well as the dialog.
        if (metadata == null) {
            final DataStore dataStore = DataStore.getInstance();
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
            customAlertDialog.setTitle(dataStore.translate("_Error_"));
            customAlertDialog.setMessage(dataStore.translate("_msg_metadata_is_null_"));
            customAlertDialog.setPositiveText(dataStore.translate("_Ok_"));
            final Dialog dialog = customAlertDialog.getDialog();
            customAlertDialog.setPositiveClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "positive click");
                            ScreenMgr.getInstance().closeScreen();
                            dialog.cancel();
                        }
                    });
            dialog.show();
        }
        else {
            // The metadata is added to MediaProvider before the queue is built from its mediaId,
            // and both happen before the player activity is started.
            MediaProvider.getInstance().addToPlaylist(metadata);
            QueueManager.getInstance().setQueueFromMusic(metadata.mediaId);
            logAnalyticsEvent(activity, assetVideo.videoRole, "watch-offline", assetVideo.name, assetVideo.id);
            // Start full screen player!
            activity.startActivity(new Intent(activity, MediaPlayerActivity.class));
            // play is sent through the media controller attached to the calling activity, right
            // after the player activity has been requested.
            MediaControllerCompat.getMediaController(activity)
                    .getTransportControls()
                    .play();
        }
    }

    /**
     * Startup sequence for the given activity. It restores the saved tenant choice, points both
     * API clients at the partner URL and creates the managers. Offline with cached data, it
     * restores the saved user and opens HOME after a short delay; otherwise it loads the
     * application record, then the navigation root, and compares versions to choose between a
     * forced-update dialog, an optional-update dialog or going straight to HOME.
     */
    public static void initializeApp(final FragmentActivity activity) {
        final DataStore dataStore = DataStore.getInstance();
        TenantMgr tenantMgr = TenantMgr.getInstance();
        // The saved country and partner become both the selected and the active values;
        // readUserTenantConfig must return a config whose partner is non-null, since partner.url
        // is read next.
        UserTenantConfig userTenantConfig = tenantMgr.readUserTenantConfig();
        tenantMgr.setSelectedCountry(userTenantConfig.country);
        tenantMgr.setActiveCountry(userTenantConfig.country);
        tenantMgr.setSelectedPartner(userTenantConfig.partner);
        tenantMgr.setActivePartner(userTenantConfig.partner);
        // partner.url becomes the base URI for DeodApiClient and ContentRefreshApiClient before
        // any manager is created, so the requests below go to the saved tenant.
        DeodApiClient.setTenantUri(userTenantConfig.partner.url);
        ContentRefreshApiClient.setTenantUri(userTenantConfig.partner.url);
        // The managers are created here, before the getInstance calls below reach ApplicationMgr,
        // OfflineModeMgr, CollectionMgr and NavAssetMgr.
        new ApplicationMgr(activity);
        new ContentRefreshMgr(activity);
        new CollectionMgr(activity);
        new NavCollectionMgr(activity);
        new NavAssetMgr(activity);
        new AuthMgr(activity);
        new AccountMgr(activity);
        new OfflineModeMgr(activity);
        new EPGEventMgr(activity);
        new DownloadRulesMgr(activity);
        // The offline start needs both no connection and cached data; with a connection, or with
        // no connection and no cache, the online path below runs.
        if (!Connectivity.isOnline(activity) && OfflineModeMgr.getInstance().isOfflineDataAvailable()) {
            // Load the user from prefs
            AuthMgr.setUser(UserDataMgr.getInstance().loadUser(activity));
            Helper.setupLiveMenuItems(activity);
            // new Handler() binds to the calling thread's Looper, so the HOME navigation runs on
            // that thread 500 ms later, after the live menu items have been set up.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.HOME, null, false);
                        }
                    },
                    500);
        }
        else {
            // Everything after this is asynchronous: the navigation root is requested only after
            // the application record loads, and the version check runs only once the root
            // collection arrives. A failure at either step only logs, so no screen is opened.
            ApplicationMgr.getInstance().initialize(
                    new ApplicationMgr.OnGetApplication() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                CollectionMgr.getInstance().loadNavigationRoot(
                                        new CollectionMgr.OnCompleteListener() {
                                            @Override
                                            public void onComplete(Collection collection) {
                                                if (collection != null) {
                                                    Log.d(Helper.TAG, "OnGetNavRoot success");
                                                    // check for new versions!
                                                    ApiApplication application = ApplicationMgr.getInstance().getApplication();
                                                    // The version check runs only when newVersion,
                                                    // version and forceUpdate are all present; isEmpty
                                                    // receives forceUpdate boxed, so it counts as
                                                    // present whenever it is non-null.
                                                    if (!Helper.isEmpty(application.newVersion)
                                                        && !Helper.isEmpty(application.version)
                                                        && !Helper.isEmpty(application.forceUpdate))
                                                    {
                                                        // Versions are compared as exact strings, so any
                                                        // difference counts as a new version whichever is
                                                        // higher: "1.2" against "1.10" still triggers the
                                                        // dialog.
                                                        if (!application.version.contentEquals(application.newVersion)
                                                            && application.forceUpdate)
                                                        {
                                                            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                                                            customAlertDialog.setTitle(dataStore.translate("_msg_title_new_version_available_"));
                                                            customAlertDialog.setMessage(dataStore.translate("_msg_new_version_available_"));
                                                            customAlertDialog.setNegativeText(dataStore.translate("_Exit_"));
                                                            customAlertDialog.setPositiveText(dataStore.translate("_Update_Now_"));
                                                            final Dialog dialog = customAlertDialog.getDialog();
                                                            // Outside touches are ignored, so the dialog closes
                                                            // only through its buttons or the key listener
                                                            // below.
                                                            dialog.setCanceledOnTouchOutside(false);
                                                            customAlertDialog.setNegativeClick(
                                                                    new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            dialog.dismiss();
                                                                            activity.finish();
                                                                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                                                            homeIntent.addCategory( Intent.CATEGORY_HOME );
                                                                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                            activity.startActivity(homeIntent);
                                                                        }
                                                                    });
                                                            // Returning true consumes every key; back does the
                                                            // same as Exit, finishing the activity and opening
                                                            // the home launcher.
                                                            dialog.setOnKeyListener(
                                                                    new DialogInterface.OnKeyListener() {
                                                                        @Override
                                                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                                                dialog.dismiss();
                                                                                activity.finish();
                                                                                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                                                                homeIntent.addCategory( Intent.CATEGORY_HOME );
                                                                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                activity.startActivity(homeIntent);
                                                                            }
                                                                            return true;
                                                                        }
                                                                    }
                                                            );
                                                            // Update Now finishes the activity and opens the
                                                            // store page through the market scheme; when no app
                                                            // handles that scheme, the ActivityNotFoundException
                                                            // branch opens the web store page instead.
                                                            customAlertDialog.setPositiveClick(
                                                                    new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            dialog.dismiss();
                                                                            try {
                                                                                activity.finish();
                                                                                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                                                                homeIntent.addCategory( Intent.CATEGORY_HOME );
                                                                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                activity.startActivity(new Intent(
                                                                                        Intent.ACTION_VIEW,
                                                                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                                                                            }
                                                                            catch (ActivityNotFoundException anfe) {
                                                                                activity.startActivity(
                                                                                        new Intent(
                                                                                                Intent.ACTION_VIEW,
                                                                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                                                                        + activity.getPackageName())));
                                                                            }

                                                                        }
                                                                    });
                                                            dialog.show();
                                                        }
                                                        else if (!application.version.contentEquals(application.newVersion)) {
                                                            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                                                            customAlertDialog.setTitle(dataStore.translate("_msg_title_new_version_available_"));
                                                            customAlertDialog.setMessage(dataStore.translate("_msg_new_version_available_"));
                                                            customAlertDialog.setNegativeText(dataStore.translate("_Update_Later_"));
                                                            customAlertDialog.setPositiveText(dataStore.translate("_Update_Now_"));
                                                            final Dialog dialog = customAlertDialog.getDialog();
                                                            dialog.setCanceledOnTouchOutside(false);
                                                            customAlertDialog.setNegativeClick(
                                                                    new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            dialog.dismiss();
                                                                            // Live menu items are set up before HOME opens, as
                                                                            // in every path into HOME here.
                                                                            Helper.setupLiveMenuItems(activity);
                                                                            ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.HOME, null, false);
                                                                        }
                                                                    });
                                                            dialog.setOnKeyListener(
                                                                    new DialogInterface.OnKeyListener() {
                                                                        @Override
                                                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                                                dialog.dismiss();
                                                                                Helper.setupLiveMenuItems(activity);
                                                                                ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.HOME, null, false);
                                                                            }
                                                                            return true;
                                                                        }
                                                                    }
                                                            );
                                                            customAlertDialog.setPositiveClick(
                                                                    new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            dialog.dismiss();
                                                                            try {
                                                                                activity.finish();
                                                                                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                                                                homeIntent.addCategory( Intent.CATEGORY_HOME );
                                                                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                activity.startActivity(new Intent(
                                                                                        Intent.ACTION_VIEW,
                                                                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                                                                            }
                                                                            catch (ActivityNotFoundException anfe) {
                                                                                activity.startActivity(
                                                                                        new Intent(
                                                                                                Intent.ACTION_VIEW,
                                                                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                                                                        + activity.getPackageName())));
                                                                            }

                                                                        }
                                                                    });
                                                            dialog.show();
                                                        }
                                                        else {
                                                            // Up to date: HOME opens first, then a pending deep
                                                            // link is consumed; START is pushed on top only for
                                                            // a signed-out user with no search id.
                                                            Helper.setupLiveMenuItems(activity);
                                                            ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.HOME, null, false);

                                                            DeodApplication deodApplication = (DeodApplication) activity.getApplication();
                                                            Integer searchId = null;

                                                            // pendingSearchUri is cleared after one look, so the
                                                            // link is handled only once even when it yields no
                                                            // id.
                                                            if (deodApplication.pendingSearchUri != null) {
                                                                searchId = Helper.parseSearchIdFromUri(tenantMgr.getActivePartner(), deodApplication.pendingSearchUri);
                                                                if (searchId != null) {
                                                                    // at least try to pull the involved asset if not already present
                                                                    NavAssetMgr.getInstance().loadAsset(searchId);
                                                                }
                                                                deodApplication.pendingSearchUri = null;
                                                            }
                                                            // A parsed search id keeps a signed-out user on HOME
                                                            // instead of sending them to START.
                                                            if (!AuthMgr.isLoggedIn() && searchId == null) {
                                                                ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.START, null, false);
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        // Version fields missing: the same path as the
                                                        // up-to-date branch, with the same deep-link
                                                        // handling.
                                                        Helper.setupLiveMenuItems(activity);
                                                        ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.HOME, null, false);

                                                        DeodApplication deodApplication = (DeodApplication) activity.getApplication();
                                                        Integer searchId = null;

                                                        if (deodApplication.pendingSearchUri != null) {
                                                            searchId = Helper.parseSearchIdFromUri(tenantMgr.getActivePartner(), deodApplication.pendingSearchUri);
                                                            if (searchId != null) {
                                                                // at least try to pull the involved asset if not already present
                                                                NavAssetMgr.getInstance().loadAsset(searchId);
                                                            }
                                                            deodApplication.pendingSearchUri = null;
                                                        }
                                                        if (!AuthMgr.isLoggedIn() && searchId == null) {
                                                            ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.START, null, false);
                                                        }
                                                    }
                                                }
                                                else {
                                                    Log.d(Helper.TAG, "OnGetNavRoot failed");
                                                }
                                            }
                                        });
                                // Logged as soon as the root request has been sent, before its
                                // result arrives.
                                Log.d(Helper.TAG, "OnGetApplication success");
                            }
                            else {
                                Log.d(Helper.TAG, "OnGetApplication failed");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Picks one of two playback routes by identifier, which must be non-null. YouTube videos go to
     * the standalone YouTube player, using the last path segment of streamUrl as the video id; an
     * empty streamUrl does nothing. All others become queue metadata built from the video's track
     * category and number, are logged as a "watch" event and play in MediaPlayerActivity.
     */
    public static void watchOnline(AssetVideo assetVideo, Activity activity) {
        Log.d(TAG, "watchOnline:assetVideo.id: " + assetVideo.id);
        Log.d(TAG, "watchOnline:assetVideo.streamUrl: " + assetVideo.streamUrl);
        Log.d(TAG, "watchOnline:assetVideo.videoRole: " + assetVideo.videoRole);

        if (assetVideo.identifier.contentEquals("youtube")) {
            // Youtube video
            if (!Helper.isEmpty(assetVideo.streamUrl)) {
                // Everything after the last "/" is the id: a streamUrl ending "/abc123" gives
                // "abc123", and one with no slash is used whole since lastIndexOf returns -1.
                String videoId = assetVideo.streamUrl.substring(assetVideo.streamUrl.lastIndexOf('/') + 1);
                // After the id come a start time of 0 ms, autoplay on and lightbox mode off; the
                // developer key is read from the string resources.
                Intent intent =
                        YouTubeStandalonePlayer.createVideoIntent(activity,
                                activity.getResources().getString(R.string.youTubeDeveloperKey), videoId, 0, true, false);
                activity.startActivity(intent);
            }
        }
        else {
            MutableMediaMetadata metadata =
                    AssetHelper.createMetadata(assetVideo, assetVideo.getTrackCategoryValue(),
                            assetVideo.getTrackNumber());

            // Same error dialog as playOfflineVideo: OK closes the current screen and then the
            // dialog.
            if (metadata == null) {
                final DataStore dataStore = DataStore.getInstance();
                final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                customAlertDialog.setTitle(dataStore.translate("_Error_"));
                customAlertDialog.setMessage(dataStore.translate("_msg_metadata_is_null_"));
                customAlertDialog.setPositiveText(dataStore.translate("_Ok_"));
                final Dialog dialog = customAlertDialog.getDialog();
                customAlertDialog.setPositiveClick(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "positive click");
                                ScreenMgr.getInstance().closeScreen();
                                dialog.cancel();
                            }
                        });
                dialog.show();

            }
            else {
                // The item is added to MediaProvider, the queue is built around its mediaId, and
                // the event is logged with videoRole as its category, all before the player
                // starts.
                MediaProvider.getInstance().addToPlaylist(metadata);
                QueueManager.getInstance().setQueueFromMusic(metadata.mediaId);
                logAnalyticsEvent(activity, assetVideo.videoRole, "watch", assetVideo.name, assetVideo.id);
                // Start full screen player!
                activity.startActivity(new Intent(activity, MediaPlayerActivity.class));
                MediaControllerCompat.getMediaController(activity)
                        .getTransportControls()
                        .play();
            }
        }
    }

    /**
     * Styles the toolbar inside rootView and wires the requested icons. With a title the title
     * text shows and the logo hides; with a null title the logo shows. Icons are handled in the
     * order given, each revealing and wiring its own container, so a container stays as the layout
     * defines it unless its icon is passed.
     */
    public static void setupToolbar(final Activity activity, View rootView, String title, final Menu.Icon... icons) {
        final TenantMgr tenantMgr = TenantMgr.getInstance();
        RelativeLayout rlTitle = (RelativeLayout) rootView.findViewById(R.id.rlTitle);
        if (rlTitle != null) {
            rlTitle.setBackgroundColor(UIConfigMgr.getInstance().getColors().toolbarColor);
        }
        TextView txtTitle = (TextViewMenu) rlTitle.findViewById(R.id.txtTitle);

        if (txtTitle != null) {
            txtTitle.setSelected(true);
            txtTitle.setTextColor(UIConfigMgr.getInstance().getColors().toolbarTextColor);
        }

        ImageView imgLogo = (ImageView) rootView.findViewById(R.id.imgLogo);

        // The logo is set only when an active partner exists: a URI saved under "title_logo" in
        // the "DEOD" preferences wins, otherwise the partner's appLogo is loaded over a
        // transparent background.
        if (tenantMgr.getActivePartner() != null) {
            SharedPreferences preferences = activity.getSharedPreferences("DEOD", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String imagURI = preferences.getString("title_logo",null);
            if(imagURI != null) {
                Uri selectedImage = Uri.parse(imagURI);
                imgLogo.setImageURI(selectedImage);
                Log.d("--> URI preferences", selectedImage.toString());
            }else{
                ImageLoader.loadImageWithBackground(imgLogo, tenantMgr.getActivePartner().appLogo, activity.getResources().getColor(R.color.transparent));
                Log.d("--> URI online ","");
            }
        }
        if (title != null) {
            txtTitle.setText(title);
            txtTitle.setVisibility(View.VISIBLE);
            imgLogo.setVisibility(View.GONE);
        } else {
            txtTitle.setVisibility(View.GONE);
            imgLogo.setVisibility(View.VISIBLE);
        }

        // Calling with no icons passes an empty array, so the loop just does not run; null arrives
        // only when passed explicitly.
        if (icons != null) {
            for (Menu.Icon icon : icons) {
                switch (icon) {
                    case IC_BACK: {
                        final RelativeLayout rlBack = (RelativeLayout) rootView.findViewById(R.id.rlImgBack);
                        final ImageView imgBack = (ImageView) rlBack.findViewById(R.id.imgBack);
                        // State order matters: a StateListDrawable uses the first state set that
                        // matches, and the empty set matches every state, so the pressed entry
                        // must be added first or it would never show. The same order is used for
                        // every icon here and for the GRID_TITLE arrow.
                        StateListDrawable stateListDrawable = new StateListDrawable();
                        // for pressed state...
                        int[] pressedStateSet = new int[] {android.R.attr.state_pressed};
                        IconicsDrawable iconicsDrawablePressed = new IconicsDrawable(activity);
                        iconicsDrawablePressed.icon(DeodIcon.Icon.gmd_left_arrow);
                        iconicsDrawablePressed.color(UIConfigMgr.getInstance().getColors().toolbarPressedColor);
                        iconicsDrawablePressed.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                        stateListDrawable.addState(pressedStateSet, iconicsDrawablePressed);

                        // for non-pressed state
                        int[] nonPressedStateSet = new int[] {};
                        IconicsDrawable iconicsDrawableNormal = new IconicsDrawable(activity);
                        iconicsDrawableNormal.icon(DeodIcon.Icon.gmd_left_arrow);
                        iconicsDrawableNormal.color(UIConfigMgr.getInstance().getColors().toolbarTextColor);
                        iconicsDrawableNormal.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                        stateListDrawable.addState(nonPressedStateSet, iconicsDrawableNormal);

                        imgBack.setImageDrawable(stateListDrawable);
                        rlBack.setVisibility(View.VISIBLE);
                        // Back closes the innermost thing first: after hiding the keyboard, an
                        // open drawer closes; failing that, a sub-screen closes; only then does
                        // ScreenMgr go back.
                        rlBack.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(TAG, "rlImgBack");
                                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(activity.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
                                        if (ScreenMgr.getInstance().hasDrawerOpen()) {
                                            ScreenMgr.getInstance().closeDrawer();
                                        }
                                        else if (ScreenMgr.getInstance().hasSubScreen()) {
                                            ScreenMgr.getInstance().closeSubScreen();
                                        }
                                        else {
                                            ScreenMgr.getInstance().goBack();
                                        }
                                    }
                                }
                        );
                        break;
                    }
                    case IC_MENU: {
                        final RelativeLayout rlMenu = (RelativeLayout) rootView.findViewById(R.id.rlImgMenu);
                        final ImageView imgMenu = (ImageView) rlMenu.findViewById(R.id.imgMenu);
                        StateListDrawable stateListDrawable = new StateListDrawable();

                        // for pressed state...
                        int[] pressedStateSet = new int[] {android.R.attr.state_pressed};
                        IconicsDrawable iconicsDrawablePressed = new IconicsDrawable(activity);
                        iconicsDrawablePressed.icon(DeodIcon.Icon.gmd_menu);
                        iconicsDrawablePressed.color(UIConfigMgr.getInstance().getColors().toolbarPressedColor);
                        iconicsDrawablePressed.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                        stateListDrawable.addState(pressedStateSet, iconicsDrawablePressed);

                        // for non-pressed state
                        int[] nonPressedStateSet = new int[] {};
                        IconicsDrawable iconicsDrawableNormal = new IconicsDrawable(activity);
                        iconicsDrawableNormal.icon(DeodIcon.Icon.gmd_menu);
                        iconicsDrawableNormal.color(UIConfigMgr.getInstance().getColors().toolbarTextColor);
                        iconicsDrawableNormal.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                        stateListDrawable.addState(nonPressedStateSet, iconicsDrawableNormal);

                        imgMenu.setImageDrawable(stateListDrawable);
                        rlMenu.setVisibility(View.VISIBLE);
                        rlMenu.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(TAG, "rlImgMenu");
                                        // Opens the menu screen directly, without hiding the
                                        // keyboard or checking drawers.
                                        ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.MENU, null, false);
                                    }
                                }
                        );
                        break;
                    }
                    case IC_CLOSE: {
                        final RelativeLayout rlClose = (RelativeLayout) rootView.findViewById(R.id.rlImgClose);
                        final ImageView imgClose = (ImageView) rlClose.findViewById(R.id.imgClose);
                        StateListDrawable stateListDrawable = new StateListDrawable();

                        // for pressed state...
                        int[] pressedStateSet = new int[] {android.R.attr.state_pressed};
                        IconicsDrawable iconicsDrawablePressed = new IconicsDrawable(activity);
                        iconicsDrawablePressed.icon(DeodIcon.Icon.gmd_exit);
                        iconicsDrawablePressed.color(UIConfigMgr.getInstance().getColors().toolbarPressedColor);
                        iconicsDrawablePressed.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                        stateListDrawable.addState(pressedStateSet, iconicsDrawablePressed);

                        // for non-pressed state
                        int[] nonPressedStateSet = new int[] {};
                        IconicsDrawable iconicsDrawableNormal = new IconicsDrawable(activity);
                        iconicsDrawableNormal.icon(DeodIcon.Icon.gmd_exit);
                        iconicsDrawableNormal.color(UIConfigMgr.getInstance().getColors().toolbarTextColor);
                        iconicsDrawableNormal.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                        stateListDrawable.addState(nonPressedStateSet, iconicsDrawableNormal);

                        imgClose.setImageDrawable(stateListDrawable);
                        rlClose.setVisibility(View.VISIBLE);
                        // Close hides the keyboard through hideKeyboard, which also clears focus
                        // on the tapped view, then goes back without checking drawers or
                        // sub-screens.
                        rlClose.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(TAG, "rlImgClose");
                                        Helper.hideKeyboard(activity, v);
                                        ScreenMgr.getInstance().goBack();
                                    }
                                }
                        );
                        break;
                    }
                    case IC_MY_LIBRARY: {
                        // Shown only to signed-in users; for anyone else the container keeps
                        // whatever visibility the layout gives it.
                        if (AuthMgr.isLoggedIn()) {
                            final RelativeLayout rlMyLibrary = (RelativeLayout) rootView.findViewById(R.id.rlImgMyLibrary);
                            final ImageView imgMyLibrary = (ImageView) rlMyLibrary.findViewById(R.id.imgMyLibrary);
                            StateListDrawable stateListDrawable = new StateListDrawable();

                            // for pressed state...
                            int[] pressedStateSet = new int[] {android.R.attr.state_pressed};
                            // Unlike the other icons this one is a drawable resource, recoloured
                            // with a SRC_ATOP filter that keeps its shape and replaces its colour.
                            Drawable drawIconicsDrawablePressed = activity.getDrawable(R.drawable.my_library_icon);
                            drawIconicsDrawablePressed.setColorFilter(UIConfigMgr.getInstance().getColors().toolbarPressedColor, PorterDuff.Mode.SRC_ATOP);
                            stateListDrawable.addState(pressedStateSet, drawIconicsDrawablePressed);

                            // for non-pressed state
                            int[] nonPressedStateSet = new int[] {};
                            Drawable drawIconicsDrawableNormal = activity.getDrawable(R.drawable.my_library_icon);
                            drawIconicsDrawableNormal.setColorFilter(UIConfigMgr.getInstance().getColors().toolbarTextColor, PorterDuff.Mode.SRC_ATOP);
                            stateListDrawable.addState(nonPressedStateSet, drawIconicsDrawableNormal);

                            imgMyLibrary.setImageDrawable(stateListDrawable);
                            rlMyLibrary.setVisibility(View.VISIBLE);
                            rlMyLibrary.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d(TAG, "rlImgMyLibrary");

                                            // Playlists and favorites are fetched first and
                                            // MY_LIBRARY opens only on success; a failed fetch
                                            // leaves the current screen in place with no message.
                                            AccountMgr.getInstance().getContainers(new ArrayList<String>(){{add("playlists"); add("favorites");}},
                                                    new AccountMgr.OnTaskCompleted() {
                                                        @Override
                                                        public void onResult(boolean success) {
                                                            if (success) {
                                                                // After getting containers (favorites and playlists)
                                                                // navigate to my library screen
                                                                ScreenMgr.getInstance().navigateTo(ScreenMgr.Type.MY_LIBRARY, null, false);
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Binds a MaterialItem to its itemView according to viewType and returns the ripple built for
     * it, or null for GENERIC_LIST_ITEM_ACTIVE and GRID_TITLE, which get none. List types bind
     * text through bindItemText and fall through to a ripple on flButton; button types build their
     * own ripple on flButtonFrame and return early. itemView must contain flButton, and button
     * types also need flButtonFrame.
     */
    public static MaterialRippleLayout configureMaterialItem(Activity activity, MaterialItem item) {
        UIColors colors = UIConfigMgr.getInstance().getColors();
        // Stays 0 only for viewTypes that hit the default case; every list type sets it to the
        // highlight colour before breaking out.
        int rippleColor = 0;

        FrameLayout flButton = (FrameLayout) item.itemView.findViewById(R.id.flButton);
        switch (item.viewType) {
            // Avatar rows also expose their thumbnail through item.thumbView so the caller can
            // load an image into it.
            case AVATAR_LIST_ITEM: {
                item.firstView = (TextViewBody) flButton.findViewById(R.id.txtListItem);
                item.textColor = colors.listItemTextColor;
                Helper.bindItemText(activity, item);
                Helper.setBackgroundKeepPadding(flButton, new ColorDrawable(Color.TRANSPARENT));
                if (item.clickListener != null) {
                    flButton.setOnClickListener(item.clickListener);
                }
                rippleColor = colors.highlightColor;
                item.thumbView = (ImageView) flButton.findViewById(R.id.imgThumb);
                break;
            }
            // The active row is painted with the highlight colour and gets no ripple, so it
            // returns before the shared ripple code.
            case GENERIC_LIST_ITEM_ACTIVE: {
                item.firstView = (TextViewBody) flButton.findViewById(R.id.txtListItem);
                item.textColor = colors.listItemTextColor;
                Helper.bindItemText(activity, item);
                Helper.setBackgroundKeepPadding(flButton, new ColorDrawable(colors.highlightColor));
                if (item.clickListener != null) {
                    flButton.setOnClickListener(item.clickListener);
                }
                return null;
            }
            case GENERIC_LIST_ITEM: {
                item.firstView = (TextViewBody) flButton.findViewById(R.id.txtListItem);
                item.textColor = colors.listItemTextColor;
                Helper.bindItemText(activity, item);
                Helper.setBackgroundKeepPadding(flButton, new ColorDrawable(Color.TRANSPARENT));
                if (item.clickListener != null) {
                    flButton.setOnClickListener(item.clickListener);
                }
                rippleColor = colors.highlightColor;
                break;
            }
            // Unlike the generic active row, the active parental row keeps its highlight
            // background and still gets the shared ripple.
            case PARENTAL_LIST_ITEM_ACTIVE: {
                item.firstView = (TextViewBody) flButton.findViewById(R.id.txtFirst);
                item.secondView = (TextViewBody) flButton.findViewById(R.id.txtSecond);
                item.textColor = colors.listItemTextColor;
                Helper.bindItemText(activity, item);
                Helper.setBackgroundKeepPadding(flButton, new ColorDrawable(colors.highlightColor));
                if (item.clickListener != null) {
                    flButton.setOnClickListener(item.clickListener);
                }
                rippleColor = colors.highlightColor;
                break;
            }
            case PARENTAL_LIST_ITEM: {
                item.firstView = (TextViewBody) flButton.findViewById(R.id.txtFirst);
                item.secondView = (TextViewBody) flButton.findViewById(R.id.txtSecond);
                item.textColor = colors.listItemTextColor;
                Helper.bindItemText(activity, item);
                Helper.setBackgroundKeepPadding(flButton, new ColorDrawable(Color.TRANSPARENT));
                if (item.clickListener != null) {
                    flButton.setOnClickListener(item.clickListener);
                }
                rippleColor = colors.highlightColor;
                break;
            }
            // Only the title view is filled; no view fields on item are set. With a click listener
            // the title turns accent while pressed, and the arrow uses the same pressed-first
            // state list.
            case GRID_TITLE: {
                TextView txtGridTitle = (TextViewBodyTitle) flButton.findViewById(R.id.txtGridTitle);
                txtGridTitle.setText(item.firstText);
                if (item.clickListener != null) {
                    int[][] states = new int[][] {
                            new int[] { android.R.attr.state_pressed },
                            new int[] { }
                    };
                    ColorStateList stateList =
                            new ColorStateList(
                                    states,
                                    new int[] {
                                            colors.accentColor,
                                            colors.titleTextColor}
                            );

                    txtGridTitle.setTextColor(stateList);
                }
                else {
                    txtGridTitle.setTextColor(colors.titleTextColor);
                }
                ImageView imgRightArrow = (ImageView) flButton.findViewById(R.id.imgRightArrow);
                if (item.showArrow) {
                    // for pressed state...
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    int[] pressedStateSet = new int[] {android.R.attr.state_pressed};
                    IconicsDrawable iconicsDrawablePressed = new IconicsDrawable(activity);
                    iconicsDrawablePressed.icon(DeodIcon.Icon.gmd_angle_right);
                    iconicsDrawablePressed.color(UIConfigMgr.getInstance().getColors().accentColor);
                    iconicsDrawablePressed.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                    stateListDrawable.addState(pressedStateSet, iconicsDrawablePressed);

                    // for non-pressed state
                    int[] nonPressedStateSet = new int[] {};
                    IconicsDrawable iconicsDrawableNormal = new IconicsDrawable(activity);
                    iconicsDrawableNormal.icon(DeodIcon.Icon.gmd_angle_right);
                    iconicsDrawableNormal.color(UIConfigMgr.getInstance().getColors().titleTextColor);
                    iconicsDrawableNormal.sizePx((int) activity.getResources().getDimension(R.dimen.iconFontDp));
                    stateListDrawable.addState(nonPressedStateSet, iconicsDrawableNormal);
                    imgRightArrow.setImageDrawable(stateListDrawable);

                    imgRightArrow.setVisibility(View.VISIBLE);
                }
                else {
                    imgRightArrow.setVisibility(View.GONE);
                }
                if (item.clickListener != null) {
                    flButton.setOnClickListener(item.clickListener);
                }
                return null;
            }
            // Both dropdown styles share one layout; showArrow picks the glyph by viewType, and
            // without it the icon is hidden.
            case DROPDOWN_DOWN_ARROW:
            case DROPDOWN_THREE_DOT: {
                TextView txtDropDown = (TextViewBody) flButton.findViewById(R.id.txtDropdown);
                txtDropDown.setText(item.firstText);
                txtDropDown.setTextColor(colors.secondaryButtonTextColor);
                ImageView imgDropDownIcon = (ImageView) flButton.findViewById(R.id.imgDropDownIcon);
                if (item.showArrow) {
                    if (item.viewType == MaterialViewType.DROPDOWN_DOWN_ARROW) {
                        Helper.setAngleDownIcon(activity, imgDropDownIcon, colors.secondaryButtonTextColor);
                    }
                    else if (item.viewType == MaterialViewType.DROPDOWN_THREE_DOT) {
                        Helper.setThreeDotIcon(activity, imgDropDownIcon, colors.secondaryButtonTextColor);
                        imgDropDownIcon.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    imgDropDownIcon.setVisibility(View.GONE);
                }
                // Background, click and ripple sit on flButtonFrame rather than flButton, so the
                // frame is what the user presses.
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                Helper.setBackgroundKeepPadding(flButtonFrame, new ColorDrawable(colors.secondaryButtonColor));
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.rippleFor(flButtonFrame);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.secondaryButtonPressedColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            case BUTTON_ACCENT: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                item.firstView = (TextViewBody) flButton.findViewById(R.id.txtFirst);
                item.secondView = (TextViewBody) flButton.findViewById(R.id.txtSecond);
                item.thirdView = (TextViewBody) flButton.findViewById(R.id.txtThird);
                item.textColor = colors.accentTextColor;
                Helper.bindItemText(activity, item);

                // Two stacked rectangles: layer 0 fills with the pressed colour and layer 1, in
                // the normal colour, is inset from the left by stdPadding3X, so a strip of the
                // pressed colour that wide stays visible along the left edge; a 24 px inset on a
                // 300 px button leaves 24 px of it showing.
                ShapeDrawable mDrawablePressed = new ShapeDrawable(new RectShape());
                ShapeDrawable mDrawablenormal = new ShapeDrawable(new RectShape());

                mDrawablePressed.getPaint().setColor(colors.accentPressedColor);
                mDrawablenormal.getPaint().setColor(colors.accentColor);
                Drawable[] layers = new Drawable[2];
                layers[0] = mDrawablePressed;
                layers[1] = mDrawablenormal;
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                layerDrawable.setLayerInset(1,
                        (int) activity.getResources().getDimension(R.dimen.stdPadding3X),
                        0, 0, 0);
                Helper.setBackgroundKeepPadding(flButtonFrame, layerDrawable);
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder =
                        MaterialRippleLayout.rippleFor(flButtonFrame);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.accentPressedColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            // Single text view and a flat accent fill, with no left strip and no bindItemText
            // call.
            case BUTTON_ACCENT_NO_DECO: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                TextView txtButton = (TextViewNoDecoButton) flButton.findViewById(R.id.txtFirst);
                txtButton.setText(item.firstText);
                txtButton.setTextColor(colors.accentTextColor);
                Helper.setBackgroundKeepPadding(flButtonFrame, new ColorDrawable(colors.accentColor));
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder =
                        MaterialRippleLayout.rippleFor(flButtonFrame);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.accentPressedColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            case BUTTON_ACCENT_NO_DECO_ROUND: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                TextView txtButton = (TextViewNoDecoButton) flButton.findViewById(R.id.txtFirst);
                txtButton.setText(item.firstText);
                txtButton.setTextColor(colors.accentTextColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(Const.getCornerRadius());
                gradientDrawable.setColor(colors.accentColor);
                Helper.setBackgroundKeepPadding(flButtonFrame, gradientDrawable);
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder =
                        MaterialRippleLayout.rippleFor(flButtonFrame);
                // Rounded variants round the ripple too, with a fixed radius of 16 alongside
                // Const's corner radius for the background.
                builder.setRippleCornerRadius(16);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.accentPressedColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            // The opposite variant swaps colours: accent text on an accent-text-coloured fill,
            // with the ripple in the accent text colour.
            case BUTTON_ACCENT_NO_DECO_ROUND_OPPOSITE: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                TextView txtButton = (TextViewNoDecoButton) flButton.findViewById(R.id.txtFirst);
                txtButton.setText(item.firstText);
                txtButton.setTextColor(colors.accentColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(Const.getCornerRadius());
                gradientDrawable.setColor(colors.accentTextColor);
                Helper.setBackgroundKeepPadding(flButtonFrame, gradientDrawable);
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder =
                        MaterialRippleLayout.rippleFor(flButtonFrame);
                builder.setRippleCornerRadius(16);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.accentTextColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            case BUTTON_SECONDARY_NO_DECO: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                TextView txtButton = (TextViewNoDecoButton) flButton.findViewById(R.id.txtFirst);
                txtButton.setText(item.firstText);
                txtButton.setTextColor(colors.secondaryButtonTextColor);
                // Secondary buttons centre their text, which the accent variants leave to the
                // layout.
                txtButton.setGravity(Gravity.CENTER);
                Helper.setBackgroundKeepPadding(flButtonFrame, new ColorDrawable(colors.secondaryButtonColor));
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder =
                        MaterialRippleLayout.rippleFor(flButtonFrame);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.secondaryButtonPressedColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            case BUTTON_SECONDARY_NO_DECO_ROUND: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                TextView txtButton = (TextViewNoDecoButton) flButton.findViewById(R.id.txtFirst);
                txtButton.setText(item.firstText);
                txtButton.setTextColor(colors.secondaryButtonTextColor);
                txtButton.setGravity(Gravity.CENTER);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(Const.getCornerRadius());
                gradientDrawable.setColor(colors.secondaryButtonColor);
                Helper.setBackgroundKeepPadding(flButtonFrame, gradientDrawable);
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder =
                        MaterialRippleLayout.rippleFor(flButtonFrame);
                builder.setRippleCornerRadius(16);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.secondaryButtonPressedColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            // Outline button: the stroke and text share the title colour over the page background,
            // and the ripple keeps the builder's defaults.
            case BUTTON_BACK_STROKE_ROUND: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                TextView txtButton = (TextViewNoDecoButton) flButton.findViewById(R.id.txtFirst);
                txtButton.setText(item.firstText);
                txtButton.setTextColor(colors.titleTextColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(Const.getStrokeWidth(), colors.titleTextColor);
                gradientDrawable.setCornerRadius(Const.getCornerRadius());
                gradientDrawable.setColor(colors.backgroundColor);
                Helper.setBackgroundKeepPadding(flButtonFrame, gradientDrawable);
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                return MaterialRippleLayout.rippleFor(flButtonFrame)
                        .build();
            }
            // Same two-layer left strip as BUTTON_ACCENT, in the secondary button colours, with
            // first and second text lines.
            case BUTTON_SECONDARY: {
                FrameLayout flButtonFrame = (FrameLayout) item.itemView.findViewById(R.id.flButtonFrame);
                item.firstView = (TextViewBody) flButton.findViewById(R.id.txtFirst);
                item.secondView = (TextViewBody) flButton.findViewById(R.id.txtSecond);
                item.textColor = colors.secondaryButtonTextColor;
                Helper.bindItemText(activity, item);

                ShapeDrawable mDrawablePressed = new ShapeDrawable(new RectShape());
                ShapeDrawable mDrawablenormal = new ShapeDrawable(new RectShape());

                mDrawablePressed.getPaint().setColor(colors.secondaryButtonPressedColor);
                mDrawablenormal.getPaint().setColor(colors.secondaryButtonColor);
                Drawable[] layers = new Drawable[2];
                layers[0] = mDrawablePressed;
                layers[1] = mDrawablenormal;
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                layerDrawable.setLayerInset(1,
                        (int) activity.getResources().getDimension(R.dimen.stdPadding3X),
                        0, 0, 0);
                Helper.setBackgroundKeepPadding(flButtonFrame, layerDrawable);
                if (item.clickListener != null) {
                    flButtonFrame.setOnClickListener(item.clickListener);
                }
                MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.rippleFor(flButtonFrame);
                builder.setRippleOverlay(true);
                builder.setRippleAlpha(1.0f);
                builder.setRippleColor(colors.secondaryButtonPressedColor);
                builder.setRippleDelayClick(true);
                return builder.build();
            }
            // Unknown types bind nothing and fall through to the shared ripple with colour 0.
            default: {
                break;
            }
        }
        // list items (and unknown types) get a ripple on the button itself
        MaterialRippleLayout.RippleBuilder builder = MaterialRippleLayout.rippleFor(flButton);
        builder.setRippleOverlay(false);
        builder.setRippleAlpha(1.0f);
        builder.setRippleBackground(0);
        // For every list type that breaks out of the switch this is the highlight colour.
        builder.setRippleColor(rippleColor);
        builder.setRippleDelayClick(true);
        return builder.build();
    }

    /**
     * Finds the switch named "sb" plus key, so key "Autoplay" looks up sbAutoplay. It colours the
     * track accent when checked and inactive otherwise, makes the thumb white and sizes it for the
     * screen, then sets the state without firing change events. checked is unboxed, so it must not
     * be null.
     */
    public static SwitchButton setupSwitchButton(Activity activity, View root, String key, Boolean checked) {
        UIColors colors = UIConfigMgr.getInstance().getColors();

        int switchResId = activity.getResources().getIdentifier("sb" + key, "id", activity.getPackageName());

        SwitchButton switchButton = (SwitchButton) root.findViewById(switchResId);

        // The checked state set comes first; the empty set matches every state and would shadow it
        // if listed first.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{ }
        };
        int[] thumbColors = new int[]{
                colors.accentColor,
                colors.inactiveColor
        };
        ColorStateList myList = new ColorStateList(states, thumbColors);
        switchButton.setBackColor(myList);
        switchButton.setThumbColorRes(R.color.white);

        // Thumb size is the dp value from getSizeForScreen times the density: a normal screen at
        // density 2.0 gives 25 * 2 = 50 px, an xlarge one at 3.0 gives 40 * 3 = 120 px, truncated
        // to int.
        float densityDpi = activity.getResources().getDisplayMetrics().density;
        float buttonSize = getSizeForScreen(activity) * densityDpi;
        switchButton.setThumbSize((int) buttonSize, (int) buttonSize);
        switchButton.setThumbRadius(60f);
        switchButton.setBackRadius(60f);
        // Sets the state without animation and without notifying the switch's change listener.
        switchButton.setCheckedImmediatelyNoEvent(checked);
        return switchButton;
    }

    /**
     * Looks up the view named "txtLink" plus key, shows the translated textKey in accent while
     * pressed and in the inactive colour otherwise, makes it visible and attaches the listener
     * when one is given.
     */
    public static void setupLinkText(final Activity activity, View root, String key, String textKey, final ScreenMgr.Type screenType,
                                     View.OnClickListener onClickListener) {
        DataStore dataStore = DataStore.getInstance();
        UIColors colors = UIConfigMgr.getInstance().getColors();

        int txtResId = activity.getResources().getIdentifier("txtLink" + key,
                "id", activity.getPackageName());
        TextView txtLink = (TextViewSecondary) root.findViewById(txtResId);

        txtLink.setText(dataStore.translate(textKey));
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { }
        };
        ColorStateList stateList =
                new ColorStateList(
                        states,
                        new int[] {
                                colors.accentColor,
                                colors.inactiveColor}
                );
        txtLink.setTextColor(stateList);
        txtLink.setVisibility(View.VISIBLE);
        if (onClickListener != null) {
            txtLink.setOnClickListener(onClickListener);
        }
    }

    /**
     * Replaces the background outright, so unlike setBackgroundKeepPadding padding is not
     * restored; the 1 px stroke and radius 26 are raw pixels, not scaled by density.
     */
    public static void setRoundedBackground(View buttonNext, int strokeColor, int fillColor) {
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.RECTANGLE);
        bgShape.setColor(fillColor); // inner color
        bgShape.setStroke(1, strokeColor); // border color
        bgShape.setCornerRadius(26);
        buttonNext.setBackground(bgShape);
    }

    /**
     * Keeps the videos whose format equals format exactly, in input order; videos with no format
     * are dropped. A null or empty list gives a new empty list, never null.
     */
    public static ArrayList<Video> filterVideosByFormat(ArrayList<Video> videos, String format) {
        ArrayList<Video> filteredVideos = new ArrayList<>();
        if (!Helper.isEmpty(videos)) {
            for (Video video : videos) {
                if (!Helper.isEmpty(video.format)
                        && video.format.contentEquals(format)) {
                    filteredVideos.add(video);
                }
            }
        }
        return filteredVideos;
    }

    /**
     * Same as filterVideosByFormat but also requires an exact role match; role and format
     * comparisons are case-sensitive.
     */
    public static ArrayList<Video> filterVideosByRoleAndFormat(ArrayList<Video> videos, String role, String format) {
        ArrayList<Video> filteredVideos = new ArrayList<>();
        if (!Helper.isEmpty(videos)) {
            for (Video video : videos) {
                if (!Helper.isEmpty(video.format)
                        && !Helper.isEmpty(video.role)
                        && video.role.contentEquals(role)
                        && video.format.contentEquals(format)) {
                    filteredVideos.add(video);
                }
            }
        }
        return filteredVideos;
    }

    /**
     * Returns the first video filterPlayableVideos keeps, or null when none survive, so list order
     * decides between equal candidates.
     */
    public static Video selectVideo(ArrayList<Video> videos, String role, String identifier, String format) {
        Video selectedVideo = null;
        ArrayList<Video> playableVideos = Helper.filterPlayableVideos(videos, role, identifier, format);
        if (!Helper.isEmpty(playableVideos)) {
            selectedVideo = playableVideos.get(0);
        }
        return selectedVideo;
    }

    /**
     * Narrows videos in stages. Unencrypted and widevine videos are kept; among them dash wins,
     * then hls, and when neither exists videoList stays the whole input. Each non-empty argument
     * then filters further: role against role, identifier against identifier, format against each
     * video's quality field. The dash choice comes before role, so for [A dash role "trailer", B
     * hls role "main"] with role "main" only A survives the dash step and the role step leaves
     * nothing.
     */
    public static ArrayList<Video> filterPlayableVideos(ArrayList<Video> videos, String role, String identifier, String format) {
        List<Video> videoList = videos;
        // select a dash or hls format video
        List<Video> supportedVideos = StreamSupport
                .stream(videos)
                .filter(video -> Helper.isEmpty(video.encryption) ||
                            "widevine".equals(video.encryption))
                .collect(Collectors.toList());

        List<Video> filtered = StreamSupport
                .stream(supportedVideos)
                .filter(video -> "dash".equals(video.format))
                .collect(Collectors.toList());

        if (Helper.isEmpty(filtered)) {
            // try with hls format
            filtered = StreamSupport
                    .stream(supportedVideos)
                    .filter(video -> "hls".equals(video.format))
                    .collect(Collectors.toList());
        }
        if (!Helper.isEmpty(filtered)) {
            videoList = filtered;
        }

        if (!Helper.isEmpty(videoList)) {
            if (!Helper.isEmpty(role)) {
                filtered = StreamSupport
                        .stream(videoList)
                        .filter(video -> role.equals(video.role))
                        .collect(Collectors.toList());
                videoList = filtered;
            }
            if (!Helper.isEmpty(identifier)) {
                filtered = StreamSupport
                        .stream(videoList)
                        .filter(video -> identifier.equals(video.identifier))
                        .collect(Collectors.toList());
                videoList = filtered;
            }
            if (!Helper.isEmpty(format)) {
                filtered = StreamSupport
                        .stream(videoList)
                        .filter(video -> format.equals(video.quality))
                        .collect(Collectors.toList());
                videoList = filtered;
            }
        }
        // Always a new ArrayList, so callers can modify the result without touching the input
        // list.
        return new ArrayList<>(videoList);
    }

    // Analytics
    public static void logAnalyticsEvent(Activity activity, String contentType, String event, String itemName, int itemId) {
        // Logs event with the item id, name and contentType as its category through the
        // application's FirebaseAnalytics instance; the activity's application must be a
        // DeodApplication.
        FirebaseAnalytics analytics = ((DeodApplication)activity.getApplication()).getAnalytics();

        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, contentType);
        analytics.logEvent(event, bundle);
    }

    /**
     * A null screen name is ignored; otherwise it is recorded for this activity with no screen
     * class override.
     */
    public static void setAnalyticsScreen(Activity activity, String screenName) {
        if (screenName != null) {
            ((DeodApplication)activity.getApplication()).getAnalytics().setCurrentScreen(activity, screenName, null);
        }
    }

    /**
     * Extracts a numeric id from a deep link on the partner's host whose second path segment is
     * "search": path /en/search/123 gives segments [en, search, 123] and returns 123, while
     * /en/search/abc fails to parse and returns null. Other hosts, shorter paths or a different
     * second segment also return null.
     */
    private static Integer parseSearchIdFromUri(Partner partner, Uri data) {
        if (partner == null || data == null) {
            // sanity checks
            return null;
        }
        // consider only search pages
        Uri searchBaseUri = Uri.parse(partner.url);
        // Hosts are compared exactly, so a host with an extra subdomain does not match the bare
        // partner host.
        if (!searchBaseUri.getHost().contentEquals(data.getHost())) {
            // we do not pick deep links that are pointing to different domain
            return null;
        }
        List<String> segments = data.getPathSegments();
        if (segments.size() >= 3 && "search".equals(segments.get(1))) {
            String idStr = segments.get(2);
            try {
                return Integer.parseInt(idStr);
            }
            catch (NumberFormatException ignore) {
                return null;
            }
        }
        return null;
    }

    /**
     * Null-or-empty test used throughout. null is empty; a String is empty only at zero length, so
     * a string of spaces returns false; an object whose class is exactly ArrayList is empty at
     * size 0; any other non-null object, including other List types, ArrayList subclasses and
     * boxed values, counts as non-empty.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        else if (object.getClass() == String.class) {
            if (object == null || ((String) object).isEmpty()) {
                return true;
            }
            else if (((String) object).trim().length() > 0) {
                return false;
            }
        }
        else if (object.getClass() == ArrayList.class) {
            ArrayList list = (ArrayList) object;
            if (list == null || list.size() == 0) {
                return true;
            }
        }
        else if (object == null){
            return true;
        }
        return false;
    }

    /**
     * True when the collection's id equals DataStore's race event calendar collection id;
     * collection must be non-null.
     */
    public static boolean isDefaultCollection(Collection collection) {
        DataStore dataStore = DataStore.getInstance();
        return dataStore.getRaceEventCalendarCollectionId() == collection.id ;
    }

    /**
     * False when no user is signed in or the asset has no creator; otherwise the creator's id must
     * equal the signed-in user's id.
     */
    public static boolean isCreatedByCurrentUser(Asset asset) {
        User user = AuthMgr.getUser();
        return (user != null
                && asset.createdBy != null
                && asset.createdBy.id == user.id);
    }

    /**
     * Keeps the current user's assets in input order; with nobody signed in the result is an empty
     * list.
     */
    public static ArrayList<Asset> filterUserAssets(ArrayList<Asset> assets) {
        ArrayList<Asset> userAssets = new ArrayList<>();
        for (Asset asset : assets) {
            if (isCreatedByCurrentUser(asset)) {
                userAssets.add(asset);
            }
        }
        return userAssets;
    }

    /**
     * Builds a display name from Build fields. When the model already starts with the
     * manufacturer, compared case-sensitively, only the model is shown, word-capitalized:
     * manufacturer "abc" with model "abc x1" gives "Abc X1". Otherwise the capitalized
     * manufacturer precedes the model as reported: "abc" with "X1" gives "Abc X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            // make sure "HTC" is fully capitalized.
            return "HTC " + model;
        }
        return capitalizeWords(manufacturer) + " " + model;
    }

    /**
     * Names the size bits of screenLayout; any value not listed also gives "undefined".
     */
    public static String getScreenSizeName(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                return "undefined";
        }
        return "undefined";
    }

    /**
     * Thumb size in dp for setupSwitchButton: 25 for small, normal, undefined and any other value,
     * 36 for large, 40 for xlarge.
     */
    public static int getSizeForScreen(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return 25;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return 25;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return 36;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 40;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                return 25;
        }
        return 25;
    }

    /**
     * Hides the soft keyboard for v's window and then clears v's focus; the input method service
     * is taken from the application context.
     */
    public static void hideKeyboard(Activity activity, View v) {
        InputMethodManager imm = (InputMethodManager)
                activity.getApplicationContext().getSystemService(
                        activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                v.getWindowToken(), 0);
        v.clearFocus();
    }

    /**
     * Reads the footer mobile collection and, for each child with a known slug, records a session
     * from its first asset. The watch-live item stores its first dash video, or its first hls
     * video when there is no dash, as the previous session info; the listen-live item stores its
     * first video of any format, with fixed artwork and metadata URLs, as the current session
     * info. A child with no assets or videos stores nothing and leaves earlier values as they
     * were.
     */
    public static void setupLiveMenuItems(FragmentActivity activity) {
        DataStore dataStore = DataStore.getInstance();

        Collection footerMobileCollection = dataStore.getFooterMobileCollection();
        if (footerMobileCollection != null) {
            for (Collection collection : footerMobileCollection.childs) {
                // Slugs are matched exactly; children with any other slug are skipped.
                if (collection.slug.contentEquals("watch-live-menu-item")) {
                    if (collection.assets != null && collection.assets.size() > 0 && collection.assets.get(0).videos != null) {
                        Asset asset = collection.assets.get(0);
                        // use dash rendition as default
                        ArrayList<Video> videos = Helper.filterVideosByFormat(collection.assets.get(0).videos, "dash");
                        if (Helper.isEmpty(videos)) {
                            videos = Helper.filterVideosByFormat(collection.assets.get(0).videos, "hls");
                        }
                        // Only the first video is used
                        for (Video video : videos) {
                            SessionInfo sessionInfo = new SessionInfo();
                            AssetVideo assetVideo = new AssetVideo(asset, video);
                            sessionInfo.assetVideo = assetVideo;
                            dataStore.setPreviousSessionInfo(sessionInfo);
                            break;
                        }
                    }
                }
                else if (collection.slug.contentEquals("listen-live-menu-item-mobi")) {
                    if (collection.assets != null && collection.assets.size() > 0 && collection.assets.get(0).videos != null) {
                        Asset asset = collection.assets.get(0);
                        // The break limits this to the first video too, with no format preference.
                        for (Video video : asset.videos) {
                            SessionInfo sessionInfo = new SessionInfo();
                            AssetVideo assetVideo = new AssetVideo(asset, video);
                            sessionInfo.assetVideo = assetVideo;
                            sessionInfo.artworkUrl = "https://radio.example/livestream/currentshows.php";
                            sessionInfo.metaUrl = "https://edge.iono.fm/xmetadata/82";
                            dataStore.setSessionInfo(sessionInfo);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing and ignores both arguments.
     */
    public static void onNoOp(Activity activity, boolean disableChannelTransition) {
        return;
    }

    /**
     * Clears the placeholder background (set by the poster adapters) of an image view once its
     * image has loaded; the padding stays.
     */
    public static void hidePlaceholder(ImageView imageView) {
        setBackgroundKeepPadding(imageView, new ColorDrawable(Color.TRANSPARENT));
    }
}
