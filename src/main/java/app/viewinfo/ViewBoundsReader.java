/*
 * Turns a view's on-screen position and size into a JSON object, built by RectJsonBuilder.a in
 * mode 0 and by JsonComparator.a in every other mode, each given x, y, width and height.
 */
package app.viewinfo;

import android.view.View;

import app.bounds.RectJsonBuilder;

import app.json.JsonComparator;

import org.json.JSONObject;

public final class ViewBoundsReader {
    /**
     * A single two-element buffer reused by every call; getLocationOnScreen overwrites it with the
     * view's screen x and y.
     */
    public final int[] location;
    public final int mode;

    public ViewBoundsReader(int mode) {
        this.location = new int[2];
        this.mode = mode;
    }

    public final JSONObject readBounds(View view) {

        switch (this.mode) {
            case 0 -> {
                JSONObject boundsJson;
                if (view == null) {
                    // A null view is reported as zeros for position and size rather than failing.
                    boundsJson = RectJsonBuilder.a(0, 0, 0, 0);
                } else {
                    int width = view.getWidth();
                    int height = view.getHeight();
                    int[] location = this.location;
                    // The position is in screen coordinates, so it includes offsets such as the
                    // status bar, unlike getLeft and getTop.
                    view.getLocationOnScreen(location);
                    boundsJson = RectJsonBuilder.a(location[0], location[1], width, height);
                }
                return boundsJson;
            }
            default -> {
                JSONObject boundsJson;
                if (view == null) {
                    boundsJson = JsonComparator.a(0, 0, 0, 0);
                } else {
                    int width = view.getWidth();
                    int height = view.getHeight();
                    int[] location = this.location;
                    view.getLocationOnScreen(location);
                    boundsJson = JsonComparator.a(location[0], location[1], width, height);
                }
                return boundsJson;
            }

        }
    }
}
