/*
 * Turns PackageInstaller status broadcasts into updates of a shared install dialog whose views are
 * static fields on InstallerHelper. A pending-user-action status launches the system confirmation
 * screen, but only if that screen resolves to one of a fixed set of installer packages, and only
 * after URI grant flags are stripped. Success switches the dialog to a completed state with open
 * and close buttons, and each listed failure status calls InstallerHelper.showInstallFailed with
 * its own string. Statuses not in the switch are ignored, and dialog updates are skipped whenever
 * the needed views are null.
 */
package com.obdefen.manager.receiver;

import app.action.ActionClickListener;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import com.obdefen.manager.R;

import app.installer.InstallerHelper;

import app.dialog.StubClickListener;

public class ApkInstallReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // The fallback -1 is the value of STATUS_PENDING_USER_ACTION, so an intent without a
        // status takes that branch and only acts if it also carries EXTRA_INTENT.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmationIntent != null) {
                    // Only launch confirmations that resolve to a known package installer
                    try {
                        // resolveActivity yields null when no activity handles the intent; each
                        // break in this block leaves the switch, so nothing is launched and the
                        // dialog is left unchanged.
                        ComponentName component = confirmationIntent.resolveActivity(context.getPackageManager());
                        if (component == null) {
                            break;
                        }
                        String packageInstaller = component.getPackageName();
                        // The check uses the package of the activity that would actually start,
                        // not what the intent names; a confirmation resolving to any package
                        // outside this list is never launched.
                        if (!(packageInstaller.equals("com.android.packageinstaller") ||
                            packageInstaller.equals("com.google.android.packageinstaller") ||
                            packageInstaller.equals("com.android.permissioncontroller") ||
                            packageInstaller.equals("com.miui.packageinstaller") ||
                            packageInstaller.equals("com.samsung.android.packageinstaller") ||
                            packageInstaller.equals("com.oppo.safe") ||
                            packageInstaller.equals("com.coloros.safecenter") ||
                            packageInstaller.equals("com.huawei.systemmanager"))) {
                            break;
                        }
                    } catch (Exception e) {
                        // A failure while resolving is treated the same as an unlisted installer.
                        break;
                    }
                    // Drop any URI permission grants before starting the confirmation screen
                    int scrubbedFlags = confirmationIntent.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    // A receiver's Context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed
                    // to start the screen; setFlags replaces every flag, which is why the scrubbed
                    // original flags are ORed back in.
                    confirmationIntent.setFlags(scrubbedFlags | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The in-progress state needs all four of these static views; open and close
                    // are each handled only if present, and the launch below happens either way.
                    if (InstallerHelper.installDialog != null && 
                        InstallerHelper.messageView != null && 
                        InstallerHelper.progressBar != null &&
                        InstallerHelper.appContext != null) {
                        // Shows the installing text and progress bar, hides open, and relabels
                        // close with its own listener while the system screen is in front.
                        InstallerHelper.messageView.setText(InstallerHelper.appContext.getString(R.string.installing_apk));
                        InstallerHelper.progressBar.setVisibility(View.VISIBLE);
                        if (InstallerHelper.openButton != null) {
                            InstallerHelper.openButton.setVisibility(View.GONE);
                        }
                        if (InstallerHelper.closeButton != null) {
                            InstallerHelper.closeButton.setVisibility(View.VISIBLE);
                            InstallerHelper.closeButton.setText(R.string.canc);
                            InstallerHelper.closeButton.setOnClickListener(
                                new StubClickListener(1));
                        }
                    }
                    try {
                        context.startActivity(confirmationIntent);
                    } catch (Exception e) {
                        InstallerHelper.showInstallFailed(
                                context.getString(R.string.error_installation_generic), null);
                    }
                }
                break;

            case PackageInstaller.STATUS_SUCCESS:
                // Completion is only shown when all six views exist; if any is null, success
                // produces no visible change.
                if (InstallerHelper.installDialog != null && 
                    InstallerHelper.messageView != null && 
                    InstallerHelper.openButton != null && 
                    InstallerHelper.closeButton != null &&
                    InstallerHelper.progressBar != null &&
                    InstallerHelper.appContext != null) {
                    InstallerHelper.progressBar.setVisibility(View.GONE);
                    InstallerHelper.messageView.setText(InstallerHelper.appContext.getString(R.string.installation_completed));
                    if (InstallerHelper.detailView != null) {
                        InstallerHelper.detailView.setVisibility(View.GONE);
                    }
                    InstallerHelper.openButton.setVisibility(View.VISIBLE);
                    InstallerHelper.closeButton.setVisibility(View.VISIBLE);
                    InstallerHelper.openButton.setOnClickListener(null);
                    InstallerHelper.closeButton.setOnClickListener(null);
                    // The open button gets the package name reported by the installer, which is
                    // null if that extra was missing.
                    InstallerHelper.openButton.setOnClickListener(
                        new ActionClickListener(packageName, 14));
                    InstallerHelper.closeButton.setOnClickListener(
                        new StubClickListener(0));
                }
                break;

            case PackageInstaller.STATUS_FAILURE:
                // Each failure status maps to its own string, with the installer's
                // EXTRA_STATUS_MESSAGE, possibly null, passed as the detail.
                InstallerHelper.showInstallFailed(context.getString(R.string.error_installation_generic), message);
                break;

            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                InstallerHelper.showInstallFailed(context.getString(R.string.error_installation_blocked), message);
                break;

            case PackageInstaller.STATUS_FAILURE_ABORTED:
                InstallerHelper.showInstallFailed(context.getString(R.string.error_installation_aborted), message);
                break;

            case PackageInstaller.STATUS_FAILURE_INVALID:
                InstallerHelper.showInstallFailed(context.getString(R.string.error_installation_invalid), message);
                break;

            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                InstallerHelper.showInstallFailed(context.getString(R.string.error_installation_conflict), message);
                break;

            case PackageInstaller.STATUS_FAILURE_STORAGE:
                InstallerHelper.showInstallFailed(context.getString(R.string.error_installation_storage), message);
                break;

            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                InstallerHelper.showInstallFailed(
                        context.getString(R.string.error_installation_incompatible), message);
                break;
        }
    }
}
