/*
 * Styles a bottom sheet dialog at the moment it is shown: it picks the dark or light background
 * from the resolved theme mode and opens the sheet fully expanded with the collapsed state
 * skipped. Mode 0 casts the target to BrowserItemBottomSheet and any other mode to
 * FileActionSheet; after the cast both branches do the same work, reading only the context from
 * the sheet.
 */
package app.browser.ui;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;
import app.dialog.FileActionSheet;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

  public final int mode;
  public final BottomSheetDialogFragment target;

  public BottomSheetShowListener(BottomSheetDialogFragment target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    switch(mode) {
      case 0: {
        BrowserItemBottomSheet sheet = (BrowserItemBottomSheet)target;
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        // The Material sheet container may be absent; then the dialog is shown unstyled.
        View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          // Any nonzero theme mode counts as dark; a detached sheet with no context gets the light
          // background.
          boolean isDark = sheet.getContext() != null && SettingsPref.resolveThemeMode(sheet.getContext()) != 0;
          bottomSheet.setBackgroundResource(isDark ? R.drawable.bg_bottom_sheet_dark : R.drawable.bg_bottom_sheet_light);
          BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
          behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
          // With collapse skipped, dragging the sheet down hides it instead of stopping at the
          // peek height.
          behavior.setSkipCollapsed(true);
        }
        break;
      }
      default: {
        FileActionSheet sheet = (FileActionSheet)target;
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          boolean isDark = sheet.getContext() != null && SettingsPref.resolveThemeMode(sheet.getContext()) != 0;
          bottomSheet.setBackgroundResource(isDark ? R.drawable.bg_bottom_sheet_dark : R.drawable.bg_bottom_sheet_light);
          BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
          behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
          behavior.setSkipCollapsed(true);
        }
        break;
      }
    }
  }
}
