/*
 * Reacts to typing in the browser's text inputs by scheduling or running searches on the owning
 * BrowserActivity. URL-bar and find-in-page typing are debounced: each change removes the pending
 * runnable from the activity's handler and posts a new one, so only the last pause triggers work.
 * Home-page suggestions are rebuilt at once from bookmark matches. An asynchronous
 * SuggestionFetchTask then appends web suggestions through an anonymous listener, which forwards a
 * reply only while it is still the newest listener.
 */
package app.browser.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;

import androidx.cardview.widget.CardView;

import java.util.List;

import app.action2.TaskRunnable;
import com.obdefen.manager.browser.BrowserActivity;

/**
 * One watcher class serves three inputs. Mode 0 drives URL-bar suggestions, mode 2 the home page
 * search suggestions, and any other mode drives find-in-page.
 */
public final class SearchTextWatcher implements TextWatcher, HistoryListener {

    /**
     * Owner whose handlers, inputs and find counters every mode reads and writes.
     */
    public final BrowserActivity activity;

    // 0: URL bar suggestions, otherwise find-in-page
    public final int mode;

    public SearchTextWatcher(BrowserActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // Mode 2: the home page suggestion card and its list
    public CardView card;
    /**
     * Set, along with card, only by the three-argument constructor, which is the one that selects
     * mode 2.
     */
    public ResultListAdapter adapter;

    // Mode 2: listener of the newest suggestion fetch; replies to older fetches are dropped
    private HistoryListener suggestionListener;

    /**
     * Chains to the two-argument constructor with mode 2, then stores the card and adapter that
     * the mode 2 branch of onTextChanged fills.
     */
    public SearchTextWatcher(BrowserActivity activity, CardView card, ResultListAdapter adapter) {
        this(activity, 2);
        this.card = card;
        this.adapter = adapter;
    }

    /**
     * Mode 2: web suggestions follow the bookmark matches already listed.
     */
    @Override
    public final void onListUpdated(List items) {
        for (Object text : items) {
            adapter.items.add(new UrlTarget((String) text));
        }
        adapter.notifyDataSetChanged();
        // The card is shown only while at least one row is listed.
        if (card != null) {
            card.setVisibility(adapter.items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final void onHistoryChanged() {
    }

    private void clearHighlight(Editable s) {
    }

    private void resetCounter(Editable s) {
    }

    private void notifyBeforeChange(int start, int before, int count, CharSequence s) {
    }

    private void notifyAfterChange(int start, int before, int count, CharSequence s) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        int currentMode = this.mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
        int currentMode = this.mode;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0: {
                BrowserActivity activity = this.activity;
                // Changes made while the URL bar lacks focus, such as text set from code, do not
                // open suggestions.
                if (activity.urlEditText.hasFocus()) {
                    String query = s.toString().trim();
                    if (query.isEmpty()) {
                        activity.hideSearchResults();
                    } else {
                        // Debounce: drop the pending query and post the new one
                        Handler handler = activity.mainHandler;
                        activity.searchCancelled.set(false);
                        BrowserTask runnable = activity.downloadsManager;
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        // The new task is stored in downloadsManager, so the next keystroke within
                        // 300 ms can remove it. For example, typing "a" then "b" quickly posts a
                        // task for "a", removes it, and only "ab" runs.
                        handler.postDelayed(activity.downloadsManager = new BrowserTask(activity, query, 0), 300L);
                    }
                }
                return;
            }
            case 2: {
                // Bookmark matches first, then up to six rows in all with web suggestions
                String query = s.toString().trim();
                adapter.items.clear();
                // Clearing the newest listener first drops replies from every earlier fetch, even
                // when the new query is empty and no fetch starts.
                suggestionListener = null;
                if (!query.isEmpty()) {
                    for (Object item : activity.bookmarkStore.search(query)) {
                        TabInfo info = (TabInfo) item;
                        adapter.items.add(new UrlTarget(info.url, info.getDisplayTitle()));
                    }
                    SuggestionFetchTask task = new SuggestionFetchTask();
                    HistoryListener listener = new HistoryListener() {
                        @Override
                        public void onListUpdated(List items) {
                            // This identity check discards late replies from superseded queries.
                            if (suggestionListener == this) {
                                SearchTextWatcher.this.onListUpdated(items);
                            }
                        }

                        @Override
                        public void onHistoryChanged() {
                        }
                    };
                    suggestionListener = listener;
                    task.callback = listener;
                    // The fetch may add only the rows left over from six. For example, two
                    // bookmark matches give maxSuggestions 4; six or more give zero or a negative
                    // number.
                    task.maxSuggestions = 6 - adapter.items.size();
                    task.execute(query);
                }
                // Notified now, so the bookmark matches, or an empty list, appear before the web
                // reply arrives.
                adapter.notifyDataSetChanged();
                if (card != null) {
                    card.setVisibility(adapter.items.isEmpty() ? View.GONE : View.VISIBLE);
                }
                return;
            }
            default: {
                BrowserActivity activity = this.activity;
                Handler handler = activity.mainHandler2;
                TaskRunnable pending = activity.adManager;
                if (pending != null) {
                    // Any pending delayed find is removed first, for both empty and non-empty
                    // text.
                    handler.removeCallbacks(pending);
                }

                String query = s.toString();
                // Empty text clears the highlights in the current tab and resets the counter text
                // and both find indices to zero, without posting a search.
                if (query.isEmpty()) {
                    Tab tab = (Tab) activity.tabManager.c;
                    if (tab != null) {
                        WebView webView = tab.webView;
                        if (webView != null) {
                            webView.clearMatches();
                        }
                    }
                    activity.emptyText.setText("0/0");
                    activity.findActiveIndex = 0;
                    activity.findMatchCount = 0;
                } else {
                    // Stored in adManager, so the next edit or the search key in
                    // EditorActionListener can cancel it before the 400 ms pass.
                    handler.postDelayed(activity.adManager = new TaskRunnable(8, this, query), 400L);
                }
                return;
            }
        }
    }
}
