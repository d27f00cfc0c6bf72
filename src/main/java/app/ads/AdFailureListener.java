/*
 * Handles a failed native ad request for one of three slots on a BrowserNativeAdManager, with kind
 * choosing the slot and the mode. Kinds 0, 2 and 4 are ordinary loads that retry after a delay
 * posted on the manager's main handler. Kinds 1, 3 and any other value are silent refreshes or
 * preloads that only clear the slot's loading flag and keep the current ad. A slot's callback
 * hears onAdFailed only after its retries run out.
 */
package app.ads;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import app.action.AdCompletedNotifier;

public final class AdFailureListener extends AdListener {
  private static final String TAG = "BrowserNativeAd";

  public final BrowserNativeAdManager owner;

  /**
   * Picks the branch: 0 home load, 1 home silent refresh, 2 scanner load, 3 scanner silent
   * refresh, 4 item load, and any other value is an item silent preload.
   */
  public final int kind;

  public AdFailureListener(BrowserNativeAdManager owner, int kind) {
    super();
    this.kind = kind;
      this.owner = owner;
  }

  @Override
  public final void onAdFailedToLoad(LoadAdError error) {
    switch (kind) {
      case 0: {
        Handler handler = owner.mainHandler;
        owner.homeLoading = false;
        Log.e(TAG, "[HOME] Failed to load: " + (error != null ? error.getMessage() : "unknown"));
        // Allows at most two retries in a run. With homeAttempts at 0, the first failure waits
        // RETRY_DELAYS_MS[0] and sets the count to 1. The second failure waits RETRY_DELAYS_MS[1]
        // and sets it to 2. The third resets the count to 0 and reports failure. A null handler
        // skips retrying and fails at once.
        if (owner.homeAttempts < 2 && handler != null) {
          // Math.min caps the index at 1, so only the first two delay entries are ever read.
          long retryDelay = BrowserNativeAdManager.RETRY_DELAYS_MS[Math.min(owner.homeAttempts, 1)];
          owner.homeAttempts++;
          handler.postDelayed(new AdCompletedNotifier(this, 29), retryDelay);
        } else {
          // The count is reset before the callback runs, so a later request starts with a fresh
          // retry budget.
          owner.homeAttempts = 0;
          if (owner.homeCallback != null) {
            owner.homeCallback.onAdFailed();
          }
        }
        break;
      }
      case 1: {
        owner.homeLoading = false;
        Log.e(TAG, "[HOME] Silent refresh failed, keeping old ad: " + (error != null ? error.getMessage() : "unknown"));
        break;
      }
      case 2: {
        Handler handler = owner.mainHandler;
        owner.scannerLoading = false;
        Log.e(TAG, "[SCANNER] Failed to load: " + (error != null ? error.getMessage() : "unknown"));
        // Follows the same two-retry rule as the home slot; the posted DeferredTask kind 0 calls
        // owner.loadScannerAd() again.
        if (owner.scannerAttempts < 2 && handler != null) {
          long retryDelay = BrowserNativeAdManager.RETRY_DELAYS_MS[Math.min(owner.scannerAttempts, 1)];
          owner.scannerAttempts++;
          handler.postDelayed(new DeferredTask(this, 0), retryDelay);
        } else {
          owner.scannerAttempts = 0;
          if (owner.scannerCallback != null) {
            owner.scannerCallback.onAdFailed();
          }
        }
        break;
      }
      case 3: {
        owner.scannerLoading = false;
        Log.e(TAG, "[SCANNER] Silent refresh failed, keeping old ad: " + (error != null ? error.getMessage() : "unknown"));
        break;
      }
      case 4: {
        Handler handler = owner.mainHandler;
        owner.bottomSheetLoading = false;
        Log.e(TAG, "[ITEM] Failed to load: " + (error != null ? error.getMessage() : "unknown"));
        if (owner.bottomSheetAttempts < 2 && handler != null) {
          long retryDelay = BrowserNativeAdManager.RETRY_DELAYS_MS[Math.min(owner.bottomSheetAttempts, 1)];
          owner.bottomSheetAttempts++;
          // DeferredTask kind 1 calls owner.loadBottomSheetAd() to make the retry.
          handler.postDelayed(new DeferredTask(this, 1), retryDelay);
        } else {
          owner.bottomSheetAttempts = 0;
          if (owner.bottomSheetCallback != null) {
            owner.bottomSheetCallback.onAdFailed();
          }
        }
        break;
      }
      default: {
        owner.bottomSheetLoading = false;
        Log.e(TAG, "[ITEM] Silent preload failed: " + (error != null ? error.getMessage() : "unknown"));
        break;
      }
    }
  }
}
