package dialog;

import android.view.View;

import com.obdefen.manager.activity.WebActivity;
import com.obdefen.manager.dialog.DialogBook;

import app.download.SaveStateThread;

/**
 * Action 0 stores the edited name and link in the DialogBook entry, saves the book lines and
 * closes. Any other action only closes.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final DialogBook book;

    public ActionClickListener(DialogBook book, int action) {
        this.action = action;
        this.book = book;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                book.entry.source = book.name;
                book.entry.text = book.link;
                new SaveStateThread(6).start();
                WebActivity.refreshList();
                this.book.finish();
                return;
            default:
                this.book.finish();
                return;
        }
    }
}
