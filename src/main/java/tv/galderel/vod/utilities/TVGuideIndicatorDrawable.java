/*
 * Draws a fixed indicator bar with colors read from UIConfigMgr, which must exist first.
 * Everything but the last 16 pixels is painted in primaryText passed through Helper.withAlpha with
 * 0.5, and that final strip is opaque white; for width 100 these span 0–84 and 84–100.
 */
package tv.galderel.vod.utilities;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import tv.galderel.vod.uiconfig.UIConfigMgr;

public class TVGuideIndicatorDrawable extends Drawable {

    public TVGuideIndicatorDrawable(float progress) {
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

        float progressWidth = width-16;
        float progressPos = progressWidth;

        // Progress
        paint.setColor(Helper.withAlpha(progressColor, 0.5f));
        canvas.drawRect(0, 0, progressPos, height, paint);

        paint.setColor(0xffffffff);
        canvas.drawRect(progressPos, 0, width, height, paint);
    }

    /**
     * setAlpha and setColorFilter ignore their input, so callers cannot fade or tint this
     * drawable.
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
