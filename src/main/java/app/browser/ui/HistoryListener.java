/*
 * Callback contract: one method receives a list, the other carries nothing.
 */
package app.browser.ui;

import java.util.List;

public interface HistoryListener {
   void onListUpdated(List items);

   void onHistoryChanged();
}
