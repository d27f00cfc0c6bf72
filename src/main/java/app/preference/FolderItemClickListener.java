/*
 * List click handler for a folder browser. It reads the path text from the clicked row and, if
 * that path is an existing directory, records it as PathPreference's pending path and shows that
 * directory in the given activity.
 */
package app.preference;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdefen.manager.R;

import java.io.File;

public final class FolderItemClickListener implements AdapterView.OnItemClickListener {

    public final Activity activity;

    public FolderItemClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        // A null row, missing text view, null or empty text, or a path that is not an existing
        // directory makes the click do nothing.
        if (v != null) {
            TextView text = v.findViewById(R.id.folder_item2);

            if (text != null) {
                CharSequence name = text.getText();

                if (name != null) {
                    String file = name.toString();

                    if (!file.isEmpty() && new File(file).isDirectory()) {
                        PathPreference.pendingPath = file;
                        PathPreference.showDirectory(activity, file);
                    }
                }
            }
        }
    }
}
