/*
 * Shows a page's source text, passed in the launching intent as a file path or as a string, and
 * lets the user search it. onCreate applies the theme, wires the toolbar and search controls,
 * shows the loading view and starts a BackgroundTask on a worker thread with both extras. The text
 * appears in one of two TextViews, chosen by wrapEnabled. onQueryChanged hands a new query to
 * PageSourceLoadTask in the background. matches holds Integer positions and matchIndex the
 * selected one, which showNextMatch, updateMatchCount and scrollToMatch read, while
 * HighlightSpansTask highlights from a snapshot.
 */
package com.obdefen.manager.browser;

import app.preference.MultiTargetTextWatcher;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.util.c_2;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.base.BaseActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.browser.ColorUtils;

import app.action2.TaskRunnable;

import app.browser.ui.PageSourceClickListener;
import app.browser.ui.HighlightSpansTask;
import app.browser.ui.PageSourceLoadTask;
import app.browser.ui.PageSourceScrollTask;
import app.browser.ui.BackgroundTask;
import app.browser.ui.EditorActionListener;

public class PageSourceActivity extends BaseActivity {

    /**
     * searchInBackground and onQueryChanged check this for null before searching.
     */
    public String sourceText;
    public String pageUrl;
    public String pageTitle;
    public View loadingView;
    public View emptyView;
    public View nowrapContainer;
    public View wrapContainer;
    public TextView nowrapText;
    public TextView wrapText;
    public View searchBar;
    public EditText searchInput;
    public TextView matchCountView;

    /**
     * Integer positions of the current query's matches; cleared whenever the query changes or the
     * search closes.
     */
    public final ArrayList matches = new ArrayList<>();
    /**
     * -1 means no match is selected; otherwise this is an index into matches.
     */
    public int matchIndex = -1;
    public ScrollView verticalScroll;
    /**
     * Main-thread handler; pendingSearchTask is removed from it in closeSearch and onDestroy, so a
     * queued search does not run afterwards.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last query handled, so onQueryChanged can ignore a repeat of the same text.
     */
    public String currentQuery = "";
    public TaskRunnable pendingSearchTask;

    public boolean wrapEnabled = false;
    /**
     * Cache file from the last saveSourceToCache call; an earlier one is deleted before a new one
     * is written, and onDestroy deletes the last.
     */
    public File tempSourceFile = null;

