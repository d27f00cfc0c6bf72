/*
 * Handles clicks on the entries of a long-press context menu, each listener built with a code that
 * picks one entry. Codes 0, 6 and 7 pass the image or link URL to tabManager.a, 1 and 4 start a
 * download, 2 shares the link, 3, 8 and any other code copy a value, and 5 saves the image on a
 * new thread. Entries that reach the browser need menu.listener and otherwise only dismiss.
 * Browser entries dismiss first; the share and copy entries act first and dismiss last.
 */
package app.browser.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.util.AppUtils;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

public final class ContextMenuClickListener implements View.OnClickListener {

    public final int action;
    public final ContextMenuDialog menu;

    public ContextMenuClickListener(ContextMenuDialog menu, int action) {
        this.action = action;
        this.menu = menu;
    }

    @Override
    public final void onClick(View view) {
        final int action = this.action;
        final ContextMenuDialog menu = this.menu;

        switch (action) {
            case 0: {
                menu.dismiss();
                if (menu.listener != null) {
                    String url = menu.imageUrl;
                    // Opens the image URL with flag false; case 6 does the same with the link URL
                    // and case 7 with flag true.
                    menu.listener.browser.tabManager.a(url, false);
                }
                break;
            }
            case 1: {
                menu.dismiss();
                if (menu.listener != null) {
                    String url = menu.linkUrl;
                    menu.listener.browser.startDownload(url);
                }
                break;
            }
            case 2: {
                String url = menu.linkUrl;
                String title = menu.linkTitle;

                // Sharing needs the menu's context and a link URL; the link title is added as the
                // subject only when non-empty, and the menu is dismissed either way.
                if (menu.getContext() != null && url != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    }
                    menu.startActivity(Intent.createChooser(intent, menu.getString(R.string.share)));
                }
                menu.dismiss();
                break;
            }
            case 3: {
                menu.copyToClipboard(menu.imageUrl);
                AppUtils.showToast(menu.getContext(), R.string.context_image_url_copied);
                menu.dismiss();
                break;
            }
            case 4: {
                menu.dismiss();
                if (menu.listener != null) {
                    String url = menu.imageUrl;
                    menu.listener.browser.startDownload(url);
                }
                break;
            }
            case 5: {
                menu.dismiss();
                if (menu.listener != null) {
                    String url = menu.imageUrl;
                    String title = menu.imageTitle;
                    BrowserActivity browser = menu.listener.browser;
                    // Save the image in the background
                    if (url != null && !url.isEmpty()) {
                        Toast.makeText(browser, R.string.loading, Toast.LENGTH_SHORT).show();
                        new Thread(new androidx.emoji2.text.m_2(browser, url, title, 19)).start();
                    }
                }
                break;
            }
            case 6: {
                menu.dismiss();
                if (menu.listener != null) {
                    String url = menu.linkUrl;
                    menu.listener.browser.tabManager.a(url, false);
                }
                break;
            }
            case 7: {
                menu.dismiss();
                if (menu.listener != null) {
                    String url = menu.linkUrl;
                    menu.listener.browser.tabManager.a(url, true);
                }
                break;
            }
            case 8: {
                menu.copyToClipboard(menu.linkUrl);
                AppUtils.showToast(menu.getContext(), R.string.context_link_copied);
                menu.dismiss();
                break;
            }
            default: {
                // The default code copies linkTitle and shows the text-copied toast.
                menu.copyToClipboard(menu.linkTitle);
                AppUtils.showToast(menu.getContext(), R.string.context_text_copied);
                menu.dismiss();
                break;
            }
        }
    }
}
