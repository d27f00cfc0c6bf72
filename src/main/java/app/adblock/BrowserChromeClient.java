/*
 * Gives the app's WebView its own handling for load progress, JavaScript dialogs, permission
 * prompts and new-window requests. Each JavaScript dialog is a non-cancelable Material dialog
 * titled with the page host from extractHost. Its buttons settle the JsResult through the small
 * listener classes, whose kind number picks confirm or cancel. Progress, and links that would open
 * a new window, go to BrowserActivity.instance on its UI thread when that activity exists, and
 * otherwise to static methods of WebActivity. When a dialog cannot be built or shown, the handler
 * settles the result directly so the page's script is not left waiting.
 */
package app.adblock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.action2.UiStyleTask;
import app.browser.ui.BrowserAction;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.WebActivity;
import com.obdefen.manager.browser.BrowserActivity;

import java.net.URI;
import java.net.URISyntaxException;

public final class BrowserChromeClient extends WebChromeClient {

    /**
     * Theme override of 0 passed to every MaterialAlertDialogBuilder here; it is assigned in the
     * static block and is also read by DialogDismissListener.
     */
    public static final int NONE;

    public final Context context;

    static {
        NONE = 0;
    }

    public BrowserChromeClient(WebActivity activity) {
        this.context = activity;
    }

    @Override
    public final void onProgressChanged(WebView v, int p) {
        super.onProgressChanged(v, p);
        try {
            Activity act = BrowserActivity.instance;
            // When BrowserActivity is live, the progress goes to its UI thread as a UiStyleTask.
            // The early return keeps WebActivity from also receiving it, and any exception is
            // swallowed so it cannot escape into WebView's callback.
            if (act != null) {
                act.runOnUiThread(new UiStyleTask(p, 1));
                return;
            }
            
            WebActivity.setLoadProgress(p);
        } catch (Exception e) {}
    }

    /**
     * Returns the host of u, or an empty string when u is null or empty, cannot be parsed as a
     * URI, or has no host; for example about:blank parses, but getHost is null, so the result is
     * empty.
     */
    public static String extractHost(String u) {
        if (TextUtils.isEmpty(u)) {
            return "";
        }
        try {
            URI uri = new URI(u);
            String h = uri.getHost();
            if (h != null) {
                return h;
            }
        } catch (URISyntaxException e) {}
        return "";
    }

