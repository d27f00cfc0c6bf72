/*
 * Lists browsing history newest first, 30 rows per page. reloadHistory fetches every entry from
 * HistoryManager, resets paging and either shows the empty view or loads the first page. Each
 * later loadNextPage call appends the next slice to the adapter's items and sets its loadingMore
 * flag while entries remain. pageIndex, hasMorePages and entries are the state these two methods
 * share.
 */
package com.obdefen.manager.browser;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.browser.ColorUtils;

import app.browser.ui.HistoryManager;
import app.browser.ui.HistoryClickListener;
import app.browser.ui.HistoryAdapter;

public class HistoryActivity extends BaseActivity {

    public HistoryManager historyStore;
    public RecyclerView recyclerView;
    public HistoryAdapter adapter;
    public View emptyStateView;

    // PAGINATION VARIABLES
    private static final int PAGE_SIZE = 30;
    /**
     * Index of the next page to load; reset to 0 by reloadHistory and incremented after each page
     * is added.
     */
    public int pageIndex = 0;
    public boolean hasMorePages = false;
    /**
     * Full list from the last reload; pages are subList views into it, so it must not be
     * structurally modified while a page is being copied.
     */
    public ArrayList entries;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // --- THEME LOGIC ---
        int currentTheme = SettingsPref.theme;
        if (currentTheme == 2) {
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            currentTheme = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) ? 1 : 0;
        }

        if (currentTheme == 1) { // Black
            setTheme(R.style.ThemeBlackMain);
        } else { // Light
            setTheme(R.style.ThemeLightMain);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        historyStore = new HistoryManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar.getNavigationIcon() != null) {
            int color = ColorUtils.toolbarIconColor(this); // Default fallback
            try {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                color = getColor(typedValue.resourceId);
            } catch (Exception e) {
                // Failsafe
            }
            toolbar.getNavigationIcon().setTint(color);
        }
        // Back and clear-all share one listener class, told apart by the second argument.
        toolbar.setNavigationOnClickListener(new HistoryClickListener(this, 0));

        ImageButton btnClearAll = findViewById(R.id.btn_clear_all);
        btnClearAll.setOnClickListener(new HistoryClickListener(this, 1));

        emptyStateView = findViewById(R.id.empty_state);
        recyclerView = findViewById(R.id.recycler_history);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter(this);
        recyclerView.setAdapter(adapter);

        reloadHistory();
    }

    /**
     * Replaces entries with a fresh list from the store and restarts at page 0; an empty result
     * only toggles the views and returns, without touching the adapter's items.
     */
    public final void reloadHistory() {
        entries = historyStore.getHistoryByRecency();
        pageIndex = 0;

        if (entries.isEmpty()) {
            emptyStateView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }

        emptyStateView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadNextPage();
    }

    public final void loadNextPage() {
        // With 65 entries, page 0 covers 0 to 30, page 1 covers 30 to 60, and page 2 covers 60 to
        // 65 and sets hasMorePages to false; a fourth call starts at 90 and returns at once.
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, entries.size());

        if (start >= entries.size()) return; // No more items

        List pageItems = entries.subList(start, end);
        hasMorePages = end < entries.size();

        // Page 0 replaces the adapter contents and redraws everything; the slice is copied first
        // because subList is only a view onto entries.
        if (pageIndex == 0) {
            // First load: replace the adapter's data
            ArrayList items = adapter.items;
            items.clear();
            items.addAll(new ArrayList<>(pageItems));
            adapter.loadingMore = hasMorePages;
            adapter.notifyDataSetChanged();
        } else {
            // Subsequent loads: append new items, drop the loading footer when nothing is left
            ArrayList items = adapter.items;
            int oldSize = items.size();
            items.addAll(pageItems);
            adapter.loadingMore = hasMorePages;
            // Only the new rows are announced, starting at the old size; for example, 30 existing
            // rows plus 30 new ones inserts positions 30 to 59.
            adapter.notifyItemRangeInserted(oldSize, pageItems.size());
            if (!hasMorePages) {
                // After the last page the footer's slot is items.size(), just past the last row,
                // so that position is reported removed; with 65 rows it is position 65.
                adapter.notifyItemRemoved(items.size());
            }
        }
        // Advanced after the page is shown, so the next call starts at the following slice.
        pageIndex++;
    }
}
