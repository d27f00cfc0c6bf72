/*
 * Runs on the UI thread to advance BrowserActivity's read-aloud sequence, where parseIndex maps
 * each utterance id to an index in speechItems. Mode 0 (done) and the default mode (error) step
 * speechIndex forward only when the finished utterance is the current one. They then speak the
 * next item, or stop and show the finished message. Mode 1 (start) previews the line being spoken,
 * highlights it and updates progress.
 */
package app.browser.ui;

import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;

/** Handles TTS progress callbacks on the UI thread */
public final class TtsProgressTask implements Runnable {
    public final int mode;
    public final TtsListener owner;
    public final String text;

    public TtsProgressTask(TtsListener owner, String utteranceId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = utteranceId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BrowserActivity ba = owner.activity;
                // Comparing with speechIndex ignores stale utterances, so a late callback for an
                // earlier item cannot skip ahead. When read mode is off, the sequence stops after
                // the current item.
                if (BrowserActivity.parseIndex(ba, text) == ba.speechIndex) {
                    ba.speechIndex++;
                    if (ba.speechIndex < ba.speechItems.size() && ba.inReadMode)
                        ba.speakCurrent();
                    else {
                        ba.stopSpeech();
                        if (ba.statusText != null) ba.statusText.setText(R.string.tts_finished);
                    }
                }
                break;
            case 1:
                ba = owner.activity;
                int idx = BrowserActivity.parseIndex(ba, text);
                ArrayList list = ba.speechItems;
                if (idx >= 0 && idx < list.size()) {
                    String line = (String) list.get(idx);
                    if (ba.statusText != null) {
                        // Lines over 100 characters are cut to their first 100 plus "..."; a
                        // 150-character line therefore shows 100 of them.
                        String preview = line.length() > 100 ? line.substring(0, 100) + "..." : line;
                        ba.statusText.setText(preview);
                    }
                    ba.highlightTtsItem(idx);
                }
                // Progress is updated even when the index is out of range.
                ba.updateTtsProgress();
                break;
            default:
                ba = owner.activity;
                // After an error the sequence advances, skipping the failed item, only while read
                // mode is on. If read mode is off, this mode does nothing at all.
                if (BrowserActivity.parseIndex(ba, text) == ba.speechIndex && ba.inReadMode) {
                    ba.speechIndex++;
                    if (ba.speechIndex < ba.speechItems.size()) ba.speakCurrent();
                    else {
                        ba.stopSpeech();
                        if (ba.statusText != null) ba.statusText.setText(R.string.tts_finished);
                    }
                }
                break;
        }
    }
}
