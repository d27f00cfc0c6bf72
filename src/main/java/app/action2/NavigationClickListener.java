/*
 * The click action depends on kind. Kinds 0 and 1 move the main pager to pages 1 and 0. Kinds 2
 * and 3 move the web pager to pages 0 and 1. Any other kind opens a list of user-agent names.
 */
package app.action2;

import android.app.Activity;
import android.view.View;

import app.analytics.DialogHolder;
import app.settings.ui.DialogButtonListener;
import app.util.AppUtils;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.WebActivity;
import com.obdefen.manager.dialog.DialogFine;
import androidx.appcompat.app.AlertDialog;

public final class NavigationClickListener implements View.OnClickListener {
    public final int kind;

    public NavigationClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: MainActivity.pager.setCurrentItem(1); break;
            case 1: MainActivity.pager.setCurrentItem(0); break;
            case 2: WebActivity.viewPager.setCurrentItem(0); break;
            case 3: WebActivity.viewPager.setCurrentItem(1); break;
            default: {
                Activity host = DialogFine.current;
                // The list is shown only when DialogFine.current is set and not finishing;
                // otherwise the click does nothing.
                if (host != null && !host.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DialogFine.current);
                    builder.setCancelable(true);
                    // Taps on list items go to DialogButtonListener with code 20.
                    builder.setItems(AppUtils.getUserAgentNames(), new DialogButtonListener(20));
                    try {
                        DialogHolder.dialog = builder.show();
                    } catch (Throwable e) {
                        // If show throws, the held dialog is cleared so no reference to a dialog
                        // that never appeared is kept.
                        DialogHolder.dialog = null;
                    }
                }
                break;
            }
        }
    }
}
