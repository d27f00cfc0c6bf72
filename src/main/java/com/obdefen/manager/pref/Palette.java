/*
 * Paints a saturation/value field for one hue. A white-to-black vertical gradient is multiplied
 * with a horizontal gradient that runs from white to the color in hsv, so the top-left is white,
 * the top-right is that full color and the bottom edge is black. setHue stores a new hue and
 * invalidates, so onDraw rebuilds the horizontal gradient from it.
 */
package com.obdefen.manager.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class Palette extends View {
    /**
     * HSV input for the right-hand color; setHue only writes index 0, and saturation and value
     * start at 1.
     */
    public final float[] hsv = {1.0f, 1.0f, 1.0f};
    public Paint paint;
    public LinearGradient verticalGradient;

    public Palette(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The Paint and the vertical gradient are created once, on the first draw, from the height
        // measured at that moment.
        if (paint == null) {
            paint = new Paint();
            verticalGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        }

        int color = Color.HSVToColor(hsv);
        LinearGradient horizontalGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xFFFFFFFF, color, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(verticalGradient, horizontalGradient, PorterDuff.Mode.MULTIPLY);

        paint.setShader(composeShader);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }
}
