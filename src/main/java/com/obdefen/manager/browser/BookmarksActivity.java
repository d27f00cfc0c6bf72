/*
 * Shows the saved bookmarks in a list, or an empty-state view when there are none. onCreate
 * applies the theme, sets up the toolbar and buttons, attaches a BookmarkAdapter and ends by
 * calling refreshBookmarks. refreshBookmarks reloads the list from the MultiTypeHolder store,
 * redraws the adapter and shows either the list or the empty view, and it can be called again
 * later to pick up changes.
 */
package com.obdefen.manager.browser;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.base.BaseActivity;

import java.util.ArrayList;

import app.browser.ColorUtils;
import app.browser.MultiTypeHolder;

import app.browser.ui.BookmarkAdapter;
import app.browser.ui.BookmarksClickListener;

public class BookmarksActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public LinearLayout emptyStateView;
    public BookmarkAdapter adapter;
    public MultiTypeHolder bookmarkStore;
    /**
     * Replaced with a new list on every refreshBookmarks call, so a reference kept to an earlier
     * list is not updated.
     */
    public ArrayList bookmarks = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // --- THEME LOGIC ---
        int currentTheme = SettingsPref.theme;
        // The device night-mode flag decides here: night maps to 1, any other mode to 0.
        if (currentTheme == 2) { // System Default
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            currentTheme = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) ? 1 : 0; // 1 = Black, 0 = Light
        }

        // The theme is chosen before super.onCreate and setContentView so the inflated layout uses
        // its attributes.
        if (currentTheme == 1) {
            setTheme(R.style.ThemeBlackMain);
        } else {
            setTheme(R.style.ThemeLightMain);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        // Created before refreshBookmarks, which reads from it at the end of onCreate.
        bookmarkStore = new MultiTypeHolder(this);

        // --- TOOLBAR SETUP ---
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Toolbar ke Navigation Button ka color set karein
        if (toolbar.getNavigationIcon() != null) {
            // This helper colour is the fallback; if textColorPrimary does not resolve to a colour
            // resource, getColor throws and this value is used for the tint.
            int color = ColorUtils.toolbarIconColor(this);

            // HistoryActivity ki tarah theme ka text color mangwayein
            try {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                color = getColor(typedValue.resourceId);
            } catch (Exception e) {
                // Ignore
            }

            toolbar.getNavigationIcon().setTint(color);
        }

        recyclerView = findViewById(R.id.recycler_bookmarks);
        emptyStateView = findViewById(R.id.empty_state);

        // Clear all button
        ImageButton btnClearAll = findViewById(R.id.btn_clear_all);

        // Listeners
        // Back button click
        toolbar.setNavigationOnClickListener(new BookmarksClickListener(this, 0));

        // The same listener class serves back and clear-all; the second argument tells the two
        // apart.
        btnClearAll.setOnClickListener(new BookmarksClickListener(this, 1));

        // Adapter attach
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookmarkAdapter(this);
        recyclerView.setAdapter(adapter);

        refreshBookmarks();
    }

    /**
     * Loads the current bookmarks, tells the adapter its whole data set changed, and shows exactly
     * one of the two views; for example, zero bookmarks shows the empty view and hides the
     * RecyclerView.
     */
    public final void refreshBookmarks() {
        bookmarks = bookmarkStore.loadBookmarks();
        adapter.notifyDataSetChanged();

        if (bookmarks.isEmpty()) {
            emptyStateView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyStateView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

}
