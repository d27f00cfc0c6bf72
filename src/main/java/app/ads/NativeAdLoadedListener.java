/*
 * Stores a newly loaded native ad in a BrowserNativeAdManager, destroying the ad it replaces, and
 * passes it to the slot's callback. Kind picks the slot and mode, and its numbering differs from
 * AdFailureListener's: here 0 is the home silent refresh and 1 is the home load. Ordinary loads
 * (1, 3, 4) also zero the slot's retry count, while refreshes (0, 2) keep it. The item preload
 * (any other kind) stores the ad without calling a callback. Scanner ads are held in bottomSheetAd
 * and item ads in cachedAd.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
  private static final String TAG = "BrowserNativeAd";

  public final BrowserNativeAdManager owner;

  /**
   * 0 home refresh, 1 home load, 2 scanner refresh, 3 item load, 4 scanner load, and any other
   * value is an item preload.
   */
  public final int kind;

  public NativeAdLoadedListener(BrowserNativeAdManager owner, int kind) {
    this.kind = kind;
      this.owner = owner;
  }

  @Override
  public final void onNativeAdLoaded(NativeAd ad0) {
    switch (kind) {
      case 0: {
        owner.homeLoading = false;
        if (owner.homeAd != null) {
          // The old ad is destroyed before its reference is overwritten, because after that the
          // manager can no longer reach it. A failure here is logged and the new ad is still
          // stored.
          try {
            owner.homeAd.destroy();
          } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("[HOME] Error destroying old ad: "), TAG);
          }
        }
        owner.homeAd = ad0;
        Log.d(TAG, "[HOME] Silent refresh successful");
        if (owner.homeCallback != null) {
          owner.homeCallback.onAdLoaded(ad0);
        }
        break;
      }
      case 1: {
        owner.homeLoading = false;
        // Success ends the retry run, so the next failure gets the full two retries again.
        owner.homeAttempts = 0;
        if (owner.homeAd != null) {
          try {
            owner.homeAd.destroy();
          } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("[HOME] Error destroying old ad: "), TAG);
          }
        }
        owner.homeAd = ad0;
        Log.d(TAG, "[HOME] Ad loaded successfully");
        if (owner.homeCallback != null) {
          owner.homeCallback.onAdLoaded(ad0);
        }
        break;
      }
      case 2: {
        owner.scannerLoading = false;
        // Scanner kinds swap the ad held in bottomSheetAd.
        if (owner.bottomSheetAd != null) {
          try {
            owner.bottomSheetAd.destroy();
          } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("[SCANNER] Error destroying old ad: "), TAG);
          }
        }
        owner.bottomSheetAd = ad0;
        Log.d(TAG, "[SCANNER] Silent refresh successful");
        if (owner.scannerCallback != null) {
          owner.scannerCallback.onAdLoaded(ad0);
        }
        break;
      }
      case 3: {
        owner.bottomSheetLoading = false;
        owner.bottomSheetAttempts = 0;
        // Item kinds keep their ad in cachedAd.
        if (owner.cachedAd != null) {
          try {
            owner.cachedAd.destroy();
          } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("[ITEM] Error destroying old ad: "), TAG);
          }
        }
        owner.cachedAd = ad0;
        Log.d(TAG, "[ITEM] Ad loaded successfully");
        if (owner.bottomSheetCallback != null) {
          owner.bottomSheetCallback.onAdLoaded(ad0);
        }
        break;
      }
      case 4: {
        owner.scannerLoading = false;
        owner.scannerAttempts = 0;
        if (owner.bottomSheetAd != null) {
          try {
            owner.bottomSheetAd.destroy();
          } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("[SCANNER] Error destroying old ad: "), TAG);
          }
        }
        owner.bottomSheetAd = ad0;
        Log.d(TAG, "[SCANNER] Ad loaded successfully");
        if (owner.scannerCallback != null) {
          owner.scannerCallback.onAdLoaded(ad0);
        }
        break;
      }
      default: {
        owner.bottomSheetLoading = false;
        if (owner.cachedAd != null) {
          try {
            owner.cachedAd.destroy();
          } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("[ITEM] Error destroying old ad: "), TAG);
          }
        }
        // A preload only caches the ad; it leaves bottomSheetAttempts and the callback untouched.
        owner.cachedAd = ad0;
        Log.d(TAG, "[ITEM] Next ad preloaded successfully");
        break;
      }
    }
  }
}
