/*
 * Calls DownloadQuery.resetPaused with the static MainActivity.typeFilter on every broadcast,
 * ignoring the intent's contents.
 */
package com.obdefen.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdefen.manager.activity.MainActivity;

import app.download2.DownloadQuery;

public class StopReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        DownloadQuery.resetPaused(MainActivity.typeFilter);
    }
}