    /**
     * OK (kind 4) confirms the JsResult and a cancel event (kind 2) cancels it. Returning true
     * tells WebView that this client settles the result itself.
     */
    @Override
    public final boolean onJsAlert(WebView v, String u, String message, final JsResult result) {
        try {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.context, NONE).setTitle(extractHost(u));
            builder.setMessage(message);
            AlertDialog.Builder alert = builder.setPositiveButton(R.string.ok, new JsResultClickListener(result, 4));
            alert.setOnCancelListener(new JsResultCancelListener(result, 2));
            alert.setOnDismissListener(new DialogDismissListener());
            // Non-cancelable, so the back key and outside touches do not close it; the alert stays
            // open until OK is tapped.
            alert.setCancelable(false);
            alert.show();
        } catch (Exception e) {
            // If the dialog cannot be built or shown, confirming releases the page's alert()
            // instead of leaving it waiting.
            result.confirm();
        }
        return true;
    }

    /**
     * OK (kind 2) confirms and Cancel (kind 3) cancels, so the page's confirm() returns true or
     * false. A cancel event (kind 1) or a failure to show the dialog also counts as false.
     */
    @Override
    public final boolean onJsConfirm(WebView v, String u, String message, JsResult result) {
        try {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.context, NONE).setTitle(extractHost(u));
            builder.setMessage(message);
            AlertDialog.Builder alert = builder.setPositiveButton(R.string.ok, new JsResultClickListener(result, 2)).setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3));
            alert.setOnCancelListener(new JsResultCancelListener(result, 1));
            alert.setCancelable(false);
            alert.show();
        } catch (Exception e) {
            result.cancel();
        }
        return true;
    }

    /**
     * OK confirms with the field's text as it is at click time. Cancel, a cancel event or a
     * failure cancels the result, which makes the page's prompt() return null.
     */
    @Override
    public final boolean onJsPrompt(WebView v, String u, String message, String d, JsPromptResult result) {
        final Context c = this.context;
        try {
            EditText edit = new EditText(c);
            edit.setSingleLine();
            edit.setText(d);
            // A null default leaves the field empty and skips placing the cursor, since d.length()
            // would throw; otherwise the cursor goes after the last character.
            if (d != null) {
                edit.setSelection(d.length());
            }
            // 16dp padding around the input field
            int px = (int) (16.0f * c.getResources().getDisplayMetrics().density);
            // For example, at density 2.0 the padding is 32 px, and at 2.625 the cast truncates
            // 42.0 to 42 px.
            edit.setPadding(px, px, px, px);

            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(c, NONE).setTitle(extractHost(u));
            builder.setMessage(message);
            AlertDialog.Builder alert = builder.setView(edit)
                .setPositiveButton(R.string.ok, new JsPromptConfirmListener(edit, result))
                .setNegativeButton(android.R.string.cancel, new JsPromptCancelClickListener(result, 0));
            alert.setOnCancelListener(new JsPromptCancelListener(result, 0));
            alert.setCancelable(false);
            alert.show();
        } catch (Exception e) {
            result.cancel();
        }
        return true;
    }

    /**
     * OK (kind 0) confirms and lets the navigation go on, while Cancel (kind 1) or a cancel event
     * keeps the page. If the dialog fails, confirming lets the navigation proceed rather than
     * stalling it.
     */
    @Override
    public final boolean onJsBeforeUnload(WebView webView, String s, String message, final JsResult jsResult) {
        try {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.context, NONE).setTitle(extractHost(s));
            builder.setMessage(message);
            AlertDialog.Builder alert = builder.setPositiveButton(R.string.ok, new JsResultClickListener(jsResult, 0)).setNegativeButton(android.R.string.cancel, new JsResultClickListener(jsResult, 1));
            alert.setOnCancelListener(new JsResultCancelListener(jsResult, 0));
            alert.setCancelable(false);
            alert.show();
        } catch (Exception e) {
            jsResult.confirm();
        }
        return true;
    }

    /**
     * The title and message show the host of origin s, or s itself when extractHost returns an
     * empty string. Every answer passes false as the retain flag, so no choice is remembered.
     */
    @Override
    public final void onGeolocationPermissionsShowPrompt(final String s, final GeolocationPermissions.Callback callback) {
        if (callback == null) {
            return;
        }
        try {
            String host = extractHost(s);
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.context, NONE).setTitle(TextUtils.isEmpty(host) ? s : host);
            builder.setMessage((TextUtils.isEmpty(host) ? s : host) + " wants to use your location");
            AlertDialog.Builder alert = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    callback.invoke(s, true, false);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    callback.invoke(s, false, false);
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    callback.invoke(s, false, false);
                }
            });
            alert.setCancelable(false);
            alert.show();
        } catch (Exception e) {
            // A dialog that cannot be shown denies the request, so the callback is still answered.
            callback.invoke(s, false, false);
        }
    }

    /**
     * Every non-null permission request, such as for the camera or microphone, is denied without
     * asking the user.
     */
    @Override
    public final void onPermissionRequest(final PermissionRequest request) {
        if (request != null) {
            request.deny();
        }
    }

    /**
     * Takes the hit-test extra of view, the link last touched, as the target of the would-be
     * window. An http or https target is loaded in the existing browser screen and true is
     * returned without creating a window. Any other scheme, a missing or unparseable URL, or a
     * null view or hit result falls back to the default handling.
     */
    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (view == null) return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        WebView.HitTestResult result = view.getHitTestResult();
        if (result == null) return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        final String urlStr = result.getExtra();
        if (urlStr != null) {
            try {
                URI uri = new URI(urlStr);
                final String scheme = uri.getScheme();
                // Open http(s) links in the existing browser instead of a new window
                if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                    try {
                        // BrowserActivity gets the URL as a BrowserAction on its UI thread;
                        // without that activity, WebActivity.loadInput loads it.
                        BrowserActivity lastActivity = BrowserActivity.instance;
                        if (lastActivity != null) {
                            if (lastActivity != null && !urlStr.isEmpty()) {
                                BrowserActivity.instance.runOnUiThread(new BrowserAction(
                                        urlStr, 1));
                            }
                        } else {
                            WebActivity.loadInput(urlStr);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }
}
