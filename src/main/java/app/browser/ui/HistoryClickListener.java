/*
 * Handles the two buttons of the history screen: mode 0 closes the activity and any other mode
 * shows a confirmation dialog whose clear-all button is handled by a DialogClickListener in mode
 * 3.
 */
package app.browser.ui;

import android.view.View;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.HistoryActivity;
import androidx.appcompat.app.AlertDialog;
import app.preference.DialogClickListener;

public final class HistoryClickListener implements View.OnClickListener {

  public final int mode;
  public final HistoryActivity activity;

  public HistoryClickListener(HistoryActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    switch(mode) {
      case 0: {
        activity.finish();
        break;
      }
      default: {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.clear_history);
        builder.setMessage(R.string.clear_history_confirm);
        builder.setPositiveButton(R.string.clear_all, new DialogClickListener(activity, 3))
            .setNegativeButton(R.string.canc, null)
            .show();
        break;
      }
    }
  }
}
