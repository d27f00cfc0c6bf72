/*
 * When a bottom-sheet dialog is shown, finds its sheet container, gives it a dark or light
 * background from the night-mode bits of AppUtils.appContext, and opens it fully expanded. The
 * light background is used whenever there is no app context or reading its configuration throws,
 * so the sheet always gets one of the two drawables.
 */
package app.browser.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.util.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obdefen.manager.R;

/**
 * The cast means this listener works only on a BottomSheetDialog.
 */
public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {
    public BottomSheetShowListener2() {
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        View bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Pick the sheet background matching the current night mode
            Context context = AppUtils.appContext;
            int background;
            if (context != null) {
                try {
                    // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from the
                    // other mode bits; this reads the application context's configuration, not the
                    // dialog's own context.
                    if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                            == Configuration.UI_MODE_NIGHT_YES) {
                        background = R.drawable.bg_bottom_sheet_dark;
                    } else {
                        background = R.drawable.bg_bottom_sheet_light;
                    }
                } catch (Exception e) {
                    background = R.drawable.bg_bottom_sheet_light;
                }
            } else {
                background = R.drawable.bg_bottom_sheet_light;
            }
            bottomSheet.setBackgroundResource(background);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // State 3 is BottomSheetBehavior.STATE_EXPANDED; with skipCollapsed set, a sheet
            // dragged down goes to hidden without stopping at the collapsed peek height.
            behavior.setState(3);
            behavior.setSkipCollapsed(true);
        }
    }
}
