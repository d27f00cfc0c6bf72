/*
 * Handles the page source popup menu: toggling line wrap, copying the source, and handing it to
 * other apps by share or open. Share and open first write the text to a cache file through
 * saveSourceToCache. They then expose that file as a FileProvider content URI and grant read
 * permission to the receiving app. Every handled item returns true, and an unknown id returns
 * false so the menu's default handling runs.
 */
package app.browser.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.PageSourceActivity;

import java.io.File;

public final class PageSourceMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final PageSourceActivity activity;

    public PageSourceMenuListener(PageSourceActivity pageSourceActivity) {
        this.activity = pageSourceActivity;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        PageSourceActivity pageSourceActivity2 = this.activity;

        if (itemId == R.id.action_wrap_lines) {
            // The flag flips even when no source is loaded, so the toast below always reports the
            // new state. The views are rebuilt only when text exists.
            pageSourceActivity2.wrapEnabled = !pageSourceActivity2.wrapEnabled;
                
            if (pageSourceActivity2.sourceText != null && !pageSourceActivity2.sourceText.isEmpty()) {
                pageSourceActivity2.applyWrapMode();
                
                String searchQuery = pageSourceActivity2.searchInput.getText().toString();
                // The search runs again only when the query has at least 2 characters and an
                // earlier search found matches.
                if (!searchQuery.isEmpty() && !pageSourceActivity2.matches.isEmpty() && searchQuery.length() >= 2) {
                    pageSourceActivity2.searchInBackground(searchQuery);
                }
                
                // After 50 ms, PageSourceScrollTask mode 0 scrolls whichever container is now
                // visible back to the top.
                new Handler(Looper.getMainLooper()).postDelayed(new PageSourceScrollTask(pageSourceActivity2, 0), 50L);
            }
                
            int message;
            if (pageSourceActivity2.wrapEnabled) {
                message = R.string.source_wrap_enabled;
            } else {
                message = R.string.source_wrap_disabled;
            }
                
            Toast.makeText(pageSourceActivity2, message, Toast.LENGTH_SHORT).show();
            return true;
        }
                
        if (itemId == R.id.action_copy) {
            // Copying with no source does nothing and shows no toast, unlike share and open, which
            // show one.
            if (pageSourceActivity2.sourceText == null || pageSourceActivity2.sourceText.isEmpty()) {
                return true;
            }
            ClipboardManager clipboardManager = (ClipboardManager) pageSourceActivity2.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Page Source", pageSourceActivity2.sourceText);
            // Replaces any existing primary clip with the source text, labelled Page Source.
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(pageSourceActivity2, R.string.browser_source_copied, Toast.LENGTH_SHORT).show();
            return true;
        }
                
        if (itemId == R.id.action_share) {
            if (pageSourceActivity2.sourceText == null || pageSourceActivity2.sourceText.isEmpty()) {
                Toast.makeText(pageSourceActivity2, R.string.browser_no_source, Toast.LENGTH_SHORT).show();
                return true;
            }
            try {
                File sourceFile = pageSourceActivity2.saveSourceToCache();
                // A null file means the cache write failed, and it is reported with the share
                // error toast.
                if (sourceFile == null) {
                    Toast.makeText(pageSourceActivity2, R.string.source_share_error, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The authority, made of the package name plus .fileprovider, must match a
                // provider declared in the manifest. Otherwise getUriForFile throws
                // IllegalArgumentException and the catch shows the error toast.
                Uri fileUri = FileProvider.getUriForFile(pageSourceActivity2, pageSourceActivity2.getPackageName() + ".fileprovider", sourceFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // Without this flag, the receiving app could not read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A chooser is always shown, even when the user has a default share target.
                pageSourceActivity2.startActivity(Intent.createChooser(shareIntent, pageSourceActivity2.getString(R.string.browser_share)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(pageSourceActivity2, R.string.source_share_error, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
                
        // Handle open external action
        if (itemId == R.id.action_open_external) {
            if (pageSourceActivity2.sourceText == null || pageSourceActivity2.sourceText.isEmpty()) {
                Toast.makeText(pageSourceActivity2, R.string.browser_no_source, Toast.LENGTH_SHORT).show();
                return true;
            }
            try {
                File sourceFile = pageSourceActivity2.saveSourceToCache();
                if (sourceFile == null) {
                    Toast.makeText(pageSourceActivity2, R.string.source_open_error, Toast.LENGTH_SHORT).show();
                    return true;
                }

                Uri fileUri = FileProvider.getUriForFile(pageSourceActivity2, pageSourceActivity2.getPackageName() + ".fileprovider", sourceFile);
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                // Data and type must be set together here, because setData alone clears the type
                // and setType alone clears the data.
                openIntent.setDataAndType(fileUri, "text/plain");
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no app can view text/plain, startActivity throws ActivityNotFoundException,
                // which the catch below reports as an open error.
                pageSourceActivity2.startActivity(openIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(pageSourceActivity2, R.string.source_open_error, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
                
        return false;
    }
}
