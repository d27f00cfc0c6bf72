/*
 * Global-layout callback that positions the colour picker's cursors once real view sizes are
 * known.
 */
package app.preference;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Mode 0 places the cursors of a ColorPickerView; other modes do nothing.
 */
public final class PickerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Object target;
    public final int mode;

    public PickerLayoutListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        switch (mode) {
            case 0: {
                ColorPickerView picker = (ColorPickerView) target;

                picker.updateHueCursor();
                picker.updateSatBriCursor();

                // Without removal, setLayoutParams in the update methods requests another layout,
                // which would call this again on every pass.
                picker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            break;
        }
    }
}
