/*
 * Handles clicks in the page-source viewer, with one listener class serving several buttons by
 * kind. Kind 0 closes search, 1 finishes the activity, 2 toggles the search bar, 3 opens the
 * options menu and 4 moves to the next match. Any other kind steps back through the matches. The
 * activity owns the shared search state (matches, matchIndex, searchInput), which the match steps
 * update before calling updateMatchCount and scrollToMatch.
 */
package app.browser.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.PageSourceActivity;

import java.util.ArrayList;

public final class PageSourceClickListener implements View.OnClickListener {

    public final int kind;

    public final PageSourceActivity activity;

    public PageSourceClickListener(PageSourceActivity pageSourceActivity, int i) {
        this.kind = i;
        this.activity = pageSourceActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        PageSourceActivity activity = this.activity;
        switch (i) {
            case 0:
                activity.closeSearch();
                return;
            case 1:
                activity.finish();
                return;
            case 2:
                // 0 is View.VISIBLE, so a visible bar is closed. Otherwise the bar is shown, the
                // input is focused and the soft keyboard is requested with SHOW_IMPLICIT (1).
                if (activity.searchBar.getVisibility() == 0) {
                    activity.closeSearch();
                    return;
                }
                activity.searchBar.setVisibility(0);
                activity.searchInput.requestFocus();
                ((InputMethodManager) activity.getSystemService("input_method")).showSoftInput(activity.searchInput, 1);
                return;
            case 3:
                PopupMenu popupMenu = new PopupMenu(activity, view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_page_source, popupMenu.getMenu());
                // The wrap item's check mark is set from wrapEnabled each time the menu is built,
                // so it always shows the current state.
                popupMenu.getMenu().findItem(R.id.action_wrap_lines).setChecked(activity.wrapEnabled);
                popupMenu.setOnMenuItemClickListener(new PageSourceMenuListener(activity));
                popupMenu.show();
                return;
            case 4:
                activity.showNextMatch();
                return;
            default:
                // Step back to the previous match, wrapping around
                ArrayList arrayList = activity.matches;
                if (!arrayList.isEmpty()) {
                    // Adding size before the modulo keeps the index non-negative. With 5 matches
                    // and index 0, (0 - 1 + 5) % 5 gives 4, the last match.
                    activity.matchIndex = ((activity.matchIndex - 1) + arrayList.size()) % arrayList.size();
                    String string = activity.searchInput.getText().toString();
                    // Queries shorter than two characters skip the background re-search but still
                    // refresh the count and scroll.
                    if (string.length() >= 2) {
                        activity.searchInBackground(string);
                    }
                    activity.updateMatchCount();
                    activity.scrollToMatch();
                    return;
                }
                return;
        }
    }
}
