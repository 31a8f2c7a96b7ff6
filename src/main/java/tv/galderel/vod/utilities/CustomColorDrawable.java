/*
 * Draws a static horizontal progress bar tinted from the shared UIConfigMgr colors: a filled part,
 * a thin cap in primaryText at the current position, and the remainder. UIConfigMgr must be
 * constructed before draw runs.
 */
package tv.galderel.vod.utilities;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import tv.galderel.vod.uiconfig.UIConfigMgr;

public class CustomColorDrawable extends Drawable {
    private float progress         = 0.0f;

    /**
     * progress is a fraction of the track width and is fixed at construction. There is no setter,
     * so a new value needs a new drawable.
     */
    public CustomColorDrawable(float progress) {
        this.progress = progress;
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        int width = (bounds.right - bounds.left);
        int height = (bounds.bottom - bounds.top);

        Paint paint = new Paint();

        int bgColor = UIConfigMgr.getInstance().getColors().background;
        int progressColor = UIConfigMgr.getInstance().getColors().primaryText;

        // 99% of the width is track and 1% is cap. For width 200 and progress 0.5, the fill spans
        // 0–99, the cap 99–101 and the remainder 101–200.
        float progressWidth = width * 0.99f;

        float rightCapWidth = width * 0.01f;

        // Draw Progress
        float progressPos = (progressWidth * progress);

        paint.setColor(bgColor);
        // With SRC_ATOP, the filter color is composited over the paint's own color. The two
        // bgColor areas therefore differ only by the factor passed to Helper.withAlpha: 0.75 here
        // and 0.50 for the remainder.
        paint.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(0xffffffff, 0.75f), PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(0, 0, progressPos, height, paint);

        paint.setColor(progressColor);
        paint.setColorFilter(new PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(progressPos, 0, progressPos + rightCapWidth, height, paint);

        // Draw Remainder
        paint.setColor(bgColor);
        paint.setColorFilter(new PorterDuffColorFilter(Helper.withAlpha(0xffffffff, 0.50f), PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(progressPos+rightCapWidth, 0, width, height, paint);
    }

    /**
     * Alpha and color filters set by callers have no effect, and getOpacity always reports OPAQUE.
     */
    @Override
    public void setAlpha(int arg0) { } // Must still be implemented!

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {}

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }
}
