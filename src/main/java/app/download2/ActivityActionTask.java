/*
 * Runs one UI-side action against a MainActivity, chosen by an integer code given at construction.
 * Codes 0, 2, 3 and 4 show the installing dialog, and code 1 preloads an interstitial ad. Any
 * other code rebuilds the favorites bar chips, but only while the activity is still alive.
 */
package app.download2;

import com.ads.control.InterstitialAdShow;
import com.obdefen.manager.activity.MainActivity;

import app.drawer.FavoritesBar;
import app.installer.InstallerHelper;

public final class ActivityActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    private void runShowInstallingDialog() {
        InstallerHelper.showInstallingDialog(this.activity);
    }
      private void runShowInstallingDialog2() {
        InstallerHelper.showInstallingDialog(this.activity);
    }

    private void runPreloadInterstitialAd() {
        InterstitialAdShow.getInstance().preloadAd(this.activity, null);
    }


    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity;
        // The code is fixed in the constructor, so each instance always performs the same branch
        // whenever it is run.
        switch (action) {
            case 0:
                runShowInstallingDialog();
                return;
            case 1:
                runPreloadInterstitialAd();
                return;
            case 2:
                runShowInstallingDialog2();
                return;
            case 3:
                runShowInstallingDialog2();
                return;
            case 4:
                runShowInstallingDialog2();
                return;
            default:
                mainActivity=this.activity;
                try {
                    // A finishing or destroyed activity must not have its views rebuilt, so the
                    // rebuild is skipped quietly in those states.
                    if (mainActivity.isFinishing()) return;
                    if (mainActivity.isDestroyed()) return;
                    FavoritesBar favoritesBar = mainActivity.favoritesBar;
                    if (favoritesBar == null) return;
                    // Any exception thrown while rebuilding is caught and dropped, so a failed
                    // rebuild never propagates out of run.
                    favoritesBar.rebuildChips();

                } catch (Exception unused) {

                }
                return;
        }

    }
}
