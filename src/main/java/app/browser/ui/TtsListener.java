/*
 * Forwards the text-to-speech engine's start, done and error callbacks for each utterance to the
 * activity's UI thread as TtsProgressTask runnables, tagged with modes 1, 0 and 2. The switch to
 * the UI thread lets the task update views safely from callbacks that may arrive on another
 * thread.
 */
package app.browser.ui;

import android.speech.tts.UtteranceProgressListener;

import com.obdefen.manager.browser.BrowserActivity;

/** Android TTS utterance progress listener */
public final class TtsListener extends UtteranceProgressListener {
    public final BrowserActivity activity;

    public TtsListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDone(String utteranceId) {
        activity.runOnUiThread(new TtsProgressTask(this, utteranceId, 0));
    }

    @Override
    public final void onError(String utteranceId) {
        activity.runOnUiThread(new TtsProgressTask(this, utteranceId, 2));
    }

    @Override
    public final void onStart(String utteranceId) {
        activity.runOnUiThread(new TtsProgressTask(this, utteranceId, 1));
    }
}
