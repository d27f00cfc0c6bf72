/*
 * One OnClickListener is shared by several dialogs. The mode selects the handler and decides how
 * the untyped first and second fields are cast, so each mode must be paired with matching objects
 * or the casts throw ClassCastException. Mode 0 renames a favorites list from an EditText, mode 1
 * starts an HLS download of the variant picked by position, mode 2 sets the text-to-speech rate in
 * BrowserActivity, and any other mode adds a site from title and URL fields.
 */
package app.action2;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.base.BaseActivity;
import app.download2.StreamVariant;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;

public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BaseActivity owner;
    public final Object first;
    public final Object second;
    public MultiDialogClickListener(BaseActivity owner, Object first, Object second, int mode) {
        this.mode = mode; this.owner = owner;
        this.first = first; this.second = second;
    }
    @SuppressWarnings("unchecked")
    @Override public void onClick(DialogInterface d, int which) {
        switch (mode) {
            case 0: {
        MainActivity a = (MainActivity) this.owner;
        EditText editText = (EditText) this.first;
        FavoriteEntry item = (FavoriteEntry) this.second;
        // An empty or whitespace-only name leaves the list unchanged and also skips the chip
        // rebuild.
        String newName = editText.getText().toString().trim();
        if (!newName.isEmpty()) {
            FavoriteListManager manager = FavoriteListManager.getInstance(a);
            String id = item.id;
            if (!newName.trim().isEmpty()) {
                ArrayList lists = (ArrayList) manager.items;
                int size = lists.size();
                // Only the first entry whose id matches is renamed and saved; if none matches,
                // nothing is saved.
                for (int i = 0; i < size; i++) {
                    FavoriteEntry entry = (FavoriteEntry) lists.get(i);
                    if (entry.id.equals(id)) {
                        entry.title = newName.trim();
                        manager.saveLists();
                        break;
                    }
                }
            }
            if (a.favoritesBar != null) a.favoritesBar.rebuildChips();
        }
                break;
            }
            case 1: {
        VideoPlayerActivity a = (VideoPlayerActivity) this.owner;
        ArrayList<StreamVariant> variants = (ArrayList<StreamVariant>) this.first;
        String fileName = (String) this.second;
        // which is the tapped row index. Out-of-range positions and variants without a URL are
        // ignored rather than throwing.
        if (which < 0 || which >= variants.size()) break;
        StreamVariant variant = variants.get(which);
        if (variant == null || variant.url == null) break;
        a.startHlsDownload(variant.url, fileName, variant.label);
                break;
            }
            case 2: {
        BrowserActivity a = (BrowserActivity) this.owner;
        float[] rates = (float[]) this.first;
        String[] labels = (String[]) this.second;
        // rates and labels are parallel arrays indexed by the selected row; for example, which 2
        // takes rates[2] and labels[2]. In read mode, speech is stopped and restarted so the new
        // rate applies to the current text at once.
        a.speechRate = rates[which];
        if (a.textToSpeech != null) a.textToSpeech.setSpeechRate(a.speechRate);
        if (a.statusText2 != null) a.statusText2.setText(labels[which]);
        if (a.inReadMode) {
            a.textToSpeech.stop();
            a.speakCurrent();
        }
        d.dismiss();
                break;
            }
            default: {
        BrowserActivity a = (BrowserActivity) this.owner;
        EditText editText = (EditText) this.first;
        EditText urlInput = (EditText) this.second;
        String title = editText.getText().toString().trim();
        String url   = urlInput.getText().toString().trim();
        if (!url.isEmpty()) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
            a.bookmarkStore.addOrUpdateSite(url, title.isEmpty() ? url : title, null, true);
            a.clearCachedTabs();
            a.renderMostVisited(true);
            Toast.makeText(a, R.string.browser_site_added, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(a, R.string.browser_url_required, Toast.LENGTH_SHORT).show();
        }
                break;
            }
        }
    }
}
