package app.browser.ui;

import android.webkit.ValueCallback;

import app.core.TaggedHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;

/**
 * Receives the page scan of MediaUrlUtils: a JSON array of {url, title, type} handed over as a
 * JSON-encoded string. Each entry becomes a DetectedMedia labelled with its type; a result that
 * cannot be read is reported as an error.
 */
public final class JsResultHandler implements ValueCallback<String> {
    public final TaggedHolder holder;

    public JsResultHandler(TaggedHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onReceiveValue(String value) {
        ArrayList<DetectedMedia> media = new ArrayList<>();
        try {
            Object decoded = new JSONTokener(value).nextValue();
            JSONArray items = new JSONArray((String) decoded);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String url = item.optString("url", "");
                if (!url.isEmpty()) {
                    media.add(new DetectedMedia(url, item.optString("type", "file")));
                }
            }
        } catch (Exception e) {
            this.holder.onError2(e.getMessage());
            return;
        }
        this.holder.onScanComplete(media);
    }
}
