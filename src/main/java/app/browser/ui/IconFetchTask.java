/*
 * Background task that downloads one icon per item. For each item it opens the item's summary as a
 * URL and decodes the response into a Bitmap stored on the item. It caches that bitmap as a Base64
 * PNG in the host's SharedPreferences under "icon_" plus the item's link. When every item has been
 * tried, onPostExecute posts the same list, now carrying the images, to the host's listener on the
 * activity's UI thread.
 */
package app.browser.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.LinearLayout;

import app.core.BackendFactoryLookup;
import app.data.StoryStore;

import com.obdefen.manager.browser.BrowserActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads icon bitmaps in the background and caches them in preferences */
public final class IconFetchTask extends AsyncTask {
    public final StoryStore host;
    public final java.util.ArrayList items;

    public IconFetchTask(StoryStore host, java.util.ArrayList items) {
        this.host = host;
        this.items = items;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        java.util.ArrayList list = this.items;
        // Items are fetched one after another; a failure on one item is printed and the loop moves
        // on to the next.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            TutorialSlide iconRequest = (TutorialSlide) list.get(i);
            HttpURLConnection httpURLConnection = null;
            InputStream inputStream = null;

            try {

            HttpURLConnection hurlc = (HttpURLConnection) new URL(iconRequest.summary).openConnection();
            httpURLConnection = hurlc;
            // Five-second connect and read timeouts limit how long one slow host can hold up the
            // rest of the list.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The result is assigned even when null, so a failed decode leaves the item without an
            // image and nothing is cached.
            iconRequest.image = bitmap;

            if (bitmap != null) {

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect and the cached bytes decode
            // back to the same pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

            // Flag 0 is Base64.DEFAULT. Each entry is keyed by the item's link, so fetching the
            // same link again overwrites the earlier entry, and apply() writes asynchronously.
            String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
            ((SharedPreferences) this.host.store).edit().putString("icon_" + iconRequest.link, encoded).apply();

            }

            }
            catch (Exception e) {

            e.printStackTrace();

            } finally {

            // Cleanup runs in finally, so both successful and failed fetches release the stream
            // and the connection.
            if (inputStream != null) {
            try {
            inputStream.close();
            } catch (Exception ignored) {}
            }

            if (httpURLConnection != null) {
            httpURLConnection.disconnect();
            }

            }
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object obj) {
        Void result = (Void) obj;
        // With no listener registered, the results go no further than the items and preferences.
        BackendFactoryLookup lookup = (BackendFactoryLookup) this.host.listeners;
        if (lookup != null) {
            ((BrowserActivity) lookup.owner).runOnUiThread(new androidx.emoji2.text.m_2(lookup, (LinearLayout) lookup.view, this.items, 23));
        }
    }
}
