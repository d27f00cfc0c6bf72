/*
 * Click listener whose modes 0, 1, 2 and every other value do the same thing: each dismisses the
 * installer dialog through InstallerHelper.
 */
package app.dialog;

import android.view.View;

import app.installer.InstallerHelper;

public final class StubClickListener implements View.OnClickListener {
    public final int mode;

    public StubClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: InstallerHelper.dismissDialog(); break;
            case 1: InstallerHelper.dismissDialog(); break;
            case 2: InstallerHelper.dismissDialog(); break;
            default: InstallerHelper.dismissDialog(); break;
        }
    }
}
