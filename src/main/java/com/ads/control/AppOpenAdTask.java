package com.ads.control;

/**
 * A step of AppOpenAdShow posted to the main thread: kind 0 shows the ad if one is loaded, kind 1
 * tells the listener that the app-open ad is done.
 */
class AppOpenAdTask implements Runnable {
    final AppOpenAdShow owner;
    final int kind;

    AppOpenAdTask(AppOpenAdShow owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            AppOpenAdShow.triggerShowAd(owner);
        } else {
            AppOpenAdShow.markAdCompletedFor(owner);
        }
    }
}
