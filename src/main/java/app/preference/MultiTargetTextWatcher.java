/*
 * Routes text-change callbacks from one input to one of several targets, chosen by mode. In mode
 * 0, typing enables the target preference's positive button only while the trimmed text is
 * non-empty. The default mode does the same for the folder dialog's confirm button and also stores
 * the trimmed text in the static DialogFolder.lastFolder. Mode 2 debounces a search in
 * PageSourceActivity: each keystroke cancels the pending task on the activity's handler and posts
 * a new one, and an empty query resets the match state at once. Mode 1 does nothing in any
 * callback.
 */
package app.preference;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.obdefen.manager.browser.PageSourceActivity;
import com.obdefen.manager.dialog.DialogFolder;

import app.action2.TaskRunnable;

/**
 * One watcher type for several inputs. The mode decides how target is cast: 0
 * RequiredEditTextPreference, 2 PageSourceActivity, and any other value
 * DialogFolder. A mismatched pair throws ClassCastException.
 */
public final class MultiTargetTextWatcher implements TextWatcher {
    /**
     * Fixed at construction; each callback switches on it to pick its cast and behaviour.
     */
    public final int mode;

    public final Object target;

    public MultiTargetTextWatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable text) {
        switch (mode) {
            case 0: {
                RequiredEditTextPreference preference = (RequiredEditTextPreference) target;
                // Skips the work if the button or the text is null. Whitespace-only input such as
                // "  " trims to length 0, so it disables the button.
                if (preference.positiveButton != null && text != null) {
                    preference.positiveButton.setEnabled(text.toString().trim().length() != 0);
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            default: {
                // The static field is written before the cast, so it always holds the latest
                // trimmed text.
                DialogFolder.lastFolder = text.toString().trim();
                DialogFolder folder = (DialogFolder) target;
                boolean enable = DialogFolder.lastFolder.length() != 0;
                folder.confirmButton.setEnabled(enable);
                break;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                PageSourceActivity activity = (PageSourceActivity) target;
                Handler handler = activity.handler;
                TaskRunnable task = activity.pendingSearchTask;
                // Removing the earlier task means only the last keystroke within the 400 ms window
                // starts a search.
                if (task != null) {
                    handler.removeCallbacks(task);
                }

                String query = text.toString();
                // An empty query clears the matches and sets the index to -1, meaning no current
                // match. It then restores the plain source text into whichever view is active. The
                // early return posts no new task, so the cancelled search stays cancelled.
                if (query.isEmpty()) {
                    activity.matchCountView.setText("0/0");
                    activity.matches.clear();
                    activity.matchIndex = -1;
                    if (activity.wrapEnabled) {
                        activity.wrapText.setText(activity.sourceText);
                    } else {
                        activity.nowrapText.setText(activity.sourceText);
                    }
                    return;
                }

                // Search is delayed so fast typing does not start a search for each key
                activity.pendingSearchTask = new TaskRunnable(12, this, query);
                // The task is kept on the activity so the next keystroke can remove it.
                handler.postDelayed(activity.pendingSearchTask, 400L);
                break;
            }
            default: {
                return;
            }
        }
    }
}
