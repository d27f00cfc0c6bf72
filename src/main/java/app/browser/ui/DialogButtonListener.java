/*
 * Handles the confirm button of three dialogs, with the mode fixed by which constructor is used: 0
 * saves an edited pinned site and redraws the most-visited list, 1 stores the history retention
 * settings and trims history at once, and 2 answers an HTTP authentication challenge with the
 * typed user name and password. The fields are loosely typed and cast in onClick, and each
 * constructor's parameter types match the casts of its mode.
 */
package app.browser.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;
import android.app.Dialog;
import app.download2.SiteRules;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

  public final int mode;
  public final EditText input;
  public final TextView textField;
  public final Object owner;
  public final Object extra;

  /**
   * input holds the edited title, textField the edited URL and extra the site being edited.
   */
  public DialogButtonListener(BrowserActivity owner, EditText input, EditText textField, TabInfo extra) {
    mode = 0;
    this.owner = owner;
    this.input = input;
    this.textField = textField;
    this.extra = extra;
  }

  // Mode 1 constructor
  public DialogButtonListener(BrowserActivity owner, SwitchCompat textField, RadioButton extra, EditText input) {
    // textField carries the enable switch, extra the "days" radio button and input the typed
    // limit.
    mode = 1;
    this.owner = owner;
    this.textField = textField;
    this.extra = extra;
    this.input = input;
  }

  // Mode 2 constructor
  public DialogButtonListener(EditText input, EditText textField, String owner, android.webkit.HttpAuthHandler extra) {
    // input holds the user name, textField the password, owner the host and extra the WebView's
    // auth handler.
    mode = 2;
    this.input = input;
    this.textField = textField;
    this.owner = owner;
    this.extra = extra;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch(mode) {
      case 0: {
        BrowserActivity activity = (BrowserActivity)owner;
        EditText inputUrl = (EditText)textField;
        TabInfo item = (TabInfo)extra;
        // Save edited bookmark
        String newTitle = input.getText().toString().trim();
        String newUrl = inputUrl.getText().toString().trim();
        if (!newUrl.isEmpty()) {
          if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) newUrl = "https://" + newUrl;
          // The old entry is removed by its previous URL before adding, so changing the URL leaves
          // no old copy; an empty title falls back to the URL.
          activity.bookmarkStore.removePinnedSite(item.url);
          activity.bookmarkStore.addOrUpdateSite(newUrl, newTitle.isEmpty() ? newUrl : newTitle, item.favicon, item.isIncognito);
          activity.clearCachedTabs();
          activity.renderMostVisited(true);
        }
        break;
      }
      case 1: {
        BrowserActivity activity = (BrowserActivity)owner;
        SwitchCompat swEnabled = (SwitchCompat)textField;
        RadioButton radioDays = (RadioButton)extra;
        boolean enabled = swEnabled.isChecked();
        // Anything other than the days button being checked means a count limit.
        String type = radioDays.isChecked() ? "days" : "count";
        int val;
        try {
          // The value is clamped to 1..365 for days and 1..9999 for count, e.g. 0 becomes 1 and
          // 400 days becomes 365; empty or non-numeric input gives 30 days or 500 entries.
          val = Integer.parseInt(input.getText().toString().trim());
          if (val < 1) val = 1;
          if ("days".equals(type) && val > 365) val = 365;
          if ("count".equals(type) && val > 9999) val = 9999;
        } catch (NumberFormatException e) {
          val = "days".equals(type) ? 30 : 500;
        }
        activity.prefs.edit()
            .putBoolean("history_retention_enabled", enabled)
            .putString("history_retention_type", type)
            .putInt("history_retention_value", val)
            .apply();
        // Refreshed after the preferences are written so it shows the new values.
        activity.updateHistoryRetentionStatus();
        // Apply trim immediately if enabled
        if (enabled && activity.bookmarkStore != null) {
          if ("days".equals(type)) {
            activity.bookmarkStore.trimOlderThanDays(val);
          } else {
            activity.bookmarkStore.trimToCount(val);
          }
        }
        Toast.makeText(activity, R.string.history_retention_saved, Toast.LENGTH_SHORT).show();
        break;
      }
      default: {
        EditText inputPass = (EditText)textField;
        String host = (String)owner;
        android.webkit.HttpAuthHandler handler = (android.webkit.HttpAuthHandler)extra;
        String user = input.getText().toString().trim();
        // Unlike the user name, the password is not trimmed, so leading or trailing spaces are
        // kept.
        String pass = inputPass.getText().toString();
        // The shared dialog reference is dismissed and cleared before answering so a later
        // challenge does not find it; errors from dismiss are ignored.
        android.app.Dialog authDialog = MediaUrlUtils.authDialog;
        if (authDialog != null) {
          try {
            authDialog.dismiss();
          } catch (Throwable e) { }
        }
        MediaUrlUtils.authDialog = null;
        // Credentials are stored for the host before the handler proceeds with them.
        SiteRules.saveCredentials(host, user, pass);
        handler.proceed(user, pass);
        break;
      }
    }
  }
}
