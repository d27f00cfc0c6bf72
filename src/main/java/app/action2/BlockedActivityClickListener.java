/*
 * Handles the two buttons on the blocked screen, and both end by closing every activity in the
 * task and killing the app's own process. Mode 0 first tries to open the app's store page through
 * the market scheme. If no handler can open that, it falls back to the web store URL, and if that
 * also fails the error is ignored. Any other mode only closes and kills.
 */
package app.action2;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.obdefen.manager.activity.BlockedActivity;

public final class BlockedActivityClickListener implements android.view.View.OnClickListener {

    public final int mode;
    public final BlockedActivity activity;

    public BlockedActivityClickListener(BlockedActivity blockedActivity, int i) {
        this.mode = i;
        this.activity = blockedActivity;
    }

    public final void onClick(android.view.View view) {
        int i = BlockedActivity.STATE_DEFAULT;
        BlockedActivity blockedActivity = this.activity;
        switch (mode) {
            case 0:
                try {
                    StringBuilder marketUrl = new StringBuilder("market://details?id=");
                    marketUrl.append(blockedActivity.getPackageName());
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl.toString()));
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK, so the store opens as its own task and
                    // is not torn down with this app.
                    intent.addFlags(268435456);
                    blockedActivity.startActivity(intent);
                } catch (Exception e) {
                    try {
                        StringBuilder storeUrl = new StringBuilder("https://play.google.com/store/apps/details?id=");
                        storeUrl.append(blockedActivity.getPackageName());
                        blockedActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(storeUrl.toString())));
                    } catch (Exception ignored) {
                    }
                }
                // The process is killed after the store intent has been handed off, whether the
                // intent succeeded or not.
                blockedActivity.finishAffinity();
                Process.killProcess(Process.myPid());
                return;
            default:
                blockedActivity.finishAffinity();
                Process.killProcess(Process.myPid());
                return;
        }
    }
}
