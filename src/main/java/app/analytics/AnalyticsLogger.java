package app.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.obdefen.manager.dialog.DialogSite;

import org.json.JSONObject;

import java.util.ArrayList;

import app.download2.SiteRule;
import app.download2.SiteRules;
import app.preference.DialogClickListener;
import app.util.AppUtils;

/**
 * The app's own event log: events go to TelemetryEvents, which queues them in the telemetry
 * database. Also holds the list dialogs that DialogSite opens, so they can be closed from their
 * click listeners and on pause.
 */
public final class AnalyticsLogger {

    /**
     * Application context set by init; events logged before init are dropped.
     */
    public static Context appContext;

    // The host list dialog (kind 1) and the user-agent list dialog (kind 2). listDialog is the one
    // shown last, closed when DialogSite pauses.
    public static Dialog activeDialog;
    public static Dialog pendingDialog;
    public static Dialog listDialog;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A null props object is sent as an empty properties object.
     */
    public static void logEvent(String eventType, JSONObject props) {
        Context context = appContext;
        if (context == null) {
            return;
        }
        TelemetryEvents.INSTANCE.trackEvent(context, eventType, props);
    }

    /**
     * Kind 1 lists the hosts of the saved site rules and puts the chosen one in the host field;
     * kind 2 lists the user agents by name and puts the chosen one in the user-agent field.
     */
    public static void showListDialog(int kind) {
        Activity activity = DialogSite.instance;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        if (kind == 1) {
            // The host rules are the kind-0 rules that DialogSite edits.
            ArrayList rules = SiteRules.rulesOfKind(0);
            String[] hosts = new String[rules.size()];
            for (int i = 0; i < hosts.length; i++) {
                hosts[i] = ((SiteRule) rules.get(i)).hostPattern;
            }
            builder.setItems(hosts, new DialogClickListener(hosts, 4));
            activeDialog = builder.show();
            listDialog = activeDialog;
        } else {
            builder.setItems(AppUtils.getUserAgentNames(), new app.util.DialogClickListener(8));
            pendingDialog = builder.show();
            listDialog = pendingDialog;
        }
    }
}
