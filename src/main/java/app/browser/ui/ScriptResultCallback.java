package app.browser.ui;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.browser.PageSourceActivity;

import org.json.JSONArray;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Result of a script run in the given tab. Mode 0 gets the page's text blocks as a JSON array and
 * starts reading them aloud; mode 1 gets the page HTML and opens it in PageSourceActivity.
 */
public final class ScriptResultCallback implements ValueCallback<String> {
    public final int mode;
    public final BrowserActivity activity;
    public final Tab tab;

    public ScriptResultCallback(BrowserActivity activity, Tab tab, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.tab = tab;
    }

    /**
     * evaluateJavascript hands a JS string over JSON-encoded, so it is decoded once here; "null"
     * and anything that is not a string give null.
     */
    private static String decodeJsString(String value) {
        try {
            Object decoded = new JSONTokener(value).nextValue();
            return decoded instanceof String ? (String) decoded : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onReceiveValue(String value) {
        BrowserActivity act = this.activity;
        if (!act.isActive()) return;
        String text = value != null ? decodeJsString(value) : null;
        if (this.mode == 0) {
            act.speechItems.clear();
            try {
                JSONArray items = new JSONArray(text);
                for (int i = 0; i < items.length(); i++) {
                    act.speechItems.add(items.getString(i));
                }
            } catch (Exception e) {
                act.speechItems.clear();
            }
            if (act.speechItems.isEmpty()) {
                Toast.makeText(act, R.string.tts_no_content, Toast.LENGTH_SHORT).show();
                return;
            }
            act.textToSpeech.stop();
            act.speechIndex = 0;
            if (act.tvReadTitle != null) {
                act.tvReadTitle.setText(this.tab.title != null && !this.tab.title.isEmpty() ? this.tab.title : this.tab.url);
            }
            if (act.ttsPlayer != null) act.ttsPlayer.setVisibility(View.VISIBLE);
            String first = act.speechItems.get(0);
            if (act.statusText != null) {
                act.statusText.setText(first.length() > 100 ? first.substring(0, 100) + "..." : first);
            }
            if (act.errorImage != null) act.errorImage.setImageResource(R.drawable.ic_pause);
            act.inReadMode = true;
            act.updateTtsProgress();
            act.highlightTtsItem(0);
            act.speakCurrent();
            return;
        }
        if (text == null || text.isEmpty()) {
            Toast.makeText(act, R.string.browser_no_source, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(act, PageSourceActivity.class);
        intent.putExtra("page_title", this.tab.title);
        intent.putExtra("page_url", this.tab.url);
        // Large pages go through a cache file, since an Intent extra is limited in size.
        File file = new File(act.getCacheDir(), "page_source_" + System.currentTimeMillis() + ".html");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
            intent.putExtra("source_file", file.getAbsolutePath());
        } catch (Exception e) {
            intent.putExtra("source_code", text);
        }
        act.startActivity(intent);
    }
}
