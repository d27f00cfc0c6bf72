/*
 * Keeps the welcome screen's language and theme choices and restyles the matching cards. Picking a
 * language relabels the text views through a context built for that locale, leaving the activity's
 * own configuration as it was; picking either choice enables the next button. The views are
 * assigned from outside, and the methods skip any that are null.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obdefen.manager.R;

import java.util.Locale;

import app.action.FadeAnimator;
import android.app.Dialog;

/** Language and theme card selection on the welcome screen. */
public final class WelcomeLanguageThemeController {

    public final Activity activity;
    public Dialog overlayHost;
    public View welcomeRoot;
    public View splashView;
    public View contentView;
    public LinearLayout languageContainer;
    public LinearLayout themeContainer;
    public TextView title;
    public TextView subtitle;
    public TextView nextButton;
    public CardView englishCard, arabicCard, frenchCard;
    public CardView lightCard, darkCard, systemCard;
    public ImageView englishFlag, arabicFlag, frenchFlag;
    public ImageView lightIcon, darkIcon, systemIcon;
    public TextView englishLabel, arabicLabel, frenchLabel;
    public TextView lightLabel, darkLabel, systemLabel;
    /**
     * Stays null until a language is picked; getLocalizedContext then returns the activity itself.
     */
    public String languageCode = null;
    /**
     * Stays -1 until a theme is picked; applyTheme shows the light icon for 0, dark for 1 and
     * system for 2.
     */
    public int themeMode = -1;
    public int defaultTheme = 1;
    /** The page shown: 1 language, 2 theme. */
    public int step;
    public FadeAnimator fadeHelper;

    public WelcomeLanguageThemeController(Activity activity) {
        this.activity = activity;
    }

    public void setNextButtonEnabled(boolean enabled) {
        if (nextButton == null)
            return;
        nextButton.setClickable(enabled);
        // A disabled button stays visible at half opacity and stops taking clicks; the call does
        // nothing before nextButton is set.
        nextButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public Context getLocalizedContext() {
        if (languageCode == null)
            return activity;
        Locale locale = new Locale(languageCode);
        // The activity configuration is copied, so setting the locale and layout direction affects
        // only the returned context; for ar the layout direction becomes right-to-left.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return activity.createConfigurationContext(config);
    }

    public void applyLanguage(String code) {
        languageCode = code;
        // code must not be null, since equals is called on it; en, ar and fr are the codes
        // matched, and only the chosen card's flag is shown.
        if (englishFlag != null)
            englishFlag.setVisibility(code.equals("en") ? View.VISIBLE : View.GONE);
        if (arabicFlag != null)
            arabicFlag.setVisibility(code.equals("ar") ? View.VISIBLE : View.GONE);
        if (frenchFlag != null)
            frenchFlag.setVisibility(code.equals("fr") ? View.VISIBLE : View.GONE);
        styleCard(englishCard, code.equals("en"));
        styleCard(arabicCard, code.equals("ar"));
        styleCard(frenchCard, code.equals("fr"));

        // Every label, theme card labels included, is read from the localized context, so the
        // screen switches language at once.
        if (languageCode != null) {
            Context ctx = getLocalizedContext();
            if (ctx != null) {
                if (title != null) title.setText(ctx.getString(R.string.welcome_choose_language));
                if (subtitle != null) subtitle.setText(ctx.getString(R.string.welcome_language_subtitle));
                if (nextButton != null) nextButton.setText(ctx.getString(R.string.welcome_next));
                if (englishLabel != null) englishLabel.setText(ctx.getString(R.string.language_english));
                if (arabicLabel != null) arabicLabel.setText(ctx.getString(R.string.language_arabic));
                if (frenchLabel != null) frenchLabel.setText(ctx.getString(R.string.language_french));
                if (lightLabel != null) lightLabel.setText(ctx.getString(R.string.theme_light));
                if (darkLabel != null) darkLabel.setText(ctx.getString(R.string.theme_dark));
                if (systemLabel != null) systemLabel.setText(ctx.getString(R.string.theme_system));
            }
        }

        setNextButtonEnabled(true);
    }

    public void applyTheme(int mode) {
        themeMode = mode;
        // A mode other than 0, 1 or 2 deselects all three cards yet still enables the next button.
        if (lightIcon != null) lightIcon.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        if (darkIcon != null) darkIcon.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        if (systemIcon != null) systemIcon.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        styleCard(lightCard, mode == 0);
        styleCard(darkCard, mode == 1);
        styleCard(systemCard, mode == 2);
        setNextButtonEnabled(true);
    }

    public void styleCard(CardView card, boolean selected) {
        // A null card or activity is ignored; the selected card gets elevation 12 and the selected
        // color, the others 4 and the normal card color.
        if (card == null || activity == null) return;
        if (selected) {
            card.setCardElevation(12);
            card.setCardBackgroundColor(activity.getResources().getColor(R.color.welcome_card_selected));
        } else {
            card.setCardElevation(4);
            card.setCardBackgroundColor(activity.getResources().getColor(R.color.welcome_card_bg));
        }
    }
}
