/*
 * Clears the static MainActivity.isSelectionActive flag on every broadcast it receives, without
 * reading the intent's action or extras.
 */
package com.obdefen.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdefen.manager.activity.MainActivity;

public class ExitReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity.isSelectionActive = false;
    }
}