    public final File saveSourceToCache() {
        // The previous export is removed first, so repeated saves do not pile up files.
        if (tempSourceFile != null && tempSourceFile.exists()) {
            tempSourceFile.delete();
            tempSourceFile = null;
        }
        try {
            String siteName = "page_source";
            if (pageUrl != null && !pageUrl.isEmpty()) {
                try {
                    URL url = new URL(pageUrl);
                    String host = url.getHost();
                    if (host != null && !host.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (char c : host.toCharArray()) {
                            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                                (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                                sb.append(c);
                            }
                        }
                        if (sb.length() > 0) {
                            siteName = sb.toString();
                            if (siteName.length() > 30) siteName = siteName.substring(0, 30);
                        }
                    }
                } catch (Exception ignored) {}
            }
            String fileName = siteName + "_" + System.currentTimeMillis() + ".txt";
            File cacheDir = getCacheDir();
            tempSourceFile = new File(cacheDir, fileName);
            // try-with-resources closes the writer even when write throws.
            try (Writer writer = new FileWriter(tempSourceFile)) {
                writer.write(sourceText);
            }
            return tempSourceFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Advances with wrap-around: with 4 matches, index 3 goes to 0, and -1 goes to 0. Highlighting
     * is redone for queries of two or more characters before the counter and scroll update.
     */
    public final void showNextMatch() {
        if (matches.isEmpty()) return;
        matchIndex = (matchIndex + 1) % matches.size();
        String query = searchInput.getText().toString();
        if (query.length() >= 2) {
            searchInBackground(query);
        }
        updateMatchCount();
        scrollToMatch();
    }

    /**
     * Queued search work is cancelled first so it does not run after the reset; setting the text
     * back to sourceText drops the highlight spans, and then the keyboard is hidden.
     */
    public final void closeSearch() {
        if (pendingSearchTask != null) {
            handler.removeCallbacks(pendingSearchTask);
        }
        searchBar.setVisibility(View.GONE);
        searchInput.setText("");
        matches.clear();
        matchIndex = -1;
        currentQuery = "";
        matchCountView.setText("0/0");
        
        if (wrapEnabled) {
            wrapText.setText(sourceText);
        } else {
            nowrapText.setText(sourceText);
        }
        
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Copies matches and sourceText so the worker uses a snapshot while the UI thread may clear or
     * change the originals, and a matchIndex of -1 is sent as 0. Shutting down right after
     * submitting lets the one task finish and then ends its thread.
     */
    public final void searchInBackground(String query) {
        if (sourceText == null || matches.isEmpty()) return;
        
        final int queryLen = query.length();
        final int targetMatch = Math.max(0, matchIndex);
        final ArrayList capturedMatches = new ArrayList<>(matches);
        final String capturedSource = sourceText;
        
        ExecutorService highlightExecutor = Executors.newSingleThreadExecutor();
        highlightExecutor.execute(new HighlightSpansTask(this, capturedSource, capturedMatches, queryLen, targetMatch));
        highlightExecutor.shutdown();
    }

    /**
     * A repeat of the same query does nothing. Otherwise the old matches are dropped. An empty
     * query or a missing source restores the plain text and shows 0/0, and any other query goes to
     * PageSourceLoadTask on a new worker thread.
     */
    public final void onQueryChanged(String newQuery) {
        if (newQuery.equals(currentQuery)) return;
        currentQuery = newQuery;
        matches.clear();
        matchIndex = -1;
        if (newQuery.isEmpty() || sourceText == null) {
            matchCountView.setText("0/0");
            
            if (wrapEnabled) {
                wrapText.setText(sourceText);
            } else {
                nowrapText.setText(sourceText);
            }
            return;
        }
        ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
        queryExecutor.execute(new PageSourceLoadTask(this, newQuery, 1));
        queryExecutor.shutdown();
    }

    /**
     * Reads the position on the UI thread and posts the work to whichever text view is visible, so
     * it runs later through that view's queue.
     */
    public final void scrollToMatch() {
        if (matchIndex < 0 || matchIndex >= matches.size()) return;
        
        View textSource = wrapEnabled ? wrapText : nowrapText;
        final int position = (Integer) matches.get(matchIndex);
        
        textSource.post(new c_2(this, textSource, position, 3));
    }

    /**
     * Shows the selected match counting from 1, so matchIndex 2 of 12 matches reads 3/12; before
     * any match is selected it reads 0/12.
     */
    public final void updateMatchCount() {
        if (matches.isEmpty()) {
            matchCountView.setText("0/0");
        } else {
            matchCountView.setText((matchIndex + 1) + "/" + matches.size());
        }
    }

    /**
     * Only the visible view gets the text, set plainly, so existing search highlights are not
     * carried over.
     */
    public final void applyWrapMode() {
        if (wrapEnabled) {
            nowrapContainer.setVisibility(View.GONE);
            wrapContainer.setVisibility(View.VISIBLE);
            wrapText.setText(sourceText);
        } else {
            wrapContainer.setVisibility(View.GONE);
            nowrapContainer.setVisibility(View.VISIBLE);
            nowrapText.setText(sourceText);
        }
    }

    @Override
    public final void onBackPressed() {
        // While the search bar is open, Back only closes the search.
        if (searchBar.getVisibility() == View.VISIBLE) { closeSearch(); return; }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int currentTheme = SettingsPref.theme;
        // Setting 2 follows the device night mode: night maps to 1 (black), anything else to 0
        // (light), and this happens before super.onCreate so the layout is inflated with that
        // theme.
        if (currentTheme == 2) {
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            currentTheme = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) ? 1 : 0;
        }
        if (currentTheme == 1) setTheme(R.style.ThemeBlackMain);
        else setTheme(R.style.ThemeLightMain);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_source);

        Intent intent = getIntent();
        pageTitle = intent.getStringExtra("page_title");
        pageUrl = intent.getStringExtra("page_url");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar.getNavigationIcon() != null) {
            int color = ColorUtils.toolbarIconColor(this);
            try {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                color = getColor(typedValue.resourceId);
            } catch (Exception e) { /* keep fallback color */ }
            toolbar.getNavigationIcon().setTint(color);
        }
        toolbar.setNavigationOnClickListener(new PageSourceClickListener(this, 1));

        TextView tvTitle = findViewById(R.id.tv_title);
        if (pageTitle != null && !pageTitle.isEmpty()) {
            tvTitle.setText(pageTitle);
        }

        findViewById(R.id.btn_search).setOnClickListener(new PageSourceClickListener(this, 2));
        findViewById(R.id.btn_menu).setOnClickListener(new PageSourceClickListener(this, 3));

        searchBar = findViewById(R.id.search_bar);
        searchInput = findViewById(R.id.et_search);
        matchCountView = findViewById(R.id.tv_search_count);

        searchInput.addTextChangedListener(new MultiTargetTextWatcher(this, 2));

        searchInput.setOnEditorActionListener(new EditorActionListener(this, 2));

        findViewById(R.id.btn_search_prev).setOnClickListener(new PageSourceClickListener(this, 4));
        findViewById(R.id.btn_search_next).setOnClickListener(new PageSourceClickListener(this, 5));
        findViewById(R.id.btn_search_close).setOnClickListener(new PageSourceClickListener(this, 0));

        loadingView = findViewById(R.id.loading_state);
        emptyView = findViewById(R.id.empty_state);
        
        nowrapContainer = findViewById(R.id.scroll_container_nowrap);
        wrapContainer = findViewById(R.id.scroll_container_wrap);
        
        nowrapText = findViewById(R.id.tv_source_code_nowrap);
        wrapText = findViewById(R.id.tv_source_code_wrap);
        
        verticalScroll = findViewById(R.id.scroll_vertical_nowrap);
        // Starts in the loading state with the empty view and both text containers hidden.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        nowrapContainer.setVisibility(View.GONE);
        wrapContainer.setVisibility(View.GONE);

        new Handler(Looper.getMainLooper()).postDelayed(new PageSourceScrollTask(this, 2), 100);

        String sourceFilePath = intent.getStringExtra("source_file");
        String sourceCode = intent.getStringExtra("source_code");

        // getStringExtra returns null for an extra that was not set, so the task may receive null
        // for either the path or the string.
        Executors.newSingleThreadExecutor().execute(new BackgroundTask(this, sourceFilePath, sourceCode, 0));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removing the pending search keeps it from running after destroy, and deleting the export
        // leaves no file from this screen in the cache.
        if (pendingSearchTask != null) {
            handler.removeCallbacks(pendingSearchTask);
        }
        if (tempSourceFile != null && tempSourceFile.exists()) {
            tempSourceFile.delete();
            tempSourceFile = null;
        }
    }
}
