/*
 * Refreshes the two list adapters held in MainActivity's static fragments array, then the pager
 * adapter, so rows bound before the ads arrived are bound again. Each step is skipped while its
 * target is still null.
 */
package com.obdefen.manager.activity;

import android.util.Log;

public final class AdsRefreshRunnable implements Runnable {
    @Override
    public final void run() {
        Log.d("MainActivity", "[NATIVE_CALLBACK] Ads loaded/refreshed, updating lists");
        // Refresh adapters to show loaded ads
        if (MainActivity.fragments[0] != null && MainActivity.fragments[0].adapter != null) {
            MainActivity.fragments[0].adapter.notifyDataSetChanged();
        }
        if (MainActivity.fragments[1] != null && MainActivity.fragments[1].adapter != null) {
            MainActivity.fragments[1].adapter.notifyDataSetChanged();
        }
        if (MainActivity.pagerAdapter != null) {
            MainActivity.pagerAdapter.notifyDataSetChanged();
        }
    }
}
