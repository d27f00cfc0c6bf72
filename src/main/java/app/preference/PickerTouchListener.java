/*
 * Turns finger positions on the picker into HSV values and writes them into the picker's shared
 * hsv array. It then redraws the affected cursor and the new-colour swatch and stores the
 * resulting colour as the preference's working colour. Down, move and up events are consumed;
 * other actions return false.
 */
package app.preference;

import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Mode 0 handles the hue strip and mode 1 the saturation/brightness square of a ColorPickerView;
 * other modes consume nothing.
 */
public final class PickerTouchListener implements View.OnTouchListener {

    public final Object target;
    public final int mode;

    public PickerTouchListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0: {
                ColorPickerView picker = (ColorPickerView) target;

                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();

                    if (y < 0)
                        y = 0;

                    // A touch below the strip maps to just under its height, which gives a hue
                    // slightly above 0.
                    if (y > picker.hueView.getMeasuredHeight())
                        y = picker.hueView.getMeasuredHeight() - 0.001f;

                    // The top maps to 360 and the bottom to 0; for example on a 360 px strip, y =
                    // 90 gives hue 270.
                    float hue = 360.0f - (360.0f / picker.hueView.getMeasuredHeight()) * y;

                    // 360 and 0 are the same hue; storing 0 keeps hsv[0] in [0,360) and matches
                    // the top position used by updateHueCursor.
                    if (hue == 360)
                        hue = 0;

                    picker.hsv[0] = hue;

                    picker.satBriView.setHue(hue);
                    picker.updateHueCursor();

                    picker.newColorView.setBackgroundColor(Color.HSVToColor(picker.hsv));

                    u2.CompletionListener cl = picker.listener;

                    // Skipped when the picker has no listener; otherwise its owner must be a
                    // ColorPreference or the cast throws.
                    if (cl != null)
                        ((ColorPreference) cl.owner).currentColor = Color.HSVToColor(picker.hsv);

                    return true;
                }

                return false;
            }
            case 1: {
                ColorPickerView picker = (ColorPickerView) target;

                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0)
                        x = 0;

                    if (x > picker.satBriView.getMeasuredWidth())
                        x = picker.satBriView.getMeasuredWidth();

                    if (y < 0)
                        y = 0;

                    if (y > picker.satBriView.getMeasuredHeight())
                        y = picker.satBriView.getMeasuredHeight();

                    // Unlike the hue strip, x and y are clamped to the full size, so both ends of
                    // [0,1] can be reached; for example a 200 px square touched at (50, 150) gives
                    // s = 0.25 and v = 0.25.
                    picker.hsv[1] = 1.0f / picker.satBriView.getMeasuredWidth() * x;
                    picker.hsv[2] = 1.0f - 1.0f / picker.satBriView.getMeasuredHeight() * y;

                    picker.updateSatBriCursor();

                    // Only the working colour changes; nothing is persisted until the preference
                    // dialog's positive button.
                    picker.newColorView.setBackgroundColor(Color.HSVToColor(picker.hsv));

                    u2.CompletionListener cl = picker.listener;

                    if (cl != null)
                        ((ColorPreference) cl.owner).currentColor = Color.HSVToColor(picker.hsv);

                    return true;
                }

                return false;
            }
            default:
                return false;
        }
    }
}
