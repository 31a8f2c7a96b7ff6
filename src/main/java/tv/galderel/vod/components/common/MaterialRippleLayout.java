package tv.galderel.vod.components.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Ripple wrapper of the material-ripple library (com.balysv:material-ripple) with the app's
 * builder. The builder wraps a view: when the view has a parent, the ripple takes its place there
 * (same index and layout params); otherwise the returned ripple is meant to be used as the view,
 * e.g. as a ViewHolder's itemView. Building again for a view that is already wrapped reuses that
 * ripple, so items that are configured on every bind are not wrapped twice.
 */
public class MaterialRippleLayout extends com.balysv.materialripple.MaterialRippleLayout {

    public MaterialRippleLayout(Context context) {
        super(context);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static RippleBuilder on(View view) {
        return new RippleBuilder(view);
    }

    public static RippleBuilder with(View view) {
        return on(view);
    }

    public static RippleBuilder rippleFor(View view) {
        return on(view);
    }

    /**
     * The library's builder, building this class. Settings other than the ones below keep the
     * library defaults.
     */
    public static class RippleBuilder extends com.balysv.materialripple.MaterialRippleLayout.RippleBuilder {

        private final View child;
        private final Context context;

        // Defaults of the library's builder.
        private int rippleColor = 0xFF000000;
        private boolean rippleOverlay = false;
        private boolean rippleHover = true;
        private float rippleDiameterDp = 35;
        private int rippleDuration = 350;
        private float rippleAlpha = 0.2f * 255;
        private boolean rippleDelayClick = true;
        private int rippleFadeDuration = 75;
        private boolean ripplePersistent = false;
        private int rippleBackground = 0;
        private boolean rippleInAdapter = false;
        private float rippleRoundedCornerDp = 0;

        public RippleBuilder(View child) {
            super(child);
            this.child = child;
            this.context = child.getContext();
        }

        @Override
        public RippleBuilder rippleColor(int color) {
            this.rippleColor = color;
            return this;
        }

        @Override
        public RippleBuilder rippleOverlay(boolean overlay) {
            this.rippleOverlay = overlay;
            return this;
        }

        @Override
        public RippleBuilder rippleHover(boolean hover) {
            this.rippleHover = hover;
            return this;
        }

        /**
         * alpha runs from 0 (invisible) to 1 (opaque).
         */
        @Override
        public RippleBuilder rippleAlpha(float alpha) {
            this.rippleAlpha = 255 * alpha;
            return this;
        }

        @Override
        public RippleBuilder rippleBackground(int color) {
            this.rippleBackground = color;
            return this;
        }

        @Override
        public RippleBuilder rippleInAdapter(boolean inAdapter) {
            this.rippleInAdapter = inAdapter;
            return this;
        }

        public RippleBuilder setRippleOverlay(boolean overlay) {
            return rippleOverlay(overlay);
        }

        public RippleBuilder setRippleAlpha(float alpha) {
            return rippleAlpha(alpha);
        }

        public RippleBuilder setRippleColor(int color) {
            return rippleColor(color);
        }

        public RippleBuilder setRippleDelayClick(boolean delayClick) {
            this.rippleDelayClick = delayClick;
            return this;
        }

        public RippleBuilder setRippleBackground(int color) {
            return rippleBackground(color);
        }

        /**
         * radius in dp.
         */
        public RippleBuilder setRippleCornerRadius(int radius) {
            this.rippleRoundedCornerDp = radius;
            return this;
        }

        @Override
        public MaterialRippleLayout create() {
            ViewParent parent = child.getParent();
            if (parent instanceof MaterialRippleLayout) {
                MaterialRippleLayout existing = (MaterialRippleLayout) parent;
                apply(existing);
                return existing;
            }

            MaterialRippleLayout layout = new MaterialRippleLayout(context);
            apply(layout);

            ViewGroup.LayoutParams params = child.getLayoutParams();
            ViewGroup parentGroup = (ViewGroup) parent;
            if (parentGroup != null) {
                int index = parentGroup.indexOfChild(child);
                parentGroup.removeView(child);
                layout.addView(child, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                parentGroup.addView(layout, index, params);
            } else if (params != null) {
                // A view inflated for a list row keeps the size its layout gave it; the ripple
                // fills the row where the view does and wraps it otherwise.
                layout.addView(child, new ViewGroup.LayoutParams(params.width, params.height));
                layout.setLayoutParams(new ViewGroup.LayoutParams(
                        params.width == ViewGroup.LayoutParams.MATCH_PARENT
                                ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                        params.height == ViewGroup.LayoutParams.MATCH_PARENT
                                ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                layout.addView(child, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return layout;
        }

        public MaterialRippleLayout build() {
            return create();
        }

        private void apply(MaterialRippleLayout layout) {
            layout.setRippleColor(rippleColor);
            layout.setDefaultRippleAlpha((int) rippleAlpha);
            layout.setRippleDelayClick(rippleDelayClick);
            layout.setRippleDiameter((int) dpToPx(rippleDiameterDp));
            layout.setRippleDuration(rippleDuration);
            layout.setRippleFadeDuration(rippleFadeDuration);
            layout.setRippleHover(rippleHover);
            layout.setRipplePersistent(ripplePersistent);
            layout.setRippleOverlay(rippleOverlay);
            layout.setRippleBackground(rippleBackground);
            // the library's in-adapter mode needs an AdapterView (ListView) parent and throws in the
            // app's RecyclerView lists, whose items take their touches themselves
            layout.setRippleInAdapter(false);
            layout.setRippleRoundedCorners((int) dpToPx(rippleRoundedCornerDp));
        }

        private float dpToPx(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics());
        }
    }
}
