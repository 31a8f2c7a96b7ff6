/*
 * Loads remote images into ImageViews through a Glide RequestManager bound to the activity given
 * to the constructor. The constructor stores the activity, the manager and itself in static
 * fields, so it must run before any static load method; otherwise requestManager is null. Each
 * method builds a request for the url, may resize the view or attach a listener, adds a cross-fade
 * and then starts the load into the view.
 */
package tv.galderel.vod.utilities;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import tv.galderel.vod.uiconfig.DisplayMgr;

public class ImageLoader {
    private static ImageLoader instance;
    private static Activity activity;
    private static RequestManager requestManager;

    public ImageLoader(Activity activity) {
        instance = this;
        ImageLoader.activity = activity;
        requestManager = Glide.with(activity);
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public static void loadImage(final ImageView imageView, String url) {
        DrawableRequestBuilder request = requestManager.load(url);

        // Both callbacks return false, so Glide still does its default handling, such as setting
        // the loaded drawable on the view. The success path additionally hides the placeholder.
        request.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                Helper.hidePlaceholder(imageView);
                return false;
            }
        });
        request.crossFade();
        request.into(imageView);
    }

    public static void loadImageWithBackground(final ImageView imageView, String url, final int bgColor) {
        DrawableRequestBuilder request = requestManager.load(url);

        request.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // The background color is applied only once the image is ready, so it is not shown
                // while loading or after a failure.
                Helper.setBackgroundKeepPadding(imageView, new ColorDrawable(bgColor));
                return false;
            }
        });
        request.crossFade();
        request.into(imageView);
    }


    public static void loadImageFitWidth(final ImageView imageView, String url) {
        int width = (int)DisplayMgr.getInstance().getScreenWidth();
        // Height follows the configured image aspect and is rounded half up by floor(x + 0.5). For
        // example, width 1000 at aspect 1.5 gives 666.67 + 0.5, which floors to 667.
        int height = (int)Math.floor(width / DisplayMgr.getInstance().getLayout().image.aspect + 0.5);

        // The view must already have layout params. They are changed in place, and requestLayout
        // makes the new size take effect.
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;
        imageView.requestLayout();

        DrawableRequestBuilder request = requestManager.load(url);

        request.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                Helper.hidePlaceholder(imageView);
                return false;
            }
        });
        request.crossFade();
        request.into(imageView);
    }

    /**
     * Unlike the static loaders, this one needs an instance. It sizes the view to the full display
     * and sets no listener, so no placeholder is hidden.
     */
    public void loadImageFullSize(ImageView imageView, String url) {
        int width = DisplayMgr.getInstance().getWidth();
        int height = DisplayMgr.getInstance().getHeight();

        imageView.requestLayout();
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;

        DrawableRequestBuilder request = requestManager.load(url);

        request.crossFade();
        request.into(imageView);
    }
}
