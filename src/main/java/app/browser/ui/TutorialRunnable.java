package app.browser.ui;

import android.view.View;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

/**
 * Runnable that shows a step of the feature tutorial.
 *
 * Action 0 shows the ad blocker tutorial on the tutorial's anchor view;
 * any other action shows the scanner tutorial.
 * Neither does anything once the activity is finishing.
 */
public final class TutorialRunnable implements Runnable {

    public final FeatureTutorial tutorial;
    public final int             actionId;

    public TutorialRunnable(FeatureTutorial tutorial, int actionId) {
        this.tutorial = tutorial;
        this.actionId = actionId;
    }

    @Override
    public final void run() {
        switch (actionId) {

            // ── Build & show the ad blocker tutorial on the anchor view
            case 0: {
                BrowserActivity activity = (BrowserActivity) tutorial.activity;
                if (activity.isFinishing()) break;
                // Without an anchor the tutorial is skipped, and no callback follows.
                if (tutorial.shapePath == null) break;
                // isFinishing is checked again right before the anchor is used.
                if (activity.isFinishing()) break;
                // shapePath is used directly as the anchor view.
                View anchor = (View) tutorial.shapePath;
                if (anchor == null) break;
                // The built tutorial gets the ad blocker title and description. Its result goes to
                // ToggleCallback with action 1.
                com.getkeepsafe.taptargetview.TapTargetView.showFor(activity,
                        tutorial.buildIncognitoTutorial(anchor,
                                activity.getString(R.string.tutorial_ad_blocker_title),
                                activity.getString(R.string.tutorial_ad_blocker_desc)),
                        new ToggleCallback(tutorial, 1));
                break;
            }

            default: {
                // ── Show the scanner tutorial ──
                BrowserActivity activity = (BrowserActivity) tutorial.activity;
                // This step is skipped while the activity is finishing, so nothing is shown over a
                // closing screen.
                if (!activity.isFinishing())
                    tutorial.showScannerTutorial();
                break;
            }
        }
    }
}
