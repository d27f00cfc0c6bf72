/*
 * Runs a one-time walkthrough of TapTargetView overlays anchored to views that callers place in
 * the public fields points and tempPoints. The incognito step shows over points; if it cannot
 * show, control passes to a step that closes the drawer and posts a TutorialRunnable 400 ms later,
 * or shows the scanner step at once when no drawer is set. The scanner step shows over tempPoints,
 * and if it cannot show, the tutorial is recorded as finished in shared preferences.
 */
package app.browser.ui;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.compat.ActionHandler;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * The browser's first-run tutorial: tap targets on the incognito and download scanner buttons,
 * shown once.
 */
public final class FeatureTutorial {
    // The fields are untyped; the tutorial casts each to the type it stores there.
    public final Object activity;
    public final Object prefs;
    public final Object handler;
    public final Object boldTypeface;
    public final Object regularTypeface;
    public Object path;
    public Object shapePath;
    public Object points;
    public Object tempPoints;
    public Object drawer;
    public Object scratchPath;
    /**
     * Cleared on construction and again when the tutorial is recorded as shown.
     */
    public boolean enabled;

    public FeatureTutorial(BrowserActivity activity) {
        this.enabled = false;
        this.activity = activity;
        // Mode 0 is MODE_PRIVATE; this file holds the keys written by markTutorialShown.
        this.prefs = activity.getSharedPreferences("feature_tutorial_prefs", 0);
        // Bound to the main looper so delayed steps run on the UI thread, where views may be
        // touched.
        this.handler = new Handler(Looper.getMainLooper());
        Typeface bold;
        Typeface regular;

        // If loading either font throws, both fall back to platform defaults together, so the pair
        // stays matched.
        try {
            bold = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_bold);
            regular = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_regular);
        } catch (Exception e) {
            bold = Typeface.DEFAULT_BOLD;
            regular = Typeface.DEFAULT;
        }

        this.boldTypeface = bold;
        this.regularTypeface = regular;
    }

    /**
     * Does nothing on a finishing activity. With a drawer set, it opens the drawer and runs a
     * TutorialRunnable built with 0 after 400 ms; without one, it shows the scanner step at once.
     */
    public static void closeDrawerThenShowScanner(FeatureTutorial f) {
        if (((BrowserActivity) f.activity).isFinishing()) {
            return;
        }
        DrawerLayout drawer = (DrawerLayout) f.drawer;
        if (drawer != null) {
            drawer.openDrawer(8388613);
            ((Handler) f.handler).postDelayed(new TutorialRunnable(f, 0), 400L);
            return;
        }

        f.showScannerTutorial();
    }

    /**
     * If the activity is finishing or points is null, it hands off to
     * closeDrawerThenShowIncognito. Otherwise ToggleCallback built with 2 receives the overlay's
     * events.
     */
    public static void showIncognitoTutorial(FeatureTutorial f) {
        BrowserActivity activity = (BrowserActivity) f.activity;
        if (!activity.isFinishing()) {
            View anchor = (View) f.points;
            if (anchor != null) {
                com.getkeepsafe.taptargetview.TapTargetView.showFor(activity, f.buildIncognitoTutorial(anchor, activity.getString(R.string.tutorial_incognito_title), activity.getString(R.string.tutorial_incognito_desc)), new ToggleCallback(f, 2));
                return;
            }
        }

        f.closeDrawerThenShowIncognito();
    }

    /**
     * Closes all drawers, then runs a TutorialRunnable built with 1 after 400 ms. With no drawer,
     * it shows the scanner step immediately.
     */
    public void closeDrawerThenShowIncognito() {
        if (((BrowserActivity) this.activity).isFinishing()) {
            return;
        }
        DrawerLayout drawer = (DrawerLayout) this.drawer;
        if (drawer != null) {
            drawer.closeDrawers();
            ((Handler) this.handler).postDelayed(new TutorialRunnable(this, 1), 400L);
            return;
        }

        this.showScannerTutorial();
    }

    /**
     * Outer circle alpha is 0.8 and target radius is 30, against 0.96 and 45 in
     * buildScannerTutorial; the other settings match.
     */
    public com.getkeepsafe.taptargetview.TapTarget buildIncognitoTutorial(View view, String title, String description) {
        Typeface regular = (Typeface) this.regularTypeface;
        com.getkeepsafe.taptargetview.TapTarget target = com.getkeepsafe.taptargetview.TapTarget.forView(view, title, description);
        target.outerCircleColor(R.color.green);
        target.outerCircleAlpha(0.8F);
        target.targetCircleColor(android.R.color.white);
        target.titleTextColor(android.R.color.white);
        target.titleTextSize(15);
        target.descriptionTextColor(android.R.color.white);
        target.dimColor(android.R.color.black);
        target.drawShadow(true);
        target.targetRadius(30);
        Typeface bold = (Typeface) this.boldTypeface;
        // Custom typefaces apply only when both are non-null, so the title and description never
        // mix a custom font with the library default.
        if (bold != null && regular != null) {
            target.titleTypeface(bold);
            target.descriptionTypeface(regular);
        }

        return target;
    }

    public com.getkeepsafe.taptargetview.TapTarget buildScannerTutorial(View view, String title, String description) {
        Typeface regular = (Typeface) this.regularTypeface;
        com.getkeepsafe.taptargetview.TapTarget target = com.getkeepsafe.taptargetview.TapTarget.forView(view, title, description);
        target.outerCircleColor(R.color.green);
        target.outerCircleAlpha(0.96F);
        target.targetCircleColor(android.R.color.white);
        target.titleTextColor(android.R.color.white);
        target.titleTextSize(15);
        target.descriptionTextColor(android.R.color.white);
        target.dimColor(android.R.color.black);
        target.drawShadow(true);
        target.targetRadius(45);
        Typeface bold = (Typeface) this.boldTypeface;
        if (bold != null && regular != null) {
            target.titleTypeface(bold);
            target.descriptionTypeface(regular);
        }

        return target;
    }

    /**
     * Both keys go in one apply(), which returns before the write reaches disk.
     */
    public void markTutorialShown() {
        this.enabled = false;
        ((SharedPreferences) this.prefs).edit().putBoolean("tutorial_shown", true).putInt("tutorial_version", 1).apply();
        ActionHandler listener = (ActionHandler) this.scratchPath;
        if (listener != null) {
            listener.getClass();
        }

    }

    /**
     * If the activity is finishing or tempPoints is null, the tutorial is recorded as shown
     * instead. Otherwise ToggleCallback built with 3 receives the overlay's events.
     */
    public void showScannerTutorial() {
        BrowserActivity activity = (BrowserActivity) this.activity;
        if (!activity.isFinishing()) {
            View anchor = (View) this.tempPoints;
            if (anchor != null) {
                com.getkeepsafe.taptargetview.TapTargetView.showFor(activity, this.buildScannerTutorial(anchor, activity.getString(R.string.tutorial_download_scanner_title), activity.getString(R.string.tutorial_download_scanner_desc)), new ToggleCallback(this, 3));
                return;
            }
        }

        this.markTutorialShown();
    }
}
