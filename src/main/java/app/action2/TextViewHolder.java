/*
 * Holds two TextView references that callers set and read directly.
 */
package app.action2;

import android.widget.TextView;

public final class TextViewHolder {
    public TextView firstView;
    public TextView secondView;
}
