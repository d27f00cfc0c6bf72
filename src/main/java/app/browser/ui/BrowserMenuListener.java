/*
 * Runs one browser menu or control action per tap, chosen by the action code given at
 * construction, against the BrowserActivity it holds. Each switch case reads and changes that
 * activity's public fields, its tab manager and its text-to-speech state, then calls back into the
 * activity to save, refresh or show a dialog. The toggle cases flip their flag first and only then
 * sync the switch, save and show a toast, so all three see the new value. Cases 4 and 5 inflate a
 * layout, fill it from the activity's prefs and hand the live views to separate listener objects
 * that run when OK is pressed.
 */
package app.browser.ui;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.media3.exoplayer.source.l_2;
import androidx.media3.ui.o_2;
import androidx.work.TabManager;

import app.action2.MultiDialogClickListener;
import app.util.DownloadUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.browser.HistoryActivity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Holds only the two final fields set in the constructor, so each tap reads the activity's fields
 * afresh instead of any snapshot taken when the listener was made.
 */
public final class BrowserMenuListener
        implements View.OnClickListener {

    /**
     * Selects the switch case in onClick; values 0 through 28 have their own cases, and any other
     * value falls to the default branch.
     */
    public final int action;
    /**
     * The activity whose fields and methods every case works on; no case reads the clicked view
     * itself.
     */
    public final BrowserActivity activity;

    /**
     * Stores the pair without checks; a null activity fails only when onClick runs, since every
     * case, the default included, dereferences it.
     */
    public BrowserMenuListener(
            BrowserActivity activity,
            int action
    ) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * The view argument is never read; which control was tapped is known only through the action
     * code bound at construction.
     */
    @Override
    public final void onClick(
            View view
    ) {

        final BrowserActivity actv =
                this.activity;

        switch (action) {

            // Case 0 toggles image loading; the flag is flipped before anything else so the
            // switch, the saved settings and the toast all see the new value.
            case 0:

                actv.loadImagesEnabled =
                        !actv.loadImagesEnabled;

                // desktopModeSwitch2 is the switch kept in step with loadImagesEnabled here; the
                // null check lets the toggle still run when that switch is absent.
                if (
                        actv.desktopModeSwitch2
                                != null
                ) {

                    actv.desktopModeSwitch2
                            .setChecked(
                                    actv
                                            .loadImagesEnabled
                            );
                }

                // Saved first, then applyWebSettings is called; cases 0 and 3 take this path,
                // while cases 1 and 2 change the loaded page themselves instead.
                actv.saveSettings();

                actv.applyWebSettings();

                // The toast text is the localized label with a fixed " ON" or " OFF" appended, for
                // example the label followed by " ON" right after enabling.
                if (
                        actv.loadImagesEnabled
                ) {
                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_load_images
                            ) + " ON",
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_load_images
                            ) + " OFF",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                break;

            // Case 1 toggles iframes; adBlockSwitch is the switch synced to allowIframesEnabled,
            // and no applyWebSettings call follows, so the open page is changed directly further
            // down.
            case 1:

                actv.allowIframesEnabled =
                        !actv.allowIframesEnabled;

                if (
                        actv.adBlockSwitch
                                != null
                ) {

                    actv.adBlockSwitch
                            .setChecked(
                                    actv
                                            .allowIframesEnabled
                            );
                }

                // Saved before the page is touched, so the stored flag changes even when there is
                // no tab or WebView to update.
                actv.saveSettings();

                // The cast expects tabManager.c to hold a Tab or null. With no tab
                // or no WebView, only the flag, switch and toast change.
                Tab iframeTab =
                        (Tab) actv
                                .tabManager
                                .c;

                if (
                        iframeTab
                                != null
                ) {

                    WebView wv =
                            iframeTab
                                    .webView;

                    if (wv != null) {

                        // Disabling only hides iframes present in the DOM at this moment; ones the
                        // page inserts later are not touched by this one-shot script.
                        if (!actv.allowIframesEnabled) {

                            // hides the iframes already on the page
                            wv.evaluateJavascript(

                                    "javascript:(function() { " +

                                            "var iframes = " +

                                            "document.getElementsByTagName('iframe'); " +

                                            "for(var i=0; " +

                                            "i<iframes.length; i++) { " +

                                            "  iframes[i].style.display = 'none'; " +

                                            "} })()",

                                    null
                            );

                        } else {

                            // Re-enabling reloads the page, since the inline display none set on
                            // each iframe is not reverted by any script here.
                            wv.reload();
                        }
                    }
                }

                if (
                        actv.allowIframesEnabled
                ) {

                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_allow_iframes
                            ) + " ON",
                            Toast.LENGTH_SHORT
                    ).show();

                } else {

                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_allow_iframes
                            ) + " OFF",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                break;

            // Case 2 toggles animated images, syncing the flag into animatedImagesSwitch and
            // saving before touching the page, in the same order as case 1.
            case 2:


                actv.animatedImagesEnabled =
                        !actv.animatedImagesEnabled;

                if (
                        actv.animatedImagesSwitch
                                != null
                ) {

                    actv.animatedImagesSwitch
                            .setChecked(
                                    actv
                                            .animatedImagesEnabled
                            );
                }

                actv.saveSettings();

                Tab animTab =
                        (Tab) actv
                                .tabManager
                                .c;

                if (
                        animTab
                                != null
                ) {

                    WebView wv =
                            animTab
                                    .webView;

                    if (wv != null) {

                        // When disabling, only img elements whose src ends exactly in .gif match
                        // the pause rule, so a src such as a.gif?v=2 is not matched, while the
                        // animation and transition rule covers every element.
                        if (
                                !actv
                                        .animatedImagesEnabled
                        ) {

                            // stops CSS animations and pauses GIFs on the current page
                            wv.evaluateJavascript(

                                    "javascript:(function() { " +

                                            "var style = " +

                                            "document.createElement('style'); " +

                                            "style.innerHTML = '" +

                                            "*, *::before, *::after { " +

                                            "  animation: none !important; " +

                                            "  transition: none !important; " +

                                            "} " +

                                            "img[src$=\".gif\"] { " +

                                            "  animation-play-state: paused !important; " +

                                            "}'; " +

                                            "document.head.appendChild(style); " +

                                            "})()",

                                    null
                            );

                        } else {

                            // Enabling reloads so the injected style element, which lives only in
                            // the current document, is discarded.
                            wv.reload();
                        }
                    }
                }

                if (
                        actv.animatedImagesEnabled
                ) {

                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_animated_images
                            ) + " ON",
                            Toast.LENGTH_SHORT
                    ).show();

                } else {

                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_animated_images
                            ) + " OFF",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                break;

            // Case 3 toggles video autoplay in the same order as case 0: flip, sync
            // desktopModeSwitch3, save, then applyWebSettings, with no script run on the page.
            case 3:

                actv.videoAutoplayEnabled =
                        !actv.videoAutoplayEnabled;

                if (
                        actv.desktopModeSwitch3
                                != null
                ) {

                    actv.desktopModeSwitch3
                            .setChecked(
                                    actv
                                            .videoAutoplayEnabled
                            );
                }

                actv.saveSettings();

                actv.applyWebSettings();

                if (
                        actv.videoAutoplayEnabled
                ) {
                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_video_autoplay
                            ) + " ON",
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(
                            actv,
                            actv.getString(
                                    R.string
                                            .browser_video_autoplay
                            ) + " OFF",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                break;

            // Case 4 opens the history retention dialog, closing the drawer that holds
            // bannerContainer first.
            case 4:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                // Theme is picked from isDarkTheme; cases 4, 5, 13, 25 and 26 repeat this same
                // choice between DialogBlack and DialogLight.
                int themeRet;

                if (
                        actv.isDarkTheme()
                ) {
                    themeRet = R.style.DialogBlack;
                }
                else {
                    themeRet = R.style.DialogLight;
                }

                // Inflated with a null parent because the AlertDialog supplies the container
                // through setView below; every lookup that follows is scoped to this view.
                View dialogViewRet =
                        actv.getLayoutInflater()
                                .inflate(
                                        R.layout
                                                .dialog_history_retention,
                                        null
                                );

                SwitchCompat switchRetentionEnabled =
                        dialogViewRet.findViewById(
                                R.id.switch_retention_enabled
                        );

                View retentionOptionsContainer =
                        dialogViewRet.findViewById(
                                R.id.retention_options_container
                        );

                RadioGroup radioRetentionType =
                        dialogViewRet.findViewById(
                                R.id.radio_retention_type
                        );

                RadioButton radioByDays =
                        dialogViewRet.findViewById(
                                R.id.radio_by_days
                        );

                RadioButton radioByCount =
                        dialogViewRet.findViewById(
                                R.id.radio_by_count
                        );

                TextView tvRetentionLabel =
                        dialogViewRet.findViewById(
                                R.id.tv_retention_label
                        );

                EditText etRetentionValue =
                        dialogViewRet.findViewById(
                                R.id.et_retention_value
                        );

                TextView tvRetentionUnit =
                        dialogViewRet.findViewById(
                                R.id.tv_retention_unit
                        );

                TextView tvRetentionHint =
                        dialogViewRet.findViewById(
                                R.id.tv_retention_hint
                        );

                // Defaults used when the keys are absent: retention off, type days, value 30.
                boolean currRetEnabled =
                        actv.prefs
                                .getBoolean(
                                        "history_retention_enabled",
                                        false
                                );

                String currRetType =
                        actv.prefs
                                .getString(
                                        "history_retention_type",
                                        "days"
                                );

                int currRetVal =
                        actv.prefs
                                .getInt(
                                        "history_retention_value",
                                        30
                                );

                // Prefill happens before any listener is attached, so these setChecked calls do
                // not reach VisibilityToggleListener or RangeCheckListener, which is why
                // visibility is set by hand next.
                switchRetentionEnabled
                        .setChecked(
                                currRetEnabled
                        );

                retentionOptionsContainer
                        .setVisibility(
                                currRetEnabled
                                        ? View.VISIBLE
                                        : View.GONE
                        );

                // A stored type other than days or count checks neither radio button through these
                // two calls.
                radioByDays.setChecked(
                        "days".equals(
                                currRetType
                        )
                );

                radioByCount.setChecked(
                        "count".equals(
                                currRetType
                        )
                );

                etRetentionValue.setText(
                        String.valueOf(
                                currRetVal
                        )
                );

                l_2 updateRetentionUI =
                        new l_2(
                                radioByDays,
                                tvRetentionLabel,
                                tvRetentionUnit,
                                tvRetentionHint,
                                6
                        );

                // The same l_2 instance is run once right away, before RangeCheckListener receives
                // that instance together with the value field.
                updateRetentionUI.run();

                switchRetentionEnabled
                        .setOnCheckedChangeListener(
                                new VisibilityToggleListener(
                                        retentionOptionsContainer,
                                        1
                                )
                        );

                radioRetentionType
                        .setOnCheckedChangeListener(
                                new RangeCheckListener(
                                        updateRetentionUI,
                                        etRetentionValue
                                )
                        );

                // OK passes the live switch, days button and value field to DialogButtonListener
                // rather than values read now, so edits made in the dialog reach it; Cancel has a
                // null listener, and nothing in this case writes prefs, so cancelling leaves
                // stored settings unchanged.
                new AlertDialog.Builder(
                        actv,
                        themeRet
                )
                        .setView(
                                dialogViewRet
                        )

                        .setNegativeButton(
                                R.string.canc,
                                null
                        )

                        .setPositiveButton(
                                R.string.ok,
                                new DialogButtonListener(
                                        actv,
                                        switchRetentionEnabled,
                                        radioByDays,
                                        etRetentionValue
                                )
                        )

                        .show();

                break;

            // Case 5 builds the lazy loading dialog the same way as case 4, adding a time unit
            // spinner and separate time and count fields.
            case 5:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                int themeLazy;

                if (
                        actv.isDarkTheme()
                ) {
                    themeLazy = R.style.DialogBlack;
                }
                else {
                    themeLazy = R.style.DialogLight;
                }

                View dialogViewLazy =
                        actv.getLayoutInflater()
                                .inflate(
                                        R.layout
                                                .dialog_lazy_loading,
                                        null
                                );

                SwitchCompat switchLazyEnabled =
                        dialogViewLazy.findViewById(
                                R.id.switch_lazy_loading_enabled
                        );

                View lazyOptionsContainer =
                        dialogViewLazy.findViewById(
                                R.id.lazy_loading_options_container
                        );

                RadioGroup radioLazyType =
                        dialogViewLazy.findViewById(
                                R.id.radio_lazy_loading_type
                        );

                RadioButton radioByTime =
                        dialogViewLazy.findViewById(
                                R.id.radio_by_time
                        );

                // R.id.radio_by_count is also looked up in case 4, but each lookup runs inside its
                // own inflated view, so the two dialogs never share that button.
                RadioButton radioByCountLazy =
                        dialogViewLazy.findViewById(
                                R.id.radio_by_count
                        );

                View timeOptionsContainer =
                        dialogViewLazy.findViewById(
                                R.id.time_options_container
                        );

                View countOptionsContainer =
                        dialogViewLazy.findViewById(
                                R.id.count_options_container
                        );

                EditText etTimeValue =
                        dialogViewLazy.findViewById(
                                R.id.et_time_value
                        );

                Spinner spinnerTimeUnit =
                        dialogViewLazy.findViewById(
                                R.id.spinner_time_unit
                        );

                EditText etCountValue =
                        dialogViewLazy.findViewById(
                                R.id.et_count_value
                        );

                // Spinner positions are fixed by this array: 0 is seconds and 1 is minutes, which
                // the unitIndex mapping below relies on.
                String[] timeUnits =
                        new String[]{
                                actv.getString(
                                        R.string.seconds
                                ),
                                actv.getString(
                                        R.string.minutes
                                )
                        };

                ArrayAdapter<String> unitAdapter =
                        new ArrayAdapter<>(
                                actv,
                                android.R.layout.simple_spinner_item,
                                timeUnits
                        );

                unitAdapter
                        .setDropDownViewResource(
                                android.R.layout
                                        .simple_spinner_dropdown_item
                        );

                spinnerTimeUnit.setAdapter(
                        unitAdapter
                );

                // Defaults used when the keys are absent: disabled, type time, value 30, unit
                // seconds.
                boolean currLazyEnabled =
                        actv.prefs
                                .getBoolean(
                                        "lazy_loading_enabled",
                                        false
                                );

                String currLazyType =
                        actv.prefs
                                .getString(
                                        "lazy_loading_type",
                                        "time"
                                );

                int currLazyVal =
                        actv.prefs
                                .getInt(
                                        "lazy_loading_value",
                                        30
                                );

                String currLazyUnit =
                        actv.prefs
                                .getString(
                                        "lazy_loading_time_unit",
                                        "seconds"
                                );

                switchLazyEnabled
                        .setChecked(
                                currLazyEnabled
                        );

                lazyOptionsContainer
                        .setVisibility(
                                currLazyEnabled
                                        ? View.VISIBLE
                                        : View.GONE
                        );

                radioByTime.setChecked(
                        "time".equals(
                                currLazyType
                        )
                );

                radioByCountLazy.setChecked(
                        "count".equals(
                                currLazyType
                        )
                );

                // One stored value serves both modes: type time puts it in the time field and
                // shows the time options, while any other type, count included, puts it in the
                // count field; e.g. type count with value 5 leaves the time field empty and shows
                // 5 under count.
                boolean isTimeType =
                        "time".equals(
                                currLazyType
                        );

                if (isTimeType) {

                    etTimeValue.setText(
                            String.valueOf(
                                    currLazyVal
                            )
                    );

                    timeOptionsContainer
                            .setVisibility(
                                    View.VISIBLE
                            );

                    countOptionsContainer
                            .setVisibility(
                                    View.GONE
                            );

                } else {

                    etCountValue.setText(
                            String.valueOf(
                                    currLazyVal
                            )
                    );

                    timeOptionsContainer
                            .setVisibility(
                                    View.GONE
                            );

                    countOptionsContainer
                            .setVisibility(
                                    View.VISIBLE
                            );
                }

                int unitIndex;

                // Only the exact string seconds maps to position 0; minutes or any unknown stored
                // unit selects position 1.
                if (
                        "seconds".equals(
                                currLazyUnit
                        )
                ) {
                    unitIndex = 0;
                }
                else {
                    unitIndex = 1;
                }

                spinnerTimeUnit
                        .setSelection(
                                unitIndex
                        );

                switchLazyEnabled
                        .setOnCheckedChangeListener(
                                new VisibilityToggleListener(
                                        lazyOptionsContainer,
                                        0
                                )
                        );

                // Attached after prefill, as in case 4, so the initial visibility set above is not
                // recomputed by LazyLoadRadioListener.
                radioLazyType
                        .setOnCheckedChangeListener(
                                new LazyLoadRadioListener(
                                        timeOptionsContainer,
                                        countOptionsContainer,
                                        etTimeValue,
                                        etCountValue
                                )
                        );

                // LazyLoadSaveListener receives both value fields, the spinner and radioByTime as
                // views, not values read now, so it sees whatever the user edits before pressing
                // OK.
                new AlertDialog.Builder(
                        actv,
                        themeLazy
                )
                        .setView(
                                dialogViewLazy
                        )

                        .setNegativeButton(
                                R.string.canc,
                                null
                        )

                        .setPositiveButton(
                                R.string.ok,
                                new LazyLoadSaveListener(
                                        actv,
                                        switchLazyEnabled,
                                        radioByTime,
                                        spinnerTimeUnit,
                                        etTimeValue,
                                        etCountValue
                                )
                        )

                        .show();

                break;

            // Case 6 toggles dark mode for sites; unlike cases 0 to 3 it writes its own prefs key
            // with apply, which updates memory at once and disk asynchronously, instead of calling
            // saveSettings.
            case 6:

                actv.darkModeEnabled =
                        !actv.darkModeEnabled;

                if (
                        actv.darkModeSwitch
                                != null
                ) {

                    actv.darkModeSwitch
                            .setChecked(
                                    actv
                                            .darkModeEnabled
                            );
                }

                actv.prefs.edit()
                        .putBoolean(
                                "dark_mode_websites_enabled",
                                actv.darkModeEnabled
                        )
                        .apply();

                actv.applyDarkMode();

                // The toast picks one of two string resources rather than appending ON or OFF as
                // the earlier toggles do.
                Toast.makeText(
                        actv,
                        actv.darkModeEnabled
                                ? R.string
                                .browser_dark_mode_enabled
                                : R.string
                                .browser_dark_mode_disabled,
                        Toast.LENGTH_SHORT
                ).show();

                break;

            // Case 7 opens a blank non-incognito tab; closeDrawers closes every drawer, unlike the
            // closeDrawer(bannerContainer) used by most other cases.
            case 7:

                actv.drawerLayout.closeDrawers();

                Tab newHomeTab =
                        actv.tabManager.a(
                                "about:blank",
                                false
                        );

                // When a returns null the handler stops here, after the drawers are already
                // closed, leaving currentUrl2 and the shown page unchanged.
                if (
                        newHomeTab == null
                ) {

                    return;
                }

                // currentUrl2 is emptied before o receives the new tab's id and showHomePage runs;
                // case 9 and the blank branch of case 10 keep this same order.
                actv.currentUrl2 =
                        "";

                actv.tabManager.o(newHomeTab.tabId);

                actv.showHomePage();

                break;

            // Case 8 moves forward only when the WebView reports forward history;
            // updateNavigationButtons and updateNavButtons are both called then, and neither runs
            // when nothing moved.
            case 8:

                Tab forwardTab =
                        (Tab) actv.tabManager.c;

                if (forwardTab != null) {

                    WebView fwd = forwardTab.webView;

                    if (fwd != null) {

                        if (fwd.canGoForward()) {

                            fwd.goForward();

                            actv.updateNavigationButtons();

                            actv.updateNavButtons();
                        }
                    }
                }

                break;

            case 9:


                // Case 9 matches case 7 except for true as the second argument to a and the
                // incognito toast; a null tab skips the toast as well.
                actv.drawerLayout.closeDrawers();

                Tab newIncTab =
                        actv.tabManager.a(
                                "about:blank",
                                true
                        );

                if (
                        newIncTab == null
                ) {

                    return;
                }

                actv.currentUrl2 =
                        "";

                actv.tabManager.o(newIncTab.tabId);

                actv.showHomePage();

                Toast.makeText(
                        actv,
                        R.string
                                .browser_incognito_active,
                        Toast.LENGTH_SHORT
                ).show();

                break;


            // Case 10 copies the tab read from tabManager.c into a new tab carrying the same
            // incognito flag.
            case 10:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                Tab currentTabClone =
                        (Tab) actv.tabManager
                                .c;

                if (currentTabClone == null) {

                    Toast.makeText(
                            actv,
                            R.string.browser_no_source,
                            Toast.LENGTH_SHORT
                    ).show();

                } else {

                    boolean isIncognito =
                            currentTabClone.isIncognito;

                    String targetUrl =
                            currentTabClone.url;

                    // Null, empty and about:blank URLs are treated alike: a blank tab is opened
                    // and the home page shown, so cloning a fresh blank tab yields another blank
                    // tab with currentUrl2 cleared.
                    if (
                            targetUrl == null
                                    ||
                                    targetUrl.isEmpty()
                                    ||
                                    targetUrl
                                            .equals(
                                                    "about:blank"
                                            )
                    ) {

                        Tab blankClone =
                                actv.tabManager.a(
                                        "about:blank",
                                        isIncognito
                                );

                        if (
                                blankClone != null
                        ) {

                            actv.currentUrl2 =
                                    "";

                            actv.tabManager.o(blankClone.tabId);

                            actv.showHomePage();

                            Toast.makeText(
                                    actv,
                                    R.string.browser_tab_cloned,
                                    Toast.LENGTH_SHORT
                            ).show();

                        }

                    } else {

                        // A real URL is loaded straight into the new tab; currentUrl2 and
                        // showHomePage are left alone on this branch.
                        Tab urlClone =
                                actv.tabManager.a(
                                        targetUrl,
                                        isIncognito
                                );

                        // The cloned toast appears only when a returns a tab; a null result ends
                        // the case silently.
                        if (
                                urlClone != null
                        ) {

                            actv.tabManager.o(urlClone.tabId);

                            Toast.makeText(
                                    actv,
                                    R.string.browser_tab_cloned,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                }

                break;

            case 11:

                // Case 11 null-checks the drawer and banner and wraps everything in a catch, so
                // any exception from addBrowserShortcut is only printed and the user sees no
                // message.
                try {

                    if (
                            actv.drawerLayout != null
                                    &&
                                    actv.bannerContainer != null
                    ) {

                        actv.drawerLayout.closeDrawer(
                                actv.bannerContainer
                        );
                    }

                    DownloadUtils
                            .addBrowserShortcut(
                                    actv
                            );

                } catch (
                        Exception e
                ) {

                    e.printStackTrace();
                }

                break;

            // Case 12 reads the page source; a missing tab or WebView gives the no-source toast
            // instead.
            case 12:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                Tab currentSourceTab =
                        (Tab) actv.tabManager
                                .c;

                if (
                        currentSourceTab == null
                                ||
                                currentSourceTab.webView == null
                ) {

                    Toast.makeText(
                            actv,
                            R.string.browser_no_source,
                            Toast.LENGTH_SHORT
                    ).show();

                } else {

                    // The loading toast is shown before the script runs because evaluateJavascript
                    // returns at once and the HTML arrives later in the callback.
                    Toast.makeText(
                            actv,
                            R.string.browser_loading_source,
                            Toast.LENGTH_SHORT
                    ).show();

                    // The script returns outerHTML, or null if reading it throws;
                    // evaluateJavascript hands the result to the callback as a JSON-encoded
                    // string, so a null result arrives as the text null.
                    String jsHtml =
                            "(function() { " +
                                    "try { " +
                                    "return document.documentElement" +
                                    ".outerHTML; " +
                                    "} catch(e) { " +
                                    "return null; " +
                                    "} })();";

                    // The tab captured here is passed along with the activity and 1, so the
                    // callback does not have to re-read tabManager.c when the result arrives.
                    currentSourceTab.webView
                            .evaluateJavascript(
                                    jsHtml,
                                    new ScriptResultCallback(
                                            actv,
                                            currentSourceTab,
                                            1
                                    )
                            );
                }

                break;

            // Case 13 only asks for confirmation; nothing happens unless Yes invokes
            // BrowserDialogClickListener with code 0, and Cancel just dismisses.
            case 13:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                int clearTheme;

                if (
                        actv.isDarkTheme()
                ) {
                    clearTheme =
                            R.style.DialogBlack;

                }
                else {
                    clearTheme =
                            R.style.DialogLight;
                }

                AlertDialog.Builder b2 =

                        new AlertDialog.Builder(
                                actv,
                                clearTheme
                        );

                b2.setTitle(
                        R.string.clear_browser_data
                );

                b2.setMessage(
                        R.string.clear_browser_data_confirm
                );

                b2

                        .setPositiveButton(

                                R.string.yes,

                                new BrowserDialogClickListener(

                                        actv,

                                        0
                                )
                        )

                        .setNegativeButton(

                                R.string.canc,

                                null
                        )

                        .show();

                break;

            // Cases 14 and 15 both end in showCloseBrowserDialog; they differ only in the tab
            // manager calls made before it, n with the activity here versus f on the instance and
            // static e there.
            case 14:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                actv.tabManager.n(
                        actv
                );

                actv.showCloseBrowserDialog();

                break;

            case 15:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                actv.tabManager.f();

                TabManager.e(
                        actv
                );


                actv.showCloseBrowserDialog();

                break;

            // Case 16 shows the close browser dialog when allTabsBlank is true; otherwise
            // showCloseTabDialog gets tabManager.c cast to Tab, which may be null.
            case 16:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                boolean isBlankPage =

                        actv.allTabsBlank();

                if (isBlankPage) {

                    actv.showCloseBrowserDialog();

                } else {

                    actv.showCloseTabDialog((Tab) actv.tabManager.c);
                }

                break;

            // Case 17 guards the drawer like case 11; request code 1001 is how the activity's
            // onActivityResult tells this history result apart.
            case 17:

                if (
                        actv.drawerLayout != null
                                &&
                                actv.bannerContainer != null
                ) {

                    actv.drawerLayout.closeDrawer(
                            actv.bannerContainer
                    );
                }

                actv.startActivityForResult(
                        new Intent(
                                actv,
                                HistoryActivity.class
                        ),
                        1001
                );

                break;

            // Case 18 starts MainActivity with no intent flags, so the launch follows that
            // activity's declared launch mode.
            case 18:

                actv.drawerLayout.closeDrawer(
                        actv.bannerContainer
                );

                actv.startActivity(
                        new Intent(
                                actv,
                                MainActivity.class
                        )
                );

                break;


            // Case 19 stops speech first, then clears the page markers and hides the player; if
            // the tab or WebView is missing, the player is still hidden.
            case 19:

                actv.stopSpeech();

                Tab ttsTab =
                        (Tab) actv.tabManager.c;

                if (
                        ttsTab != null
                ) {

                    WebView wv =
                            ttsTab.webView;

                    if (wv != null) {

                        // clears the reading highlight and the sentence markers
                        String js =
                                "(function() { " +
                                        " var el = document.querySelector('.tts-reading'); " +
                                        " if (el) el.classList.remove('tts-reading'); " +
                                        " document.querySelectorAll('[data-tts-idx]').forEach(function(e) { " +
                                        "e.removeAttribute('data-tts-idx'); " +
                                        "});" +
                                        "})();";

                        // querySelector removes the reading class from the first matching element
                        // only, while every data-tts-idx attribute on the page is removed.
                        wv.evaluateJavascript(
                                js,
                                null
                        );
                    }
                }

                if (
                        actv.ttsPlayer != null
                ) {

                    actv.ttsPlayer.setVisibility(
                            View.GONE
                    );
                }

                break;

            // Case 20 toggles reading: while inReadMode is set it stops speech and shows the
            // paused text; otherwise it sets the flag, swaps errorImage to the pause icon and only
            // then calls speakCurrent.
            case 20:

                if (
                        actv.inReadMode
                ) {

                    actv.stopSpeech();

                    if (
                            actv.statusText != null
                    ) {

                        actv.statusText.setText(
                                R.string.tts_paused
                        );
                    }

                } else {

                    actv.inReadMode = true;

                    if (
                            actv.errorImage != null
                    ) {

                        actv.errorImage.setImageResource(
                                R.drawable.ic_pause
                        );
                    }

                    actv.speakCurrent();
                }

                break;

            // Cases 21 and 22 run the same call, as do 23 and 24 with advanceTts, so two controls
            // share each behavior.
            case 21:

                actv.showPreviousSpeech();

                break;

            case 22:

                actv.showPreviousSpeech();

                break;

            case 23:

                actv.advanceTts();

                break;

            case 24:

                actv.advanceTts();

                break;

            // Case 25 shows the speech rate picker; speedNames and speedValues are parallel arrays
            // of seven, so label t belongs to value t.
            case 25:

                int speedTheme;

                if (
                        actv.isDarkTheme()
                ) {
                    speedTheme =
                            R.style.DialogBlack;

                }
                else {
                    speedTheme =
                            R.style.DialogLight;
                }

                String[] speedNames =
                        new String[]{
                                "0.5x",
                                "0.75x",
                                "1.0x",
                                "1.25x",
                                "1.5x",
                                "1.75x",
                                "2.0x"
                        };

                float[] speedValues =

                        new float[]{
                                0.5f,
                                0.75f,
                                1.0f,
                                1.25f,
                                1.5f,
                                1.75f,
                                2.0f
                        };

                // Index 2, the 1.0x entry, is the fallback; the loop replaces it with the first
                // value within 0.01 of speechRate, e.g. 1.25 selects index 3, while 1.3 matches
                // nothing and leaves 1.0x checked.
                int checkedIndex = 2;

                for (
                        int t = 0;
                        t < speedValues.length;
                        t++
                ) {

                    if (
                            Math.abs(
                                    speedValues[t]
                                            - actv.speechRate
                            ) < 0.01f
                    ) {

                        checkedIndex = t;

                        break;
                    }
                }

                AlertDialog.Builder speedBuilder =

                        new AlertDialog.Builder(
                                actv,
                                speedTheme
                        );

                speedBuilder.setTitle(
                        R.string.tts_speed
                );

                // MultiDialogClickListener gets both arrays and 2; no positive button is added, so
                // any change of rate must come through this list listener.
                MultiDialogClickListener speedListener =
                        new MultiDialogClickListener(
                                actv,
                                speedValues,
                                speedNames,
                                2
                        );

                // single-choice list with the current rate preselected
                speedBuilder.setSingleChoiceItems(speedNames, checkedIndex, speedListener);

                speedBuilder

                        .setNegativeButton(
                                R.string.canc,
                                null
                        )

                        .show();

                break;

            // Case 26 does nothing at all, not even a toast, when textToSpeech is null.
            case 26:

                if (
                        actv.textToSpeech != null
                ) {

                    int langTheme;

                    if (
                            actv.isDarkTheme()
                    ) {
                        langTheme =
                                R.style.DialogBlack;

                    }
                    else {
                        langTheme =
                                R.style.DialogLight;
                    }

                    Set<Locale> locales =
                            actv.textToSpeech
                                    .getAvailableLanguages();

                    // getAvailableLanguages can return null or an empty set; both give the
                    // not-available toast.
                    if (
                            locales == null
                                    ||
                                    locales.isEmpty()
                    ) {

                        Toast.makeText(
                                actv,
                                R.string.tts_not_available,
                                Toast.LENGTH_SHORT
                        ).show();

                    } else {

                        // The set is copied into a list so item positions are fixed: item t shows
                        // localeList.get(t), and the same list goes to o_2 with 3 and the
                        // activity.
                        ArrayList<Locale> localeList =

                                new ArrayList<>(
                                        locales
                                );

                        String[] localeNames =

                                new String[
                                        localeList.size()
                                        ];

                        for (
                                int t = 0;
                                t < localeList.size();
                                t++
                        ) {

                            // Display names come out in the device's default locale, so the same
                            // entry reads differently under another system language.
                            localeNames[t] =

                                    localeList.get(t)
                                            .getDisplayName();
                        }

                        AlertDialog.Builder langBuilder =

                                new AlertDialog.Builder(
                                        actv,
                                        langTheme
                                );

                        langBuilder.setTitle(
                                R.string.tts_language
                        );

                        langBuilder

                                .setItems(
                                        localeNames,
                                        new o_2(
                                                3,
                                                actv,
                                                localeList
                                        )
                                );

                        langBuilder

                                .setNegativeButton(
                                        R.string.canc,
                                        null
                                )

                                .show();
                    }
                }

                break;

            // Cases 27 and 28 step through find matches forward (true) and backward (false), only
            // when a WebView exists and findActiveIndex is above 0; with no active match they do
            // nothing.
            case 27:

                Tab findTab =
                        (Tab) actv.tabManager.c;

                if (
                        findTab != null
                                &&
                                findTab.webView != null
                ) {

                    if (
                            actv.findActiveIndex
                                    >
                                    0
                    ) {

                        findTab.webView
                                .findNext(
                                        true
                                );
                    }
                }

                break;

            case 28:

                Tab findTab2 =
                        (Tab) actv.tabManager.c;

                if (
                        findTab2 != null
                                &&
                                findTab2.webView != null
                ) {

                    if (
                            actv.findActiveIndex
                                    >
                                    0
                    ) {

                        findTab2.webView
                                .findNext(
                                        false
                                );
                    }
                }

                break;

            // Every unmatched action code, negative or above 28, closes the find bar.
            default:

                actv.closeFindBar();
        }
    }
}
