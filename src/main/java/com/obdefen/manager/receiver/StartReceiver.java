/*
 * Starts DownloadService with pos -1 and the current MainActivity.typeFilter as stat, first
 * seeding AppUtils.appContext if it is still null. The start call depends on the Android version,
 * with a plain startService as fallback.
 */
package com.obdefen.manager.receiver;

import androidx.core.content.ContextCompat;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadService;

import app.util.AppUtils;

public class StartReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context c, Intent i) {
        if (AppUtils.appContext == null) {
            AppUtils.appContext = c.getApplicationContext();
        }
        Intent serviceIntent = new Intent(c, DownloadService.class);
        serviceIntent.putExtra("pos", -1);
        serviceIntent.putExtra("stat", MainActivity.typeFilter);
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.S) {
                try {
                    ContextCompat.startForegroundService(c, serviceIntent);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    c.startService(serviceIntent);
                }
            } else if (sdkInt >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(c, serviceIntent);
            } else {
                c.startService(serviceIntent);
            }
        } catch (Exception e) {
            // Last attempt after any other failure; if this fails too, the error is dropped and no
            // service is started.
            try {
                c.startService(serviceIntent);
            } catch (Exception ignored) {
            }
        }
    }
}
