// Stand-in for Google Mobile Ads (AdMob, play-services-ads): the status handed to the initialization listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
