/*
 * Runs one UI step on a BrowserActivity, chosen by the integer action fixed at construction. Codes
 * 0 to 14 each select a case, and any other value calls hideOverlay. Several cases consume
 * one-shot fields on the activity (currentUrl, currentTitle, isDownloading, hasPermission): they
 * read the field and then clear it, so the request is acted on once. Tab cases look up tabs
 * through the tab manager and then call showTab and updateTabUi. Other cases position views from
 * their on-screen coordinates or delete cached files. The cases wrapped in try blocks swallow or
 * log their exceptions.
 */
package app.browser.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import androidx.emoji2.text.m_2;
import app.log.AppLog;
import androidx.work.TabManager;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.File;
import java.util.ArrayList;

public final class BrowserUiTask implements Runnable {
    /**
     * Selects the switch case in run and never changes for the life of the task.
     */
    public final int action;
    /**
     * Activity whose views and fields every case reads or changes.
     */
    public final BrowserActivity browser;

    public BrowserUiTask(BrowserActivity browser, int action) {
        this.action = action;
        this.browser = browser;
    }

    @Override
    public final void run() {
        int i;
        int i2 = this.action;
        Tab tab = null;
        BrowserActivity browserActivity = this.browser;
        // Each case returns right after its work, so no case falls through into the next.
        switch (i2) {
            case 0:
                browserActivity.overlayView.setVisibility(8);
                return;
            case 1:
                BrowserActivity browserActivity2 = BrowserActivity.instance;
                // Works only while isActive reports true. When it is false, or when homeView or
                // currentUrl is null, currentUrl is left untouched for a later run.
                if (browserActivity.isActive()) {
                    if (browserActivity.isActive()) {
                        View view = browserActivity.homeView;
                        if (view != null && browserActivity.currentUrl != null) {
                            try {
                                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_stories);
                                LinearLayout linearLayout = (LinearLayout) browserActivity.homeView.findViewById(R.id.stories_container);
                                if (horizontalScrollView != null && linearLayout != null) {
                                    // Scroll to the story tagged with currentUrl, otherwise to the last story
                                    i = linearLayout.getChildCount();
                                    // Searches from the last child backwards, so when several
                                    // stories share the tag, the rightmost one wins.
                                    int childCount = i - 1;
                                    View childAt = null;
                                    while (true) {
                                        if (childCount >= 0) {
                                            View childAt2 = linearLayout.getChildAt(childCount);
                                            // Compares the tag's string form with currentUrl and
                                            // skips children with no tag. Example: three children
                                            // tagged a, b, a with currentUrl a stop at index 2.
                                            if (childAt2 != null && childAt2.getTag() != null && browserActivity.currentUrl.equals(childAt2.getTag().toString())) {
                                                childAt = childAt2;
                                                break;
                                            } else {
                                                childCount--;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    // With no match the last child is used; an empty container (i
                                    // of 0) leaves childAt null, and nothing is scrolled.
                                    if (childAt == null && i > 0) {
                                        childAt = linearLayout.getChildAt(i - 1);
                                    }
                                    if (childAt != null) {
                                        // Deferred through post, so it runs on a later pass of the
                                        // view's message queue rather than inside this task.
                                        horizontalScrollView.post(new m_2(browserActivity, horizontalScrollView, childAt, 21));
                                    }
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            } finally {
                                // Clears currentUrl on every exit from the try, including the
                                // exception path, so a scroll request is consumed once even when
                                // it fails.
                                browserActivity.currentUrl = null;
                            }
                        }
                    }
                    return;
                }
                return;
            case 2:
                // isDownloading acts as a one-shot flag here: when it is set, the URL field's text
                // is selected and the flag is cleared, so a second run does nothing.
                if (browserActivity.isDownloading) {
                    browserActivity.urlEditText.selectAll();
                    browserActivity.isDownloading = false;
                    return;
                }
                return;
            case 3:
                BrowserActivity browserActivity3 = BrowserActivity.instance;
                if (browserActivity.isActive()) {
                    FeatureTutorial tutorialManager = browserActivity.downloadManager2;
                    BrowserActivity activity = (BrowserActivity) tutorialManager.activity;
                    // The guard needs enabled to be false, a live activity, a target view in path
                    // and a non-null tempPoints. enabled is set to true before showing, so later
                    // runs skip the tutorial unless something resets the flag.
                    if (!tutorialManager.enabled && !activity.isFinishing() && tutorialManager.path != null && tutorialManager.tempPoints != null) {
                        tutorialManager.enabled = true;
                        if (!activity.isFinishing()) {
                            View other = (View) tutorialManager.path;
                            if (other != null) {
                                // The target built from the path view is shown with a
                                // ToggleCallback that receives the tutorial manager and code 0 as
                                // its listener.
                                TapTargetView.showFor(activity, tutorialManager.buildScannerTutorial(other, activity.getString(R.string.tutorial_menu_title), activity.getString(R.string.tutorial_menu_desc)), new ToggleCallback(tutorialManager, 0));
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 4:
                BrowserActivity browserActivity4 = BrowserActivity.instance;
                try {
                    // Deletes each entry directly inside cacheDir/shared_images. A missing folder,
                    // a path that is not a folder, or a null listing ends the step without work.
                    File sharedImageDir = new File(browserActivity.getCacheDir(), "shared_images");
                    if (sharedImageDir.exists() && sharedImageDir.isDirectory()) {
                        File[] listFiles = sharedImageDir.listFiles();
                        if (listFiles != null) {
                            for (File file : listFiles) {
                                // The result of delete is ignored, so a file that cannot be
                                // removed, or a non-empty subfolder, stays behind without any
                                // error.
                                file.delete();
                            }
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception e2) {
                    // Any exception from the file calls, such as a SecurityException, is passed to
                    // AppLog.logError with this prefix and the BrowserActivity tag.
                    AppLog.logError(e2, new StringBuilder("Failed to clear shared images cache: "), "BrowserActivity");
                    return;
                }
            case 5:
                browserActivity.backIcon.setVisibility(8);
                return;
            case 6:
                BrowserActivity browserActivity5 = BrowserActivity.instance;
                try {
                    // Removes the error layout from its parent and drops the reference, so a later
                    // run finds errorLayout null and returns at once; any exception is swallowed.
                    View view2 = browserActivity.errorLayout;
                    if (view2 != null) {
                        view2.setVisibility(8);
                        ViewGroup viewGroup = (ViewGroup) browserActivity.errorLayout.getParent();
                        if (viewGroup != null) {
                            viewGroup.removeView(browserActivity.errorLayout);
                        }
                        // Cleared even when the layout had no parent, so the field never keeps a
                        // detached view.
                        browserActivity.errorLayout = null;
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 7:
                BrowserActivity browserActivity6 = BrowserActivity.instance;
                browserActivity.showDownloadScannerDialog();
                return;
            case 8:
                BrowserActivity browserActivity7 = BrowserActivity.instance;
                browserActivity.applyDarkMode();
                return;
            case 9:
                BrowserActivity browserActivity8 = BrowserActivity.instance;
                try {
                    // currentTitle is compared with tab ids here. The first tab whose tabId equals
                    // it is passed by id to o and then shown, and the field is cleared whether or
                    // not a match was found.
                    if (browserActivity.currentTitle != null) {
                        ArrayList<Tab> tabsCopy = browserActivity.tabManager.i();
                        int size = tabsCopy.size();
                        for (int i5 = 0; i5 < size; i5++) {
                            Tab remainingTab = tabsCopy.get(i5);
                            if (remainingTab.tabId.equals(browserActivity.currentTitle)) {
                                browserActivity.tabManager.o(remainingTab.tabId);
                                browserActivity.showTab(remainingTab);
                                break;
                            }
                        }
                        browserActivity.currentTitle = null;
                    }
                    // showWebContent runs only when animationsEnabled is set. updateTabUi always
                    // runs unless an earlier call threw, and any exception ends the step silently.
                    if (browserActivity.animationsEnabled) {
                        browserActivity.showWebContent();
                    }
                    browserActivity.updateTabUi();
                    return;
                } catch (Exception unused2) {
                    return;
                }
            case 10:
                // When the list in tabManager.b is empty, the home page is shown instead, and
                // currentTitle is left unchanged.
                if (((ArrayList) browserActivity.tabManager.b).size() == 0) {
                    browserActivity.showHomePage();
                    return;
                }
                // Uses the same id lookup as case 9, but the match is kept in tab rather than
                // shown at once; currentTitle is cleared either way.
                if (browserActivity.currentTitle != null) {
                    ArrayList<Tab> tabsCopy2 = browserActivity.tabManager.i();
                    int size2 = tabsCopy2.size();
                    int i7 = 0;
                    while (true) {
                        if (i7 >= size2) {
                            break;
                        }
                        Tab remainingTab2 = tabsCopy2.get(i7);
                        if (remainingTab2.tabId.equals(browserActivity.currentTitle)) {
                            browserActivity.tabManager.o(remainingTab2.tabId);
                            tab = remainingTab2;
                            break;
                        }
                        i7++;
                    }
                    browserActivity.currentTitle = null;
                }
                // Without a matching id, tab falls back to tabManager.c. If that is also null,
                // nothing is shown and updateTabUi is skipped.
                if (tab == null) {
                    tab = (Tab) browserActivity.tabManager.c;
                }
                if (tab != null) {
                    browserActivity.showTab(tab);
                    browserActivity.updateTabUi();
                    return;
                }
                return;
            case 11:
                BrowserActivity browserActivity10 = BrowserActivity.instance;
                browserActivity.checkForUpdates(false);
                browserActivity.initAdBlocking();
                return;
            case 12:
                BrowserActivity browserActivity11 = BrowserActivity.instance;
                try {
                    // hasPermission is consumed here: when it is set, it is cleared, and the
                    // WebView of the tab in tabManager.c has its cache mode set to LOAD_DEFAULT.
                    if (browserActivity.hasPermission) {
                        browserActivity.hasPermission = false;
                        TabManager tabManager = browserActivity.tabManager;
                        // A null tabManager, tab or WebView ends the step with the flag already
                        // cleared.
                        if (tabManager != null) {
                            tab = (Tab) tabManager.c;
                        }
                        if (tab != null) {
                            WebView webView = tab.webView;
                            if (webView != null) {
                                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception unused3) {
                    return;
                }
            case 13:
                // Place the overlay centred below adContainer, kept within the screen margins
                View view3 = browserActivity.adContainer;
                if (view3 != null && browserActivity.overlayView != null) {
                    int[] iArr = new int[2];
                    view3.getLocationOnScreen(iArr);
                    int i9 = iArr[0];
                    int i10 = iArr[1];
                    int width = browserActivity.adContainer.getWidth();
                    int height = browserActivity.adContainer.getHeight();
                    // The root view's screen offset is subtracted below, turning screen
                    // coordinates into coordinates relative to that root.
                    ViewGroup viewGroup2 = (ViewGroup) browserActivity.findViewById(16908290);
                    if (viewGroup2 != null) {
                        int[] iArr2 = new int[2];
                        viewGroup2.getLocationOnScreen(iArr2);
                        int width2 = browserActivity.overlayView.getWidth();
                        // A width of 0 means the overlay has no laid-out size yet, so it is
                        // measured to obtain a width.
                        if (width2 == 0) {
                            browserActivity.overlayView.measure(0, 0);
                            width2 = browserActivity.overlayView.getMeasuredWidth();
                        }
                        float density = browserActivity.getResources().getDisplayMetrics().density;
                        int i11 = browserActivity.getResources().getDisplayMetrics().widthPixels;
                        // Margin of 8 dp converted to pixels; for example, density 2.75 gives 22
                        // px.
                        int i12 = (int) (8.0f * density);
                        // Horizontal start that centres the overlay under adContainer. Example:
                        // container at x=100 with width 200 and overlay width 120 gives
                        // 100+100-60=140.
                        int i13 = i9 + (width / 2) - (width2 / 2);
                        // Clamps to the right margin first and then to the left, so an overlay
                        // wider than the screen minus both margins ends at the left margin.
                        // Example: screen 1080, margin 22, start 1000 and width 120 become
                        // 1080-120-22=938.
                        if (i13 + width2 > i11 - i12) {
                            i13 = (i11 - width2) - i12;
                        }
                        if (i13 < i12) {
                            i13 = i12;
                        }
                        // Container bottom plus 4 dp, measured from the root's top. Example:
                        // container top 300, root top 80, height 50 and density 2 give
                        // 300-80+50+8=278.
                        int i14 = ((i10 - iArr2[1]) + height + ((int) (density * 4.0f)));
                        // Only x subtracts the root's horizontal offset here, because y already
                        // had the root's vertical offset removed above.
                        browserActivity.overlayView.setX(i13 - iArr2[0]);
                        browserActivity.overlayView.setY(i14);
                        return;
                    }
                    return;
                }
                return;
            case 14:
                browserActivity.tabAdapter.notifyDataSetChanged();
                return;
            default:
                BrowserActivity browserActivity12 = BrowserActivity.instance;
                browserActivity.hideOverlay();
                return;
        }
    }
}
