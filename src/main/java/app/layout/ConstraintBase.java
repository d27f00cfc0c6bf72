/*
 * Abstract ConstraintLayout base that only forwards context and attributes; defaultMode is a
 * static constant set to 0.
 */
package app.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class ConstraintBase extends ConstraintLayout {
    public static final int defaultMode;

    static {
        defaultMode = 0;
    }

    protected ConstraintBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
