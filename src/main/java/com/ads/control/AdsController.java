package com.ads.control;

/**
 * Callback that NativeAdHelper calls once a native preload ends; AdManager sets it to count the
 * native ad in its splash preload checks.
 */
public interface AdsController {
    void onPreloaded(boolean success);
}
