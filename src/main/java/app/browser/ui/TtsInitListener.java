/*
 * Finishes text-to-speech setup when the engine reports that it has started. It does nothing if
 * the engine reference is gone or the activity is inactive. It records success in isBusy and then
 * applies the language, speech rate and a progress listener.
 */
package app.browser.ui;

import android.speech.tts.TextToSpeech;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final BrowserActivity activity;

    public TtsInitListener(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void onInit(int i) {
        BrowserActivity activity = this.activity;
        if (activity.textToSpeech == null || !activity.isActive()) {
            return;
        }
        // 0 is TextToSpeech.SUCCESS; any other status clears isBusy and skips configuration.
        if (i != 0) {
            activity.isBusy = false;
            return;
        }
        activity.isBusy = true;
        Locale locale = Locale.getDefault();
        int language = activity.textToSpeech.setLanguage(locale);
        // -1 and -2 are LANG_MISSING_DATA and LANG_NOT_SUPPORTED; either one falls back to US
        // English, and that result is not checked.
        if (language == -1 || language == -2) {
            activity.textToSpeech.setLanguage(Locale.US);
        }
        activity.textToSpeech.setSpeechRate(activity.speechRate);
        activity.textToSpeech.setOnUtteranceProgressListener(new TtsListener(activity));
    }
}
