/*
 * Shows the target view while the switch is checked and hides it otherwise; both modes behave the
 * same.
 */
package app.browser.ui;

import android.view.View;
import android.widget.CompoundButton;

import com.obdefen.manager.browser.BrowserActivity;

public final class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final View target;

    public VisibilityToggleListener(View view, int i) {
        this.mode = i;
        this.target = view;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.mode) {
            case 0:
                View view = this.target;
                BrowserActivity browserActivity = BrowserActivity.instance;
                // 0 is VISIBLE and 8 is GONE, so an unchecked switch also frees the view's layout
                // space.
                view.setVisibility(z ? 0 : 8);
                return;
            default:
                View view2 = this.target;
                BrowserActivity browserActivity2 = BrowserActivity.instance;
                view2.setVisibility(z ? 0 : 8);
                return;
        }
    }
}
