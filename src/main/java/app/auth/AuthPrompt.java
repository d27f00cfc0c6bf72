package app.auth;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.browser.ui.DialogButtonListener;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.WebActivity;

/**
 * HTTP authentication prompt for pages shown in WebActivity: user name and password, saved for the
 * host and sent on OK. Without a live WebActivity there is no one to ask, so the request is
 * cancelled.
 */
public final class AuthPrompt {
    /**
     * WebActivity's clear-list question, dismissed by clearPending when the activity pauses.
     */
    public static android.app.AlertDialog dialog;

    public static void clearPending() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    public static void show(HttpAuthHandler handler, String host) {
        WebActivity activity = WebActivity.instance;
        if (activity == null || activity.isFinishing()) {
            handler.cancel();
            return;
        }
        View view = activity.getLayoutInflater().inflate(R.layout.item_author, null);
        EditText userInput = (EditText) view.findViewById(R.id.auth_user);
        EditText passInput = (EditText) view.findViewById(R.id.auth_pass);
        userInput.setHint(R.string.username);
        passInput.setHint(R.string.password);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.authorization)
                .setView(view)
                .setPositiveButton(R.string.okay, new DialogButtonListener(userInput, passInput, host, handler))
                .setNegativeButton(R.string.canc, (dialog, which) -> handler.cancel())
                .setOnCancelListener(dialog -> handler.cancel())
                .show();
    }
}
