// Stand-in for Google Mobile Ads (AdMob, play-services-ads): no network; loads answer on the main looper with a plain ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.function.Consumer;

public class MobileAds {
    private static volatile boolean failLoads;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        main().post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    /** A test's switch: while true, every ad load answers with a LoadAdError. */
    public static void setFailLoadsForTest(boolean fail) {
        failLoads = fail;
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** Stand-in plumbing for the ad classes: answers a load on the main looper. */
    public static void answerLoad(Runnable loaded, Consumer<LoadAdError> failed) {
        boolean fail = failLoads;
        main().post(() -> {
            if (fail) failed.accept(new LoadAdError(3, "No ad to show (stand-in set to fail)"));
            else loaded.run();
        });
    }

    /** Stand-in plumbing for full-screen ads: the ad shows and is dismissed at once; a second show fails. */
    public static void answerShow(FullScreenContentCallback callback, boolean alreadyShown) {
        if (callback == null) return;
        main().post(() -> {
            if (alreadyShown) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown"));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
