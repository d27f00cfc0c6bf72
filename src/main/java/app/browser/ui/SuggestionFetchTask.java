/*
 * Fetches search suggestions for one query on a background thread and reports them to a callback
 * on the UI thread. doInBackground builds the request from the suggest.url system property or a
 * built-in default, parses the JSON array reply and stores any failure in error. onPostExecute
 * then calls onHistoryChanged when error is set, or onListUpdated with the list otherwise.
 * maxSuggestions and callback are plain fields read only after execute starts, so they are set
 * beforehand.
 */
package app.browser.ui;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class SuggestionFetchTask
        extends AsyncTask<String,
        Void,
        List<String>> {

    /**
     * Caps the list length; left at 0, every reply yields an empty list.
     */
    public int maxSuggestions;

    /**
     * Written on the worker thread and read in onPostExecute, which picks the callback method from
     * it.
     */
    public Exception error;

    public HistoryListener callback;

    @Override
    public final List<String> doInBackground(String... params) {
        String query = params[0];
        List<String> suggestions = new ArrayList<>();
        try {
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            // The URL-encoded query is appended to the end of the base string, so the base is
            // expected to end ready for the query value.
            URL url = new URL(System.getProperty("suggest.url", "https://suggestqueries.google.com/complete/search?client=firefox&hl=ar&q=") + encodedQuery);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {

            int responseCode = connection.getResponseCode();
            // A status other than 200 returns an empty list with error still null, so the callback
            // gets onListUpdated with nothing.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String contentType = connection.getContentType();
                String charset = "UTF-8";
                if (contentType != null) {
                    for (String param : contentType.split(";")) {
                        // For a header such as text/javascript; charset=ISO-8859-1 the loop picks
                        // ISO-8859-1; without a charset parameter UTF-8 stays.
                        if (param.trim().toLowerCase().startsWith("charset=")) {
                            charset = param.split("=")[1].trim();
                        }
                    }
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
                StringBuilder response = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    reader.close();
                }
                String jsonStr = response.toString();
                // Expects an array whose element 1 is the suggestion array, e.g. ["ab", ["abc",
                // "abd"]] with maxSuggestions 1 gives ["abc"].
                JSONArray jsonResponse = new JSONArray(jsonStr);
                if (jsonResponse.length() > 1) {
                    JSONArray suggestionsArray = jsonResponse.getJSONArray(1);
                    for (int i = 0; i < Math.min(suggestionsArray.length(), maxSuggestions); i++) {
                        suggestions.add(suggestionsArray.getString(i));
                    }
                }
            }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("GoogleSuggestions", "Error fetching suggestions", e);
            error = e;
        }
        return suggestions;
    }

    @Override
    public final void onPostExecute(
            List<String> suggestions
    ) {

        if (callback == null) {

            return;
        }

        if (error != null) {

            callback.onHistoryChanged();

        } else {

            callback.onListUpdated(suggestions);
        }
    }
}
