/*
 * Gives a view a rounded-rectangle outline covering its full bounds, with the corner radius set by
 * kind.
 */
package app.browser.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundOutline extends ViewOutlineProvider {

    /** 0: corner radius is the value times 12; otherwise the value itself. */
    public final int kind;

    public final float radius;

    public RoundOutline(float f2, int i) {
        this.kind = i;
        this.radius = f2;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        switch (this.kind) {
            case 0:
                // Only this branch tolerates a null view or outline, and then sets no outline. A
                // stored radius of 2 gives 24-pixel corners.
                if (view != null && outline != null) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius * 12.0f);
                    break;
                }
                break;
            case 1:
                // Kind 1 and all other kinds pass the radius through unchanged.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius);
                break;
            default:
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius);
                break;
        }
    }
}
