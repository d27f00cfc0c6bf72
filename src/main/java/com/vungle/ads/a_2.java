package com.vungle.ads;

import android.content.Intent;

import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DialogNote;

import app.util.AppUtils;

/**
 * The app's argument-free runnables (not a Vungle class); kind picks the branch.
 * 4 posted by the settings screen when it is built: its job cannot be told, so it does nothing;
 * 6 a page finished loading: the browser's back and forward buttons follow it; 8 shows the note
 * that DialogNote.tryShowNote scheduled.
 */
public final class a_2 implements Runnable {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6:
                if (BrowserActivity.instance != null) BrowserActivity.instance.updateNavigationButtons();
                return;
            case 8:
                AppUtils.startIntentThread(new Intent(AppUtils.appContext, DialogNote.class));
                return;
            default:
                return;
        }
    }
}
