/*
 * Fetches a suggested-sites JSON document in the background using HTTP conditional requests.
 * doInBackground reads the stored validators from the StoryStore's SharedPreferences, sends a GET
 * with If-None-Match and If-Modified-Since, and wraps the outcome in a FetchResult. onPostExecute
 * runs on the UI thread and saves the body and new validators only when the result is marked
 * changed and the body parses as a JSON object. It then hands the body to the store's site parser
 * and, when a callback is set, its story parser. A failure at any step leaves the saved data as it
 * was.
 */
package app.browser.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.core.DownloadHolder;
import app.data.StoryStore;

public final class SuggestedSitesTask extends AsyncTask {
    public final StoryStore store;

    public SuggestedSitesTask(StoryStore storyStore) {
        this.store = storyStore;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        StoryStore storyStore = this.store;
        SharedPreferences sharedPreferences = (SharedPreferences) storyStore.store;
        // Without preferences there is nowhere to read validators from or to save results, so no
        // request is made at all.
        if (((SharedPreferences) storyStore.store) == null) {
            return null;
        }
        HttpURLConnection connection = null;
        BufferedReader bufferedReader = null;
        try {
            // The address can be overridden with the sites.url system property; otherwise the
            // built-in default is used.
            connection = (HttpURLConnection) new URL(System.getProperty("sites.url", "https://sites.example/suggested.json")).openConnection();
            // Connecting and reading each time out after 10 seconds. The resulting exception is
            // caught below, and the task returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            // Conditional request based on the validators stored from the last download
            String etag = sharedPreferences.getString("etag", null);
            String lastModified = sharedPreferences.getString("last_modified", null);
            if (etag != null && !etag.isEmpty()) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            if (lastModified != null && !lastModified.isEmpty()) {
                connection.setRequestProperty("If-Modified-Since", lastModified);
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            // A 304 gives a result with no body and changed false, which onPostExecute ignores.
            // Codes other than 200 and 304 fall through and return null.
            if (responseCode == 304) {
                return new FetchResult(null, null, null, false);
            }
            if (responseCode == 200) {
                String newEtag = connection.getHeaderField("ETag");
                String newLastModified = connection.getHeaderField("Last-Modified");
                // Content counts as unchanged when either validator matches the stored one
                boolean changed = true;
                if ((newEtag != null && etag != null && newEtag.equals(etag)) || (newLastModified != null && lastModified != null && newLastModified.equals(lastModified))) {
                    changed = false;
                }
                // readLine drops line breaks, so the body is rebuilt as one line. The reader uses
                // the platform default charset.
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine != null) {
                        sb.append(readLine);
                    } else {
                        return new FetchResult(sb.toString(), newEtag, newLastModified, changed);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on every exit, including the returns inside the try, so the
            // reader is closed and the connection released each time.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after an exception or after a response code other than 200 or 304.
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        FetchResult fetchResult = (FetchResult) result;
        StoryStore storyStore = this.store;
        if (fetchResult != null) {
            String lastModified = fetchResult.lastModified;
            String etag = fetchResult.etag;
            String body = fetchResult.body;
            // Unchanged, empty or missing bodies are ignored, so the stored sites_data stays in
            // place.
            if (fetchResult.changed && body != null && !body.isEmpty()) {
                try {
                    // The parse only validates the body. A body that is not a JSON object throws
                    // and is printed before anything is stored, so the old data and validators
                    // remain.
                    new JSONObject(body);
                    SharedPreferences sharedPreferences = ((SharedPreferences) storyStore.store);
                    if (((SharedPreferences) storyStore.store) != null) {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString("sites_data", body);
                        // Each validator is overwritten only when the server sent one. Otherwise
                        // the old value stays next to the new body.
                        if (etag != null && !etag.isEmpty()) {
                            edit.putString("etag", etag);
                        }
                        if (lastModified != null && !lastModified.isEmpty()) {
                            edit.putString("last_modified", lastModified);
                        }
                        edit.apply();
                        // Sites are parsed from the new body on every save. Stories are parsed
                        // only when the store's callback is set.
                        storyStore.parseSites(body, false);
                        if (((DownloadHolder) storyStore.callback) != null) {
                            storyStore.parseStories(body);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
