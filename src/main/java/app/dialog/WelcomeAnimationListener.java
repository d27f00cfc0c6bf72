/*
 * Completes the move from the language step to the theme step of the welcome setup once the
 * language fade-out ends. It marks the step indicator views active and swaps the language
 * container for the theme container, running the stored fade-in. It then retitles the texts in the
 * newly chosen language and enables Next only if a theme is already picked. Each view is
 * null-checked, and nothing happens if the activity has gone away during the animation.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.obdefen.manager.R;

public  final class WelcomeAnimationListener implements Animation.AnimationListener {
	public final WelcomeLanguageThemeController welcomeDialog;
	public final Animation nextAnimation;
	public WelcomeAnimationListener(WelcomeLanguageThemeController welcomeDialog, Animation nextAnimation) {
		this.welcomeDialog = welcomeDialog;
		this.nextAnimation = nextAnimation;
	}

    @Override
    public void onAnimationEnd(Animation anim) {
        WelcomeLanguageThemeController dialog = welcomeDialog;
        if (dialog.activity == null || dialog.activity.isFinishing() || dialog.activity.isDestroyed()) {
            return;
        }
        if (dialog.splashView != null) {
            dialog.splashView.setBackgroundResource(R.drawable.bg_step_indicator_active);
        }
        if (dialog.welcomeRoot != null) {
            dialog.welcomeRoot.setBackgroundResource(R.drawable.bg_step_indicator_active);
        }
        if (dialog.languageContainer != null) {
            dialog.languageContainer.setVisibility(View.GONE);
        }
        if (dialog.themeContainer != null) {
            dialog.themeContainer.setVisibility(View.VISIBLE);
            dialog.themeContainer.startAnimation(nextAnimation);
        }
        // A localized context is used so the new strings follow the language just chosen rather
        // than the activity's current resources.
        Context ctx = dialog.getLocalizedContext();
        if (dialog.title != null) {
            dialog.title.setText(ctx.getString(R.string.welcome_choose_theme));
        }
        if (dialog.subtitle != null) {
            dialog.subtitle.setText(ctx.getString(R.string.welcome_theme_subtitle));
        }
        if (dialog.nextButton != null) {
            dialog.nextButton.setText(ctx.getString(R.string.welcome_done));
        }
        // A themeMode of -1 means no theme has been chosen yet, so Next stays disabled until one
        // is tapped.
        dialog.setNextButtonEnabled(dialog.themeMode != -1);
    }

    @Override public void onAnimationStart(Animation anim) {}
    @Override public void onAnimationRepeat(Animation anim) {}
}
