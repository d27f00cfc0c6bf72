/*
 * When a dialog appears, moves input focus to the child of a LinearLayout at a stored index, so
 * that row starts focused. Every mode value, including unknown ones, runs the same
 * lookup-and-focus steps.
 */
package app.action2;

import android.content.DialogInterface;
import android.widget.LinearLayout;

public final class DialogFocusOnShow implements DialogInterface.OnShowListener {
    public final int mode;
    public final int index;
    public final LinearLayout layout;
    public DialogFocusOnShow(LinearLayout layout, int index, int mode) {
        this.mode = mode; this.layout = layout;
        this.index = index;
    }
    /**
     * The child is looked up only when the dialog is shown, so rows added to the layout after
     * construction are still found. An index outside the child range makes getChildAt return null,
     * and focus is then left where it was.
     */
    @Override public void onShow(DialogInterface d) {
        switch (mode) {
            case 0: {
        LinearLayout layout = this.layout; int index = this.index;
        android.view.View itemView = layout.getChildAt(index);
        if (itemView != null) itemView.requestFocus();
                break;
            }
            case 1: {
        LinearLayout layout = this.layout; int index = this.index;
        android.view.View itemView = layout.getChildAt(index);
        if (itemView != null) itemView.requestFocus();
                break;
            }
            case 2: {
        LinearLayout layout = this.layout; int index = this.index;
        android.view.View itemView = layout.getChildAt(index);
        if (itemView != null) itemView.requestFocus();
                break;
            }
            default: {
        LinearLayout layout = this.layout; int index = this.index;
        android.view.View itemView = layout.getChildAt(index);
        if (itemView != null) itemView.requestFocus();
                break;
            }
        }
    }
}
