/*
 * One click listener serves several drawer menu entries, each instance fixed to one action code: 0
 * prints the page of the Tab in tabManager.c, 1 blanks that tab and returns to the home page, 2
 * opens a text-size dialog, 3 toggles fullscreen support, and any other code shows the stories
 * info dialog. Actions 0 to 2 close the drawer holding bannerContainer before doing their work.
 * All state is read from and written to the activity's fields, so the listener keeps nothing of
 * its own beyond the code.
 */
package app.browser.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import app.drawer.SeekBarHandler;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

public final class BrowserMenuClickListener2 implements View.OnClickListener {
    public final int action;
    public final BrowserActivity activity;

    /**
     * The action code picks the branch in onClick; any value outside 0 to 3 takes the default
     * branch.
     */
    public BrowserMenuClickListener2(BrowserActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final BrowserActivity activity = this.activity;
        final int action = this.action;

        switch (action) {
            case 0: {
                activity.drawerLayout.closeDrawer(activity.bannerContainer);
                Tab tab = (Tab) activity.tabManager.c;
                if (tab != null && tab.webView != null) {
                    String url = tab.url;
                    // An empty, null or about:blank URL means there is no page to print, so only a
                    // toast is shown.
                    if (url == null || url.isEmpty() || url.equals("about:blank")) {
                        Toast.makeText(activity, R.string.no_page_to_save, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    String str = tab.title;
                    if (str == null || str.trim().isEmpty()) {
                        str = tab.url;
                    }
                    if (str == null || str.trim().isEmpty()) {
                        str = "Document";
                    }
                    // The print job uses the WebView's own print adapter; a freshly built
                    // PrintAttributes sets no attributes of its own.
                    printManager.print(str, tab.webView.createPrintDocumentAdapter(str), new PrintAttributes.Builder().build());
                    return;
                }
                // Reached when there is no tab or the tab has no WebView.
                Toast.makeText(activity, R.string.no_page_to_save, Toast.LENGTH_SHORT).show();
                return;
            }
            case 1: {
                activity.drawerLayout.closeDrawer(activity.bannerContainer);
                Tab tab2 = (Tab) activity.tabManager.c;
                if (tab2 != null) {
                    WebView webView = tab2.webView;
                    if (webView != null) {
                        webView.clearHistory();
                        tab2.webView.loadUrl("about:blank");
                    }
                }
                if (tab2 != null) {
                    // The tab's title, URL and favicon are emptied even when it has no WebView,
                    // before the home page is shown and the navigation buttons are refreshed from
                    // the new state.
                    tab2.title = "";
                    tab2.url = "";
                    tab2.favicon = null;
                }
                activity.showHomePage();
                activity.updateNavigationButtons();
                return;
            }
            case 2: {
                activity.drawerLayout.closeDrawer(activity.bannerContainer);
                // The dialog theme follows isDarkTheme.
                int theme = activity.isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight;
                activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);

                // Create a simple layout with SeekBar for text size
                android.widget.SeekBar seekBar = new android.widget.SeekBar(activity);
                seekBar.setMax(200);
                // Progress stores textSizePercent minus 50, so the bar's 0 to 200 range covers 50%
                // to 250% under that offset; e.g. 100% sets progress 50, while the label shows the
                // percent itself.
                seekBar.setProgress(activity.textSizePercent - 50);
                android.widget.TextView textView = new android.widget.TextView(activity);
                textView.setText(activity.textSizePercent + "%");
                textView.setTextSize(18);
                textView.setGravity(android.view.Gravity.CENTER);
                textView.setPadding(0, 20, 0, 20);

                android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
                layout.setOrientation(android.widget.LinearLayout.VERTICAL);
                layout.setPadding(50, 30, 50, 30);
                layout.addView(textView);
                layout.addView(seekBar);

                // The label view and code 3 go to SeekBarHandler, which receives the bar's change
                // events.
                seekBar.setOnSeekBarChangeListener(new SeekBarHandler(textView, 3));

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
                builder.setTitle(R.string.text_size_dialog_title);
                // OK's listener gets the activity and the seek bar; the neutral button uses
                // BrowserDialogClickListener with code 1; Cancel has no listener and only
                // dismisses.
                builder.setView(layout)
                        .setPositiveButton(R.string.ok, new androidx.media3.ui.o_2(4, activity, seekBar))
                        .setNeutralButton(R.string.text_size_reset, new BrowserDialogClickListener(activity, 1))
                        .setNegativeButton(R.string.canc, null)
                        .show();
                return;
            }
            case 3: {
                // Toggles fullscreenSupportEnabled, mirrors it in fullscreenSwitch when present, and
                // saves it before the toast.
                activity.fullscreenSupportEnabled = !activity.fullscreenSupportEnabled;
                if (activity.fullscreenSwitch != null) {
                    activity.fullscreenSwitch.setChecked(activity.fullscreenSupportEnabled);
                }
                activity.saveSettings();
                String message;
                if (activity.fullscreenSupportEnabled) {
                    // The message is the localized label followed by a literal ON or OFF suffix.
                    message = activity.getString(R.string.fullscreen_support) + " ON";
                } else {
                    message = activity.getString(R.string.fullscreen_support) + " OFF";
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                // The dialog is shown only while the activity is active; any exception while
                // building it is printed and the dialog is skipped. show() returns the dialog,
                // which is passed to applyDialogTypeface.
                if (activity.isActive()) {
                    try {
                        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity, R.style.StoryDialogTheme);
                        builder.setTitle(R.string.stories_info_title);
                        builder.setMessage(R.string.stories_info_message);
                        activity.applyDialogTypeface(builder.setPositiveButton(R.string.ok, null).show());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
    }
}
