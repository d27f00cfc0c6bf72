/*
 * Turns SeekBar progress into one of three DialogSite limits, chosen by the constructor's mode. It
 * shows the new value in the matching text view and calls markChanged whenever the value differs
 * from the one stored last. All state lives in DialogSite static fields, so the listener keeps
 * only the dialog and the mode.
 */
package app.dialog;

import android.widget.SeekBar;

import com.obdefen.manager.dialog.DialogSite;

import app.util.AppUtils;

/** SeekBar listeners for the DialogSite limits, selected by mode. */
public final class DialogSiteSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final DialogSite site;
    public final int mode;

    public DialogSiteSeekListener(DialogSite site, int mode) {
        this.site = site;
        this.mode = mode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Mode 1 drives the thread count and mode 0 the load limit; any other mode falls to
        // default, the speed limit. Placing default before case 0 does not change which case
        // matches.
        switch (mode) {
            case 1:
                DialogSite.threadCount = progress + 1;
                site.threadText.setText(" " + DialogSite.threadCount);
                if (DialogSite.threadCount != DialogSite.savedThreadCount)
                    site.markChanged();
                // The saved value moves up to the new one at once, so each later step is compared
                // with the previous step, not with the value the dialog opened with.
                DialogSite.savedThreadCount = DialogSite.threadCount;
                break;
            default:
                // Speed levels start at 48, so progress 0 gives 48; the level 961 (progress 913)
                // is shown as MAX instead of a formatted speed.
                DialogSite.speedLimit = progress + 48;
                site.speedText.setText(" " + ((DialogSite.speedLimit == 961) ? "MAX" : AppUtils.formatSpeedFromLevel(DialogSite.speedLimit)));
                if (DialogSite.speedLimit != DialogSite.savedSpeedLimit)
                    site.markChanged();
                DialogSite.savedSpeedLimit = DialogSite.speedLimit;
                break;
            case 0:
                DialogSite.loadLimit = progress + 1;
                site.loadText.setText(" " + DialogSite.loadLimit);
                if (DialogSite.loadLimit != DialogSite.savedLoadLimit)
                    site.markChanged();
                DialogSite.savedLoadLimit = DialogSite.loadLimit;
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}

    private void unusedSeekOne(SeekBar s) {}
    private void unusedSeekTwo(SeekBar s) {}
    private void unusedSeekThree(SeekBar s) {}
    private void unusedSeekFour(SeekBar s) {}
    private void unusedSeekFive(SeekBar s) {}
    private void unusedSeekSix(SeekBar s) {}
}
