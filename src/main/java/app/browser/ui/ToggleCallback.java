/*
 * Listener that advances a feature tutorial when the user cancels or taps the highlighted target.
 * Both events run the same step for a given mode and differ only in the flag passed to dismiss:
 * false on cancel, true on click. Mode 0 calls closeDrawerThenShowScanner, mode 1 calls
 * showIncognitoTutorial, and mode 2 calls the owner's closeDrawerThenShowIncognito. Every other
 * mode ends the sequence with markTutorialShown.
 */
package app.browser.ui;

import com.getkeepsafe.taptargetview.TapTargetView;

public final class ToggleCallback extends TapTargetView.Listener {
    public final FeatureTutorial owner;
    public final int mode;

    public ToggleCallback(FeatureTutorial owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onTargetCancel(TapTargetView resultCallback) {
        switch (this.mode) {
            case 0:
                // The current target view is dismissed before the next step is started, so two
                // targets are never left on screen together.
                resultCallback.dismiss(false);
                FeatureTutorial.closeDrawerThenShowScanner(this.owner);
                break;
            case 1:
                resultCallback.dismiss(false);
                FeatureTutorial.showIncognitoTutorial(this.owner);
                break;
            case 2:
                resultCallback.dismiss(false);
                this.owner.closeDrawerThenShowIncognito();
                break;

            default:
                resultCallback.dismiss(false);
                this.owner.markTutorialShown();
                break;

        }
    }

    @Override
    public final void onTargetClick(TapTargetView resultCallback) {
        switch (this.mode) {
            case 0:
                resultCallback.dismiss(true);
                FeatureTutorial.closeDrawerThenShowScanner(this.owner);
                break;
            case 1:
                resultCallback.dismiss(true);
                FeatureTutorial.showIncognitoTutorial(this.owner);
                break;
            case 2:
                resultCallback.dismiss(true);
                this.owner.closeDrawerThenShowIncognito();
                break;

            default:
                resultCallback.dismiss(true);
                this.owner.markTutorialShown();
                break;

        }
    }
}
