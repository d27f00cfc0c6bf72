/*
 * Handles each button of the welcome setup through one integer action: 0 to 2 pick English, Arabic
 * or French, 3 to 5 pick theme mode 0, 1 or 2, and any other value is the Next button. Next works
 * through two steps kept in the controller's step field. At step 1 it applies the chosen language
 * and fades to the theme page through WelcomeAnimationListener. At step 2 it saves the theme,
 * marks the setup as shown, closes the overlay and recreates the main activity so the choices take
 * effect.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.action2.MainInitTask;
import app.util.DownloadUtils;
import androidx.appcompat.app.AppCompatDelegate;

public final class WelcomeClickListener implements View.OnClickListener  {

public final int action;
public final app.dialog.WelcomeLanguageThemeController setup;

public WelcomeClickListener(app.dialog.WelcomeLanguageThemeController setup, int action) {
    this.action = action;
    this.setup = setup;
}

@Override
public void onClick(View v) {
    switch (this.action) {
        case 0:
            setup.applyLanguage("en");
            break;
        case 1:
            setup.applyLanguage("ar");
            break;
        case 2:
            setup.applyLanguage("fr");
            break;
        case 3:
            setup.applyTheme(0);
            break;
        case 4:
            setup.applyTheme(1);
            break;
        case 5:
            setup.applyTheme(2);
            break;
        default:
            app.dialog.WelcomeLanguageThemeController controller = this.setup;
            Activity host = controller.activity;
        // Next does nothing while its button is not clickable.
        if (!controller.nextButton.isClickable()) return;
        if (controller.step == 1) {
            // With no language chosen, the step still advances and the current language is kept.
            if (controller.languageCode != null) {
                DownloadUtils.setAppLanguage(host, controller.languageCode);
            }
            controller.step = 2;
            // step is already 2 here, so a later click finishes setup even if the activity closed
            // before the animation.
            if (host.isFinishing() || host.isDestroyed()) return;
            Animation fadeOut = AnimationUtils.loadAnimation(host, android.R.anim.fade_out);
            fadeOut.setDuration(150);
            Animation fadeIn = AnimationUtils.loadAnimation(host, android.R.anim.fade_in);
            fadeIn.setDuration(150);
            if (controller.languageContainer != null) {
                controller.languageContainer.startAnimation(fadeOut);
            }
            // The listener is attached right after startAnimation; the animation runs on later
            // frames, so its end callback still arrives.
            fadeOut.setAnimationListener(new app.dialog.WelcomeAnimationListener(controller, fadeIn));
        } else {
            if (controller.themeMode != -1) {
                // Stored as a string under COLR_THEM. Modes 0, 1 and 2 map to AppCompat's
                // MODE_NIGHT_NO, MODE_NIGHT_YES and MODE_NIGHT_FOLLOW_SYSTEM.
                android.preference.PreferenceManager.getDefaultSharedPreferences(host).edit()
                    .putString("COLR_THEM", String.valueOf(controller.themeMode))
                    .apply();
                switch (controller.themeMode) {
                    case 0:
                        AppCompatDelegate.setDefaultNightMode(1);
                        break;
                    case 1:
                        AppCompatDelegate.setDefaultNightMode(2);
                        break;
                    case 2:
                        AppCompatDelegate.setDefaultNightMode(-1);
                        break;
                }
            }
            // Written even when no theme was picked; version 1 is stored alongside the shown flag.
            host.getSharedPreferences("welcome_prefs", 0).edit()
                .putBoolean("welcome_setup_shown", true)
                .putInt("welcome_setup_version", 1)
                .apply();
            if (controller.overlayHost != null && controller.overlayHost.isShowing()) {
                controller.overlayHost.dismiss();
            }
            if (controller.fadeHelper != null) {
                // The main activity is taken from the MainInitTask held by fadeHelper and
                // recreated so the new theme and language apply.
                Activity mainActivity = ((MainInitTask) controller.fadeHelper.task).activity;
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.recreate();
                }
            }
        }
            break;
    }
}
}
