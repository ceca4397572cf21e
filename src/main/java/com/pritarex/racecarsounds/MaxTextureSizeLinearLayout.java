/*
 * Copies the canvas's maximum bitmap width and height into the static TextureLimits fields during
 * its first draw, and then turns further drawing off. The copy is made only on ICE_CREAM_SANDWICH
 * or later and only when that canvas is hardware accelerated.
 */
package com.pritarex.racecarsounds;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A ViewGroup is flagged not to draw by default, so without this call onDraw would not run
        // when there is no background.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // On older versions or software canvases nothing is written, and the TextureLimits fields
        // keep whatever values they already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated())
        {
            TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
        }

        // Only the first draw is needed to read the limits
        setWillNotDraw(true);
    }
}
