package app.dialog;

import android.view.View;

import com.obdefen.manager.dialog.DialogFine;
import com.obdefen.manager.dialog.DownloadEditor;

/**
 * Action 0 hands the DialogFine values to the editor before closing; a value equal to its default
 * is stored as "not set" (empty agent, zero count). Any other action only closes.
 */
public final class FineClickListener implements View.OnClickListener {
public final int action;
public final DialogFine fine;

public FineClickListener(DialogFine dialogFine, int i) {
    this.action = i;
    this.fine = dialogFine;
}

@Override // android.view.View.OnClickListener
public final void onClick(View view) {
    switch (this.action) {
        case 0:
            DownloadEditor.currentUserAgent = DialogFine.url.equals(DialogFine.defaultUrl) ? "" : DialogFine.url;
            DownloadEditor.currentMode = DialogFine.threads == this.fine.defaultThreads ? 0 : DialogFine.threads;
            DownloadEditor.currentQuality = DialogFine.speed == DialogFine.defaultSpeed ? 0 : DialogFine.speed;
            this.fine.finish();
            return;
        default:
            this.fine.finish();
            return;
    }
}
}
