/*
 * Runs the main screen of the download manager: a two-page ViewPager whose page 0 holds the queue
 * and page 1 the finished list, with a drawer, filter and favorites bars, a bottom navigation and
 * a context bar for selected items. Most screen state lives in static fields, such as the page,
 * type filter, sort mode, selection and views, which other classes read and write directly.
 * onCreate restores the page and filters from shared preferences, builds the views and posts
 * MainInitTask steps; onPause writes those values back. onResume re-applies locale and settings,
 * recreates the activity when language or theme changed, and otherwise rebuilds the filter lists
 * and starts a MainUpdateTask. Incoming links, page switches and download URIs are consumed by
 * handleIntentData from onCreate, onNewIntent and onResume. onDestroy tears down the native ads
 * and the update listener.
 */
package com.obdefen.manager.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import com.ads.control.AdManager;
import com.ads.control.AdmobHelp;
import com.ads.control.AppOpenAdShow;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.App;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.view.PillBottomNavigation;

import app.action2.DrawerToggleListener;
import app.action2.FileListItemClickListener;
import app.action2.LocaleChangeCallback;
import app.action2.MainInitTask;
import app.action2.MultiDialogClickListener;
import app.action2.PanelController;
import app.action2.ShimmerViews;
import app.action2.TouchScaleListener;
import app.action2.ValueHolder;
import app.ads.AutoRefreshTask;
import app.ads.NativeAdHelper;
import app.browser.MultiTypeHolder;
import app.drawer.DrawerMenu;
import app.drawer.FavoritesBar;
import app.drawer.FilterBar;
import app.drawer.MenuClickListener;
import app.drawer.NavItem;
import app.download2.AppHelpers;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.favorites.FavoriteEntry;
import app.pool.Pools;
import app.preference.PathPreference;
import app.util.UpdateController;
import app.util.AppUtils;
import app.util.DownloadUtils;
import app.util.InstallStateListener;
import app.util.ProgressCallback;
import app.util.UpdateResultListener;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Main activity and click handler for the context bar and the action buttons; the many public
 * static fields are its shared state with other classes, so changes to their meaning affect code
 * outside this class.
 */
@SuppressLint("StaticFieldLeak")
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the dying instance;
     * updateTitle and tintImageViews do nothing while it is null.
     */
    public static MainActivity instance;
    public static final ArrayList<MainActivity> instances = new ArrayList<>();

    private static final String TAG = "MainActivity";

    public static volatile boolean isSelectionActive = false;
    /**
     * Permissions requested on API 33 and above when any of them is not yet granted.
     */
    public final String[] permissions = new String[]{
            Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * Registered in onCreate with an empty callback, so the grant result is not acted on here.
     */
    public ActivityResultLauncher permissionLauncher;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press
     * within 2000 ms of it exits.
     */
    public long lastBackPress = 0L;
    public Toast toast;
    /**
     * Set to null at the start of onCreate and assigned once the layout is built; handleIntentData
     * only acts on the stat extra while it is non-null, and onResume finishes the activity when it
     * is still null.
     */
    public static ViewPager pager;
    public static PillBottomNavigation bottomNav;
    /**
     * sectionTitles and filterTypes are cleared and refilled by populateLists on every onResume;
     * updateTitle indexes filterTypes.
     */
    public static final ArrayList<Integer> sectionTitles = new ArrayList<>();
    public static final ArrayList<ValueHolder> filterTypes = new ArrayList<>();
    /**
     * One slot per page; onCreate clears both and each PageFragment stores itself at its position
     * when its view is created.
     */
    public static final PageFragment[] fragments = new PageFragment[2];
    /**
     * Theme setting captured before setTheme in onCreate: 0 gives the light style, 1 the dark
     * style, and 2 follows the system night mode; onResume compares it with the current setting to
     * decide on recreate.
     */
    public int theme;
    /**
     * Language code in force when the activity was created; onResume recreates the activity when
     * the selected language no longer equals it.
     */
    public String savedIdentity;

    public TextView queueBottomText, finishedBottomText;
    public ImageView queueIcon, finishedIcon;
    public RelativeLayout queueButton;
    public RelativeLayout finishedButton;
    public ImageButton addButton, browserButton, settingsButton, exitButton;
    public DrawerMenu drawerMenu;
    public static FilterBar filterBar;
    public FavoritesBar favoritesBar;
    public DrawerToggleListener drawerToggle;

    /**
     * fullFlag is the current page (0 queue, 1 finished); the four values are read from
     * preferences keys ACT_FULL, ACT_TYPE, ACT_CATS and ACT_SORT in onCreate, with defaults 0, 7,
     * -1 and 4, and written back in onPause.
     */
    public static volatile int fullFlag = 0,
            categories = 0,
            sortMode = 0,
            typeFilter = 0;

    /**
     * Context bar holding the remove, restart, edit, move down and move up buttons; clearSelection
     * hides it.
     */
    public static RelativeLayout contextMenu = null;
    public static Animation contextAnimation;

    /**
     * isStarted is set in onCreate; isResumed is true between onResume and onPause; isReloading is
     * set in onResume just before the list load starts.
     */
    public static volatile boolean isStarted = false, isResumed = false, isReloading = false;
    /**
     * True only when the restored categories value is 0, so the default of -1 leaves it false.
     */
    public static boolean hasCategories = false;

    /**
     * Set to null at each onResume; while null, refreshAdapters notifies neither this adapter nor
     * the pager adapter.
     */
    public static TransferListAdapter listAdapter = null;

    public static Toolbar toolbar;
    public static TextView titleView;
    public static TextView subtitleView;

    public static androidx.appcompat.app.ActionBar actionBar = null;
    public static androidx.appcompat.view.ActionMode actionMode = null;
    public static MenuItem searchItem = null;

    public static DownloadTask currentTask = null;
    public static DrawerLayout drawerLayout = null;
    public static View drawerView = null;
    public static MainPagerAdapter pagerAdapter = null;
    /**
     * FALSE when the layout contains a drawer_layout view, TRUE otherwise.
     */
    public static Boolean isWideLayout;
    /**
     * A nonzero value lets onCreateOptionsMenu show the search item, and a positive value adds the
     * select-all entry in showMenu.
     */
    public static int selectedCount = 0;
    public static String selectedKey = null;

    // Items currently selected in the list for the context actions
    public static ArrayList<DownloadTask> selectedItems = new ArrayList<>();
    public static TextView finishedBadge;
    public static TextView queueBadge;

    /**
     * When non-null, used for request code 9002 results, the resume-time update check, and
     * listener release in onDestroy.
     */
    public UpdateController updateManager;
    /**
     * List-load task started in each onResume; onPause cancels it and onDestroy cancels and clears
     * it.
     */
    public MainUpdateTask loadTask;

    /**
     * Pending-download fields are cleared in onCreate and by resetState; updateTitle appends
     * pendingName to the title on page 1 while hasPendingDownload is true.
     */
    public static String pendingUrl = null;
    public static String pendingName = null;
    public static boolean hasPendingDownload = false;


    /**
     * Synchronized on the class so calls from different threads notify one at a time; the pager
     * adapter is only notified when the list adapter exists.
     */
    public static synchronized void refreshAdapters() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();

            if (pagerAdapter != null)
                pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does not refresh the lists itself, so callers such as onBackPressed call refreshAdapters
     * afterwards to redraw items that are no longer selected.
     */
    public static void clearSelection() {
        selectedItems.clear();

        if (contextMenu != null)
            contextMenu.setVisibility(View.GONE);

        if (actionMode != null)
            actionMode.finish();
    }


    /**
     * Depth-first search that returns the first descendant whose class name contains
     * ActionBarContextView or ActionMode, checking each child before its own children; any
     * exception, including a null root, ends the search with null.
     */
    public static View findActionMode(ViewGroup vg) {
        try {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child == null) continue;

                String name = child.getClass().getName();
                if (name.contains("ActionBarContextView") || name.contains("ActionMode"))
                    return child;

                if (child instanceof ViewGroup) {
                    View r = findActionMode((ViewGroup) child);
                    if (r != null) return r;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    // Tags every pooled holder's thread-local with this activity's name
    public static void initThreadLocals() {
        // Sets the calling thread's value of each pooled holder's ThreadLocal; other threads keep
        // their own values, and an empty pool only reaches the log call.
        MultiTypeHolder[] holders = Pools.poolArray;

        for (MultiTypeHolder holder : holders) {
            ((ThreadLocal) holder.target).set("MainActivity");
        }

        MultiTypeHolder.logEvent();
    }


    /**
     * Builds the toolbar title from typeFilter and the pending download name; it returns without a
     * change when there is no drawer layout, so in the wide layout the title set in onCreate stays
     * in place.
     */
    public static void updateTitle() {
        if (drawerLayout == null || instance == null) return;

        try {
            // Map the saved type filter to its title index
            int filterIndex = (typeFilter == 7) ? 0 : (typeFilter == 8 ? 8 : typeFilter + 1);

            // typeFilter 6 maps to index 7 (images) and typeFilter -1 to index 0 (all); a value
            // that maps outside the nine entries, or a list not yet filled by populateLists,
            // leaves the title unchanged.
            if (filterIndex < 0 || filterIndex >= filterTypes.size()) return;

            ValueHolder filterValue = filterTypes.get(filterIndex);
            if (filterValue == null) return;

            String title = instance.getString(filterValue.value);

            // Show pending download filename before it starts
            if (hasPendingDownload && pendingName != null && fullFlag == 1) {
                title += " (" + pendingName + ")";
            }

            // titleView copies the action bar's title after it is set, so the two always show the
            // same text; subtitleView gets the same string independently.
            if (actionBar != null) {
                actionBar.setTitle(title);
                if (titleView != null) {
                    titleView.setText(actionBar.getTitle());
                }
            }

            if (subtitleView != null) {
                subtitleView.setText(title);
            }
        } catch (Throwable ignored) {
        }
    }

    // reset pending download state
    public final void resetState() {
        pendingUrl = null;
        pendingName = null;
        hasPendingDownload = false;

        refreshAdapters();
        updateTitle();

        if (favoritesBar != null) {
            favoritesBar.selectedTag = null;
            favoritesBar.updateChipStyles();
        }
    }

    // handle intent to capture download from browser without showing dialog
    public final void handleIntentData() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                Log.d(TAG, "getIntentData: intent is null");
                return;
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {

                String deepLink = intent.getStringExtra("deep_link");
                String link = intent.getStringExtra("link");

                if (deepLink != null && !deepLink.trim().isEmpty()) {
                    Log.d(TAG, "FCM deep_link received: " + deepLink);

                    // Both extras are removed before launching so the onResume call that follows
                    // does not open the link a second time.
                    intent.removeExtra("deep_link");
                    intent.removeExtra("link");

                    try {
                        Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.trim()));
                        // Restricting the view intent to this package means only this app's own
                        // components can take the deep link; the plain link branch has no such
                        // restriction.
                        openLink.setPackage(getPackageName());
                        openLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(openLink);
                    } catch (Exception e) {
                        Log.e(TAG, "Error opening deep_link: " + deepLink, e);
                    }
                    // The stat extra and data URI remain on the intent and are handled by the next
                    // call, typically the one from onResume.
                    return;

                } else if (link != null && !link.trim().isEmpty()) {
                    Log.d(TAG, "FCM link received: " + link);

                    intent.removeExtra("deep_link");
                    intent.removeExtra("link");

                    try {
                        Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()));
                        openLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(openLink);
                    } catch (Exception e) {
                        Log.e(TAG, "Error opening link: " + link, e);
                    }
                    return;
                }
            }

            if (intent.hasExtra("stat")) {

                // A missing or non-int value reads as -1, which matches neither branch below.
                int stat = intent.getIntExtra("stat", -1);

                // The stat extra is removed only when it is acted on and pager exists. If pager is
                // still null, or the value is neither 0 nor 1, the extra stays for the next call.
                // fullFlag is set first: on a cold start the page's fragment doesn't exist yet, so the
                // page listener keeps the old page, and onResume returns the pager to fullFlag.
                if (stat == 1 && pager != null) {
                    fullFlag = 1;
                    pager.setCurrentItem(1);
                    intent.removeExtra("stat");
                }

                if (stat == 0 && pager != null) {
                    fullFlag = 0;
                    pager.setCurrentItem(0);
                    intent.removeExtra("stat");
                }
            }

            // Only a data URI whose host is download is taken; its url query parameter must be
            // present for the editor to open.
            Uri uri = intent.getData();
            Log.d(TAG, "getIntentData called - uri: " + uri);
            if (uri == null || !"download".equals(uri.getHost())) return;

            String url = uri.getQueryParameter("url");
            uri.getQueryParameter("app_thumbnail");
            uri.getQueryParameter("app_name");
            uri.getQueryParameter("app_version");
            uri.getQueryParameter("app_size");
            // With no url the data stays on the intent, so each later call returns here again.
            if (url == null) return;
            Log.d(TAG, "getIntentData: Processing download - " + url);
            // The editor reads the url and app_name query parameters from the data URI.
            AppUtils.startIntentThread(new Intent(AppUtils.appContext, DownloadEditor.class).setData(uri));
            // Clearing the data keeps onResume and later calls from opening the editor a second
            // time for the same URI.
            intent.setData(null);

            Log.d(TAG, "Intent data captured successfully");
        } catch (Exception e) {
            Log.e(TAG, "getIntentData error: " + e.getMessage(), e);
        }
    }

    // setup bottom navigation
    public final void setupBottomNav() {
        bottomNav = findViewById(R.id.pill_bottom_nav);

        // The layout may lack this view; nothing is added and no listeners are set in that case.
        if (bottomNav == null) {
            return;
        }

        bottomNav.addActionItem(new NavItem(getString(R.string.exit), R.id.action_exit, R.drawable.menu_exit, false));
        bottomNav.addActionItem(new NavItem(getString(R.string.settings), R.id.action_pref, R.drawable.ic_settings, false));
        bottomNav.addActionItem(new NavItem(getString(R.string.browser), R.id.action_brow, R.drawable.menu_brow, false));
        bottomNav.addActionItem(new NavItem(getString(R.string.add), R.id.action_add, R.drawable.ic_svg_add5, false));
        bottomNav.addActionItem(new NavItem(getString(R.string.queue), R.id.action_que, R.drawable.stat_start_big, true));
        bottomNav.addActionItem(new NavItem(getString(R.string.finished), R.id.action_fin, R.drawable.stat_success, true));
        bottomNav.addActionItem(new NavItem(getString(R.string.list), R.id.action_list, R.drawable.menu_list, false));

        // Selection Items
        bottomNav.addNavItem(new NavItem(getString(R.string.remove), R.id.contex_remove, R.drawable.menu_remove, false));
        bottomNav.addNavItem(new NavItem(getString(R.string.restart), R.id.contex_anew, R.drawable.ic_restart, false));
        bottomNav.addNavItem(new NavItem(getString(R.string.edit), R.id.contex_edit, R.drawable.menu_edit, false));
        bottomNav.addNavItem(new NavItem(getString(R.string.move_down), R.id.contex_down, R.drawable.menu_down, false));
        bottomNav.addNavItem(new NavItem(getString(R.string.move_up), R.id.contex_up, R.drawable.menu_up, false));

        // Default selection: reset the selection state and hide the tab items' views
        PillBottomNavigation nav = bottomNav;
        nav.pendingSelection = 4;
        nav.selectedIndex = -1;
        nav.indicatorSuppressed = false;
        // Only entries with a built container and showLabel true are hidden and reset to full
        // scale, full alpha and zero progress; other entries are left as they are.
        ArrayList items = nav.navTabs;
        for (Object entry : items) {
            NavItem navItem = (NavItem) entry;
            View itemView = navItem.container;
            if (itemView != null && navItem.showLabel) {
                itemView.setVisibility(View.GONE);
                navItem.container.setScaleX(1.0f);
                navItem.container.setAlpha(1.0f);
                navItem.progress = 0.0f;
            }
        }
        // The fields above were set directly rather than through methods, so a layout pass is
        // requested to apply them.
        nav.requestLayout();

        // Selection-item clicks are handed to a LocaleChangeCallback bound to this activity;
        // action-item clicks get a listener that does nothing.
        bottomNav.setOnNavItemClickListener(new LocaleChangeCallback(this));

        bottomNav.setOnActionItemClickListener(index -> {
        });
    }


    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerLayout != null && drawerToggle != null) {
            try {
                drawerToggle.delegate.getThemeUpIndicator();
                drawerToggle.syncState();
            } catch (Throwable ignored) {
            }
        }
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for 9002 are only logged, plus a toast on cancel, and only while an update
        // manager exists.
        if (updateManager != null && requestCode == 9002) {
            if (resultCode == RESULT_OK) {
                Log.d("UpdateManager", "Update flow completed successfully");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("UpdateManager", "User canceled the update");
                AppUtils.showToast((Activity) updateManager.activity, R.string.update_canceled_by_user);
            } else {
                String result = "Update flow failed! Result code: ";
                Log.d("UpdateManager", result + resultCode);
            }
        }
        final int REQUEST_FOLDER_SAF = 2001;

        if (requestCode == REQUEST_FOLDER_SAF) {

            boolean saved = false;

            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri treeUri = data.getData();

                if (treeUri != null) {
                    try {
                        // Taking the persistable grant keeps read and write access to the chosen
                        // folder after restarts; if it throws, saved stays false and the waiting
                        // callback is told the request was cancelled.
                        getContentResolver().takePersistableUriPermission(
                                treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );

                        Log.d("LegacyFolderAccess", "Folder URI granted and persisted: " + treeUri);

                        Log.d("LegacyFolderAccess", "Folder access granted: " + treeUri);
                        saved = true;

                    } catch (Exception e) {
                        Log.e("LegacyFolderAccess", "Failed to take permission: " + e.getMessage());
                    }
                }
            }

            // The waiting callback is fired once, with onComplete or onCancelled, and then
            // cleared, so a later 2001 result with no new request does nothing.
            ProgressCallback cb = DownloadUtils.pendingCallback;

            if (cb != null) {
                if (saved) {
                    cb.onComplete();
                } else {
                    cb.onCancelled();
                }

                DownloadUtils.pendingCallback = null;
            }

            // show toast
            if (saved) {
                AppUtils.showToast(this, R.string.folder_access_granted);
            }
        }

        if (requestCode == 1001 || requestCode == 1002) {
            // The chosen folder is written only while the path dialog is on screen; onPickerResult
            // below still receives every 1001 or 1002 result.
            if (PathPreference.dialog != null && PathPreference.dialog.isShowing()) {

                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        try {
                            getContentResolver().takePersistableUriPermission(
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            );
                        } catch (Exception ignored) {
                        }

                        String uriStr = uri.toString();

                        String folder = null;

                        // Primary-storage trees become a plain path: a tree whose last segment is
                        // primary:Download/Files gives /storage/emulated/0/Download/Files, and a
                        // bare primary: root gives an empty folder, so Download/TDM is used
                        // instead.
                        if (uriStr.contains("primary%3A") || uriStr.contains("primary:")) {
                            folder = uri.getLastPathSegment();

                            if (folder != null && folder.contains(":")) {
                                folder = folder.substring(folder.indexOf(":") + 1);
                            }

                            if (folder == null || folder.isEmpty()) {
                                folder = "Download/TDM";
                            }

                            PathPreference.pendingPath = "/storage/emulated/0/" + folder;

                        } else {
                            // Trees on any other volume are kept as the URI string behind a SAF:
                            // prefix.
                            PathPreference.pendingPath = "SAF:" + uriStr;
                        }

                        if (PathPreference.pathLabel != null) {
                            // Falls back to the raw stored path when no display form can be
                            // resolved.
                            String real = PathPreference.resolveDisplayPath(PathPreference.pendingPath);
                            PathPreference.pathLabel.setText(real != null ? real : PathPreference.pendingPath);
                        }
                        if (PathPreference.pathList != null) {
                            PathPreference.pathList.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Runs for both codes whatever the result code, so cancels also reach the preference,
            // and the drawer's folder entry is refreshed afterwards.
            PathPreference.onPickerResult(requestCode, resultCode, data);
            if (drawerMenu != null) {
                drawerMenu.updateDownloadFolder();
            }
        }
    }


    @Override
    public final void onBackPressed() {
        if (!selectedItems.isEmpty()) {
            // clear any selections and do not exit
            clearSelection();
            refreshAdapters();
        } else if (lastBackPress + 2000 > System.currentTimeMillis()) {
            // cancel toast if any and exit
            if (toast != null) toast.cancel();

            // Errors from the default back handling are swallowed.
            try {
                super.onBackPressed();
            } catch (Throwable ignored) {
            }
        } else {
            // show toast and save back time, a second press within 2 sec exits
            toast = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
            toast.show();
            lastBackPress = System.currentTimeMillis();
        }
    }


    @Override
    public void onClick(View click) {
        int id = click.getId();
        if (id == R.id.contex_remove) {
            AppHelpers.showDialog(3);
        } else if (id == R.id.contex_anew) {
            AppHelpers.showDialog(4);
        } else if (id == R.id.contex_edit) {
            // Only the first selected item is edited; when openEditor returns false a forbidden
            // status is shown, and the selection is cleared in either case.
            if (!selectedItems.isEmpty() && !selectedItems.get(0).openEditor()) {
                AppUtils.showStatusRes(R.string.forbidden);
            }
            clearSelection();
        } else if (id == R.id.contex_down) {
            // When sortMode is 5 the directions are swapped, so the down button calls moveUp and
            // the up button calls moveDown; the selection stays, so the same items can be moved
            // again.
            if (sortMode == 5)
                DownloadQuery.moveUp(fullFlag, typeFilter, selectedItems, false);
            else
                DownloadQuery.moveDown(fullFlag, typeFilter, selectedItems, false);
            // The new order is saved for the moved items before the lists are redrawn.
            AppHelpers.saveLinks(selectedItems);

            refreshAdapters();
        } else if (id == R.id.contex_up) {
            if (sortMode == 5)
                DownloadQuery.moveDown(fullFlag, typeFilter, selectedItems, false);
            else
                DownloadQuery.moveUp(fullFlag, typeFilter, selectedItems, false);
            AppHelpers.saveLinks(selectedItems);

            refreshAdapters();
        } else if (id == R.id.action_add) {
            // The editor is opened with position -1 and the FROM_PLUS_BUTTON flag set.
            AppUtils.startIntentThread(new Intent(AppUtils.appContext, DownloadEditor.class).putExtra("pos", -1).putExtra("FROM_PLUS_BUTTON", true));
        } else if (id == R.id.action_pref) {
            AppUtils.startIntentThread(new Intent(AppUtils.appContext, SettingsPref.class));
        } else if (id == R.id.action_brow) {
            AppUtils.startIntentThread(new Intent(AppUtils.appContext, BrowserActivity.class));
        } else if (id == R.id.action_exit) {
            AppHelpers.showDialog(8);
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // appContext is set only once per process; later activities reuse it.
        if (AppUtils.appContext == null) {
            AppUtils.appContext = getApplicationContext();
        }

        // Apply saved locale first
        String selectedLang = DownloadUtils.getSelectedLanguage(this);
        DownloadUtils.applyLocale(this, selectedLang);
        savedIdentity = DownloadUtils.getSelectedLanguage(this);

        // Apply theme preference before super.onCreate
        SettingsPref.applyTheme();
        theme = SettingsPref.theme;

        // Resolve AUTO to LIGHT or DARK based on system uiMode
        int resolvedTheme = theme;
        // A theme setting of 2 follows the system: night mode gives 1, otherwise 0, and only 0
        // picks the light style.
        if (resolvedTheme == 2) {
            int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            resolvedTheme = (uiMode == Configuration.UI_MODE_NIGHT_YES) ? 1 : 0;
        }
        setTheme(resolvedTheme == 0 ? R.style.ThemeLightMain : R.style.ThemeBlackMain);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdManager.getInstance(this).preloadCriticalAds(this);

        // --- Reset state when new intent arrives ---
        // A pager left by an earlier instance is gone: the stat extra waits for this one's.
        pager = null;
        pendingUrl = null;
        pendingName = null;
        hasPendingDownload = false;

        // Set before handleIntentData and the init tasks, since the static helpers return early
        // while instance is null.
        instance = this;

        // --- Capture data from browser intent ---
        handleIntentData();

        // Posted on this thread's looper to run 100 ms later, after onCreate has finished building
        // the views.
        new Handler().postDelayed(new MainInitTask(this, 2), 100L);

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                });

        // POST_NOTIFICATIONS exists only from API 33, so older versions skip the check; one
        // missing permission requests the whole array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasPermission = true;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }
            if (!hasPermission) {
                permissionLauncher.launch(permissions);
            }
        }

        try {
            // Storage permissions are requested under code 1000 when either one is denied.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        1000);
            }

            titleView = findViewById(R.id.titleTextView);
            subtitleView = findViewById(R.id.subtitleTextView);

            toolbar = findViewById(R.id.main_toolbar);

            MainActivity.toolbar = findViewById(R.id.main_toolbar);

            if (MainActivity.toolbar != null) {
                setSupportActionBar(MainActivity.toolbar);
                subtitleView.setText(MainActivity.toolbar.getSubtitle());
            }

            // Cache default user agent for the application lifecycle to avoid expensive WebView lookups
            if (AppUtils.cachedUserAgent == null) {
                try {
                    AppUtils.cachedUserAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
                } catch (Throwable e) {
                    AppUtils.cachedUserAgent = AppUtils.getUserAgents()[0];
                }
            }

            // Step 3 runs on a new background thread, unlike the other steps, which run on the
            // main looper.
            new Thread(new MainInitTask(this, 3)).start();

            new Handler().postDelayed(new MainInitTask(this, 4), 100L);

            //START - Restore Activity Inputs Data
            SharedPreferences save = AppUtils.appContext.getSharedPreferences(AppUtils.appContext.getPackageName() +
                    "_preferences", Context.MODE_PRIVATE);
            // On a fresh install this gives page 0, typeFilter 7 (title all), categories -1 and
            // sortMode 4.
            fullFlag = save.getInt("ACT_FULL", 0);
            typeFilter = save.getInt("ACT_TYPE", 7);
            categories = save.getInt("ACT_CATS", -1);
            sortMode = save.getInt("ACT_SORT", 4);
            isStarted = true;
            // Both page slots are emptied so references from an earlier instance are dropped; they
            // are refilled as the new PageFragments create their views.
            fragments[0] = null;
            fragments[1] = null;
            hasCategories = (categories == 0);
            searchItem = null;
            selectedKey = null;
            getResources().getColor(SettingsPref.resolveThemeMode(instance) == 0 ? R.color.light_accent : R.color.accent_dark);
            getResources().getColor(SettingsPref.resolveThemeMode(instance) == 0 ? R.color.light_drawer_child_text : R.color.black_drawer_child_text);
            // ShimmerViews receives an inflated empty item view, the screen density and the
            // display width in pixels.
            ShimmerViews.anchorView = getLayoutInflater()
                    .inflate(R.layout.item_empty, null);
            Display d = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            ShimmerViews.progress = metrics.density;
            Point size = new Point();
            d.getSize(size);
            ShimmerViews.width = size.x;

            //START - Create Context Menu
            contextMenu = findViewById(R.id.act_contex);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                }
            });

            if (contextMenu != null) {
                // Any failure while tinting or wiring the context bar logs, finishes the activity
                // and returns from onCreate.
                try {
                    contextMenu.setBackgroundResource(SettingsPref.resolveThemeMode(instance) == 0 ? R.color.light_contex_background : R.color.black_contex_background);
                    ((ImageView) contextMenu.findViewById(R.id.contex_remove_icon)).setColorFilter(
                            ContextCompat.getColor(this, SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    ((ImageView) contextMenu.findViewById(R.id.contex_anew_icon)).setColorFilter(
                            ContextCompat.getColor(this, SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    ((ImageView) contextMenu.findViewById(R.id.contex_edit_icon)).setColorFilter(
                            ContextCompat.getColor(this, SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    ((ImageView) contextMenu.findViewById(R.id.contex_down_icon)).setColorFilter(
                            ContextCompat.getColor(this, SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    ((ImageView) contextMenu.findViewById(R.id.contex_up_icon)).setColorFilter(
                            ContextCompat.getColor(this, SettingsPref.resolveThemeMode(instance) == 0 ? R.color.colorTint_Light_gery : R.color.colorTint_Dark),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    contextMenu.findViewById(R.id.contex_remove).setOnClickListener(this);
                    contextMenu.findViewById(R.id.contex_anew).setOnClickListener(this);
                    contextMenu.findViewById(R.id.contex_edit).setOnClickListener(this);
                    contextMenu.findViewById(R.id.contex_down).setOnClickListener(this);
                    contextMenu.findViewById(R.id.contex_up).setOnClickListener(this);

                    contextAnimation = AnimationUtils.loadAnimation(instance, R.anim.contex);
                    contextMenu.setAnimation(contextAnimation);
                } catch (Throwable err) {
                    Log.e(TAG, "Contex initialization error: " + err.getMessage(), err);
                    err.printStackTrace();
                    finish();
                    return;
                }
            }

            //END - Create Context Menu
            //START - Config Action Bar
            actionBar = getSupportActionBar();

            if (actionBar != null) {
                try {
                    actionBar.setDisplayShowTitleEnabled(false);
                } catch (Throwable ignored) {
                }
            }

            // The presence of drawer_layout decides the layout mode: with it the home button shows
            // the menu icon, without it the wide layout is assumed.
            if (findViewById(R.id.drawer_layout) != null) {
                isWideLayout = Boolean.FALSE;
                drawerLayout = findViewById(R.id.drawer_layout);
                if (actionBar != null) {
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24);
                }
            } else {
                isWideLayout = Boolean.TRUE;
            }

            // Add Click Listeners to all buttons
            addButton = findViewById(R.id.action_add);
            browserButton = findViewById(R.id.action_brow);
            settingsButton = findViewById(R.id.action_pref);
            exitButton = findViewById(R.id.action_exit);

            // These four buttons must exist in the layout; a missing one throws here and the outer
            // catch finishes the activity.
            settingsButton.setOnClickListener(this);
            browserButton.setOnClickListener(this);
            exitButton.setOnClickListener(this);
            addButton.setOnClickListener(this);

            tintActionButtons();

            finishedIcon = findViewById(R.id.action_fin_icon);
            queueIcon = findViewById(R.id.action_que_icon);

            queueBottomText = findViewById(R.id.tvQuBottom);
            finishedBottomText = findViewById(R.id.tvFinBottom);
            finishedButton = findViewById(R.id.action_fin);
            queueButton = findViewById(R.id.action_que);

            finishedBadge = findViewById(R.id.action_fin_badge);
            queueBadge = findViewById(R.id.action_que_badge);

            // Marks tab 0, the queue, as selected.
            updateBottomTabs(0);


            //START - Set Drawer Layout If Not Large Display
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawerLayout = drawer;
            // The toggle is only created when there is a drawer; the wide layout gets a fixed
            // queue title instead, which updateTitle leaves alone because it returns when there is
            // no drawer.
            if (drawerLayout != null) {
                drawerToggle = new DrawerToggleListener(this, drawerLayout);

                actionBar.setDisplayHomeAsUpEnabled(true);

                drawerLayout.setDrawerListener(drawerToggle);
                drawerView = findViewById(R.id.drawer_relative);
                drawerView.setBackgroundResource(SettingsPref.resolveThemeMode(instance) == 0 ? R.color.light_drawer_background : R.color.black_drawer_background);
            } else {
                actionBar.setTitle(R.string.queue);
            }

            //END - Config Action Bar
            typeFilter = typeFilter;

            // Runs after the drawer lookup because updateTitle does nothing without a drawer
            // layout.
            updateTitle();

            // Initialize Filter Bar
            View placeholder = findViewById(R.id.filter_bar);

            if (placeholder != null) {
                PanelController panelController = new PanelController(this);
                filterBar = new FilterBar(this, placeholder, panelController);
                // The filter bar starts on the page restored from preferences.
                filterBar.setTab(fullFlag);
            }

            // Initialize the Favorites Bar
            View favPlaceholder = findViewById(R.id.favorites_bar);
            if (favPlaceholder != null) {
                PanelController panelController = new PanelController(this);
                favoritesBar = new FavoritesBar(this, favPlaceholder, panelController);
            }
            // This local view shadows the static drawerLayout field; DrawerMenu is built on the
            // drawer's content panel and gets four separate callback objects.
            View drawerLayout = findViewById(R.id.drawer_relative);

            // Initialize DrawerMenu
            if (drawerLayout != null) {
                drawerMenu = new DrawerMenu(this, drawerLayout);

                drawerMenu.languageCallbacks = new LocaleChangeCallback(this);
                drawerMenu.themeCallbacks = new LocaleChangeCallback(this);
                drawerMenu.downloadCallbacks = new LocaleChangeCallback(this);
                drawerMenu.speedCallbacks = new LocaleChangeCallback(this);
            }

            setupBottomNav();

            // The adapter must be set before step 0 runs and before the page listener is added.
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            pager = findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);

            new Handler().post(new MainInitTask(this, 0));

            pager.addOnPageChangeListener(new MainPageChangeListener(this));

            new Handler().postDelayed(new MainInitTask(this, 1), 100L);

            // The rate dialog opens only when the stored count is exactly 8; any other value,
            // including larger ones, skips it.
            int appLaunches = android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getInt("RATE_APP1", 0);
            if (appLaunches == 8)
                AppHelpers.showDialog(6);

            RelativeLayout adLayout = findViewById(R.id.adLayout);

        } catch (Throwable e) {
            Log.e(TAG, "onCreate error: " + e.getMessage(), e);
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Icons get 60% white on the dark theme or 60% black otherwise (alpha 0x99 is 153 of 255), the
     * exit button a solid red, and each button gets a TouchScaleListener built with the green
     * color and its own icon color; buttons missing from the layout are skipped.
     */
    public final void tintActionButtons() {
        int selectedColor = ContextCompat.getColor(this, R.color.green);
        boolean isDarkTheme = SettingsPref.resolveThemeMode(this) == 1;
        int defaultColor = isDarkTheme ? 0x99FFFFFF : 0x99000000;
        int warningColor = 0xFFAA3333;

        View[] buttons = {exitButton, settingsButton, browserButton, addButton, findViewById(R.id.action_list)};

        for (View btn : buttons) {
            if (btn != null) {
                int iconColor;
                if (btn.getId() == R.id.action_exit) {
                    iconColor = warningColor;
                } else {
                    iconColor = defaultColor;
                }
                if (btn instanceof ImageButton) {
                    ((ImageButton) btn).setColorFilter(iconColor);
                } else if (btn instanceof ImageView) {
                    ((ImageView) btn).setColorFilter(iconColor);
                }
                btn.setOnTouchListener(new TouchScaleListener(selectedColor, iconColor));
            }
        }

    }

    /**
     * Recursively applies an SRC_IN color filter to every ImageView under root; a root that is not
     * a ViewGroup is left untouched, and nothing happens while no activity instance exists.
     */
    public static void tintImageViews(int color, View root) {
        if (instance == null) return;
        try {
            if (root instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) root;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } else if (child instanceof ViewGroup) {
                        tintImageViews(color, child);
                    }
                }
            }
        } catch (Exception e) {
            // Silently ignore to prevent crash if activity state changes during recursion
        }
    }

    /**
     * The icon is wrapped before tinting so the tint takes effect on older versions as well, then
     * set back on the item; items without an icon are left unchanged.
     */
    public static void tintMenuIcon(int color, MenuItem item) {
        if (item == null) return;
        Drawable d = item.getIcon();
        if (d != null) {
            d = androidx.core.graphics.drawable.DrawableCompat.wrap(d);
            androidx.core.graphics.drawable.DrawableCompat.setTint(d, color);
            item.setIcon(d);
        }
    }


    @Override
    public final void onDestroy() {
        // Cancel async list-update task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A newer instance may already have replaced instance, in which case it is left in place.
        if (instance == this) instance = null;

        // Destroy all native ads safely
        NativeAdHelper helper = NativeAdHelper.getInstance(this);
        HashMap adsByIndex = helper.adsByIndex;
        Handler mainHandler = helper.mainHandler;
        ArrayList ads = helper.ads;

        Log.d("NativeAdHelper", "[NATIVE_DESTROY] Destroying NativeAdHelper, cleaning up " + (ads != null ? ads.size() : 0) + " ads");

        //  mark inactive to block scheduled/ongoing callbacks
        helper.adsEnabled = false;
        helper.loading = false;
        helper.bottomSheetLoading = false;
        helper.inForeground = false;

        // Cancel any scheduled callbacks and remove handler callbacks
        if (mainHandler != null) {
            AutoRefreshTask loadTask = helper.loadTask;
            if (loadTask != null) {
                mainHandler.removeCallbacks(loadTask);
                helper.loadTask = null;
            }

            AutoRefreshTask refreshTask = helper.refreshTask;
            if (refreshTask != null) {
                mainHandler.removeCallbacks(refreshTask);
                helper.refreshTask = null;
            }

            // Remove any pending messages as well
            mainHandler.removeCallbacksAndMessages(null);
        }

        if (adsByIndex != null) {
            for (NativeAdView adView : (Set<NativeAdView>) adsByIndex.keySet()) {
                if (adView != null) {
                    try {
                        if (adView.getParent() != null) {
                            ViewParent parent = adView.getParent();
                            // AdapterView does not support removeView and throws, so ad views
                            // inside one are left attached.
                            if (parent instanceof AdapterView) {
                                Log.d("NativeAdHelper", "[NATIVE_CLEANUP] Skip removeView() - parent is AdapterView");
                            } else if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(adView);
                            }
                        }
                        adView.setHeadlineView(null);
                        adView.setBodyView(null);
                        adView.setCallToActionView(null);
                        adView.setIconView(null);
                        adView.setAdvertiserView(null);
                        adView.setStarRatingView(null);
                        adView.setMediaView(null);

                        // The parent is read again because the view may have just been detached
                        // above.
                        if (!(adView.getParent() instanceof AdapterView)) {
                            adView.removeAllViews();
                        }
                    } catch (Exception e) {
                        Log.e("NativeAdHelper", "[NATIVE_CLEANUP] Error cleaning up ad view: " + e.getMessage());
                    }
                }
            }
            // Cleared after the loop, since clearing the map while iterating its key set would
            // throw.
            adsByIndex.clear();
        }

        if (ads != null) {
            for (Object entry : ads) {
                NativeAd ad = (NativeAd) entry;
                if (ad != null) {
                    try {
                        ad.destroy();
                    }
                    catch (Exception destroyEx) {
                        Log.e("NativeAdHelper", "[NATIVE_DESTROY] Error destroying native ad: " + destroyEx.getMessage());
                    }
                }
            }
            ads.clear();
        }

        // Destroy bottomSheet primary/secondary ads independently
        NativeAd primaryAd = helper.primaryAd;
        if (primaryAd != null) {
            try {
                primaryAd.destroy();
            } catch (Exception e) {
                Log.e("NativeAdHelper", "[NATIVE_DESTROY] Error destroying bottomSheet primary ad: " + e.getMessage());
            }
            helper.primaryAd = null;
        }

        NativeAd secondaryAd = helper.secondaryAd;
        if (secondaryAd != null) {
            try {
                secondaryAd.destroy();
            } catch (Exception e) {
                Log.e("NativeAdHelper", "[NATIVE_DESTROY] Error destroying bottomSheet secondary ad: " + e.getMessage());
            }
            helper.secondaryAd = null;
        }

        // Clear references to allow GC
        helper.listener = null;
        helper.adsController = null;
        AdmobHelp.getInstance().destroyBanner();
        UpdateController manager = updateManager;
        if (manager != null) {
            // Remove our listener to avoid leaking the activity
            InstallStateListener listener = (InstallStateListener) manager.installListener;
            app.update.UpdateClient playUpdateManager = manager.updateClient;
            if (playUpdateManager != null && listener != null) {
                Log.d("UpdateManager", "Cleaning up update manager");
                try {
                    // The release runs while holding the client's monitor, so it cannot overlap
                    // other blocks synchronized on the same client.
                    synchronized (playUpdateManager) {
                        playUpdateManager.release(listener);
                    }
                } catch (Exception e) {
                    Log.e("UpdateManager", "Error unregistering listener", e);
                }
            }
        }

        super.onDestroy();

    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Show "More" (Rate/Feedback)
        MenuItem moreItem = menu.findItem(R.id.btnMore);
        searchItem = menu.findItem(R.id.menu_search);
        if (moreItem != null) {
            moreItem.setVisible(true);
            tintMenuIcon(SettingsPref.resolveThemeMode(this) == 1 ? 0x99FFFFFF : 0x99000000, moreItem);
        }

        SearchView search;

        if (searchItem != null)
            tintMenuIcon(SettingsPref.resolveThemeMode(this) == 1 ? 0x99FFFFFF : 0x99000000, searchItem);

        if (searchItem == null)
            return true;

        search = ((SearchView) searchItem.getActionView());

        if (search == null)
            return true;

        search.setMaxWidth(Integer.MAX_VALUE); //to not appear items such settings
        if (selectedCount != 0 && SettingsPref.searchMenuEnabled) {
            // The hint is the edtfile string with every colon removed, so a text such as File
            // name: becomes File name.
            search.setQueryHint(AppUtils.getStringSafe(R.string.edtfile).replace(":", ""));
            search.setOnQueryTextListener(new MultiTypeHolder(search, 2));
            // Expanding or collapsing the search is handled by a holder given the More item.
            MultiTypeHolder handler = new MultiTypeHolder(moreItem, 3);
            androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchItem, handler);
            return true;
        }
        searchItem.setVisible(false);
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (drawerLayout == null || keyCode != KeyEvent.KEYCODE_MENU)
            return super.onKeyDown(keyCode, event);

        if (drawerLayout.isDrawerOpen(drawerView))
            drawerLayout.closeDrawer(drawerView);
        else
            drawerLayout.openDrawer(drawerView);

        return true;
    }


    @Override
    public final void onNewIntent(Intent intent) {
        // setIntent must come before handleIntentData, which reads getIntent; the extras it
        // removes stop the onResume call that follows from repeating the work.
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent called");

        // Update the intent
        setIntent(intent);
        handleIntentData();
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (drawerLayout != null) {
            DrawerToggleListener toggle = drawerToggle;
            // The home button toggles the start drawer
            if (item != null && item.getItemId() == android.R.id.home) {
                DrawerLayout drawer = toggle.drawerLayout;
                // Lock mode 2 is locked open and 1 locked closed: a visible drawer closes unless
                // locked open, otherwise it opens unless locked closed, and home is consumed even
                // when neither applies.
                int lockMode = drawer.getDrawerLockMode(Gravity.START);
                if (drawer.isDrawerVisible(Gravity.START) && lockMode != 2) {
                    drawer.closeDrawer(Gravity.START);
                    return true;
                }
                if (lockMode != 1) {
                    drawer.openDrawer(Gravity.START);
                }
                return true;
            }

            // if the nav drawer is opened, close it
            if (drawerLayout.isDrawerOpen(drawerView)) {
                drawerLayout.closeDrawer(drawerView);
            }
        }

        if (item.getItemId() == R.id.btnMore) {
            // Find the btnMore view for anchor; fallback to toolbar
            View anchor = findViewById(R.id.btnMore);
            // The popup hangs below the More action view, or below the toolbar when that view
            // cannot be found.
            if (anchor == null) anchor = toolbar;

            boolean night = SettingsPref.resolveThemeMode(this) == 1;
            float density = getResources().getDisplayMetrics().density;
            // 8 dp of elevation; at density 2.0 this is 16 px, which is also used as the popup's
            // top and bottom padding.
            float elevation = 8 * density;
            int paddingPx = (int) elevation;
            int textSizeSp = 14;

            Typeface customFont = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.tajawal_regular);

            // Get colors for themes
            int greenColor = ContextCompat.getColor(this, R.color.green);
            int itemTextColor = night ? 0xFFFFFFFF : ContextCompat.getColor(this, R.color.gray_600);

            // Create the menu data
            int[][] menuData = {
                    {R.drawable.menu_star, R.string.rate_this_app, 0},
                    {R.drawable.baseline_email_24, R.string.send_feedback, 1},
                    {R.drawable.ic_policy, R.string.privacy_policy, 2},
                    {R.drawable.ic_telegram, R.string.telegram_channel, 3}
            };

            // Create popup window
            LinearLayout popupLayout = new LinearLayout(this);
            popupLayout.setOrientation(LinearLayout.VERTICAL);

            popupLayout.setBackgroundResource(night
                    ? R.drawable.bg_sort_popup_dark
                    : R.drawable.bg_sort_popup);

            popupLayout.setPadding(0, paddingPx, 0, paddingPx);

            PopupWindow popupWindow = new PopupWindow(this);

            // Add menu items
            for (int[] item_data : menuData) {
                LinearLayout itemLayout = new LinearLayout(this);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                itemLayout.setGravity(Gravity.CENTER_VERTICAL);
                // 12 dp padding on each side, doubled on the end side, with the same 12 dp between
                // icon and text.
                int itemPaddingVPx = (int) (12 * density);
                itemLayout.setPadding(itemPaddingVPx, itemPaddingVPx, itemPaddingVPx * 2, itemPaddingVPx); // Extra right padding for icon position

                ImageView icon = new ImageView(this);
                int iconSize = (int) (density * 20);
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                iconLp.setMarginEnd(itemPaddingVPx); // Margin between icon and text
                icon.setLayoutParams(iconLp);
                icon.setImageResource(item_data[0]);
                icon.setColorFilter(greenColor, android.graphics.PorterDuff.Mode.SRC_IN);

                TextView text = new TextView(this);
                text.setText(item_data[1]);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                text.setTextColor(itemTextColor);
                if (customFont != null) text.setTypeface(customFont);

                itemLayout.addView(icon);
                itemLayout.addView(text);
                itemLayout.setBackgroundResource(android.R.drawable.list_selector_background);

                final int action = item_data[2];
                itemLayout.setOnClickListener(new MenuClickListener(this, popupWindow, action, 2));
                popupLayout.addView(itemLayout);
            }

            popupWindow.setContentView(popupLayout);
            popupWindow.setWidth((int) (density * 200));
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(null);
            popupWindow.setElevation(elevation);

            // Set initial animation state for parent
            popupLayout.setAlpha(0f);
            popupLayout.setScaleX(0.8f);
            popupLayout.setScaleY(0.8f);
            // getWidth is still 0 before layout, so the pivot is set again from the measured size
            // after the window is shown.
            popupLayout.setPivotX(popupLayout.getWidth());
            popupLayout.setPivotY(0);

            popupWindow.showAsDropDown(anchor);

            // Measure the popupLayout after the window is shown
            popupLayout.measure(0, 0);
            popupLayout.setPivotX(popupLayout.getMeasuredWidth());
            popupLayout.setPivotY(0);

            // Apply fade-in and scale animation to the root layout
            popupLayout.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            return true;
        }

        // Refresh Adapters if Any modification done before
        refreshAdapters();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        // Mark activity not in foreground and stop native ad refreshes
        NativeAdHelper.getInstance(this).setForeground(false);
        Log.d(TAG, "[LIFECYCLE] onPause - App in background, native ads refresh disabled");

        SharedPreferences.Editor save =
                AppUtils.appContext.getSharedPreferences(AppUtils.appContext.getPackageName() +
                        "_preferences", Context.MODE_PRIVATE).edit();
        save.putInt("ACT_FULL", fullFlag);
        save.putInt("ACT_TYPE", typeFilter);
        save.putInt("ACT_CATS", categories);
        save.putInt("ACT_SORT", sortMode);
        save.apply();

        // The snapshot of the download list is saved on every pause.
        AppHelpers.saveLinks(DownloadQuery.snapshot());
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        isResumed = false;

        super.onPause();
    }


    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerLayout != null && drawerToggle != null) {
            try {
                drawerToggle.syncState();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();


        String lang = DownloadUtils.getSelectedLanguage(this);
        DownloadUtils.applyLocale(this, lang);

        // Reset flags when returning to MainActivity
        if (VideoPlayerActivity.activityFinished || AudioPlayerActivity.isClosing) {
            VideoPlayerActivity.activityFinished = false;
            AudioPlayerActivity.isClosing = false;

            AppOpenAdShow appOpenAdShow = App.appOpenAdShow;
            if (appOpenAdShow != null) {
                appOpenAdShow.tryShowAd();
            }
        }

        // Mark activity as in foreground so native ads may refresh
        NativeAdHelper.getInstance(this).setForeground(true);
        Log.d(TAG, "[LIFECYCLE] onResume - App in foreground, native ads refresh enabled");

        UpdateController manager = updateManager;
        if (manager != null) {
            // Check if update needs to be resumed (e.g., after app backgrounding)
            app.update.UpdateClient playUpdateManager = manager.updateClient;
            // Only an update marked as pending is checked again, and a failure is only logged.
            if (manager.updatePending && playUpdateManager != null) {
                Log.d("UpdateManager", "Checking update status on resume");
                playUpdateManager.requestUpdateInfo()
                        .addOnSuccessListener(new UpdateResultListener(manager))
                        .addOnFailureListener(e ->
                                Log.e("UpdateManager", "Failed to check update on resume", e));
            }
        }


        // Open or install a file whose install was waiting for permission
        String waitingPath = DownloadTask.pendingInstallPath;
        // Install permission exists from API 26; the path is cleared only once the permission is
        // granted, so without it the path waits for a later resume.
        if (waitingPath != null && !waitingPath.isEmpty() && AppUtils.appContext != null && Build.VERSION.SDK_INT >= 26) {
            try {
                if (AppUtils.appContext.getPackageManager().canRequestPackageInstalls()) {
                    final String filePath = DownloadTask.pendingInstallPath;
                    DownloadTask.pendingInstallPath = null;
                    if (DownloadUtils.isSafPath(filePath)) {
                        DownloadTask task = DownloadQuery.findByKey(filePath);
                        if (task == null) {
                            task = new DownloadTask();
                            task.filePath = filePath;
                            // A path ending in /app.apk gives the name app.apk; a path ending in /
                            // or without any slash leaves the name unset.
                            int idx = filePath.lastIndexOf('/');
                            if (idx >= 0 && idx < filePath.length() - 1) {
                                task.fileName = filePath.substring(idx + 1);
                            }
                        }
                        task.openFile();
                    } else {
                        // Try to find the task for metadata
                        DownloadTask task = DownloadQuery.findByKey(filePath);
                        // A known task uses its own metadata; otherwise a bare task with only the
                        // path is built for the install.
                        if (task != null) {
                            task.installOrOpenApk();
                        } else {
                            // Manually create a temp object if task not in list
                            DownloadTask temp = new DownloadTask();
                            temp.filePath = filePath;
                            temp.installOrOpenApk();
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }

        // Refresh favorites when returning from Settings
        if (favoritesBar != null) {
            // Favorite chips are rebuilt from the stored entries on each resume.
            favoritesBar.rebuildChips();
        }

        handleIntentData();

        try {
            supportInvalidateOptionsMenu();
        } catch (Throwable ignored) {
        }

        // When starting the download service returns false, all settings are refreshed instead.
        if (!AppUtils.startDownloadService(getApplicationContext())) {
            SettingsPref.refreshAll();
        }

        // Recreate the activity if language or theme changed
        String newLang = DownloadUtils.getSelectedLanguage(this);
        // Resolve current and new theme for proper comparison
        int resolvedThemeCurrent = theme; // may be AUTO
        if (resolvedThemeCurrent == 2) {
            int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            resolvedThemeCurrent = (uiMode == Configuration.UI_MODE_NIGHT_YES) ? 1 : 0;
        }

        int resolvedNewTheme = SettingsPref.theme;
        if (resolvedNewTheme == 2) {
            int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            resolvedNewTheme = (uiMode == Configuration.UI_MODE_NIGHT_YES) ? 1 : 0;
        }

        // Both the stored setting and the resolved mode are compared: switching the setting from 0
        // to 2 on a light system recreates even though the look is the same, and a setting of 2
        // with the system newly in night mode recreates because the resolved mode went from 0 to
        // 1.
        if (!savedIdentity.equals(newLang) || theme != SettingsPref.theme || resolvedThemeCurrent != resolvedNewTheme) {
            savedIdentity = newLang;
            theme = SettingsPref.theme;
            recreate();
            // The return skips the rest; the recreated instance runs onResume again with the new
            // language and theme.
            return;
        }

        // Reinit these elements to ensure
        // we will use them by the right manner
        populateLists();

        if (drawerMenu != null) {
            drawerMenu.bindSettings();
        }

        isReloading = true;
        isResumed = true;
        // The list adapter is dropped so refreshAdapters does nothing until a new one is set.
        listAdapter = null;

        clearSelection();

        if (pager != null) {
            // Brings the pager back to the page in fullFlag, including a page chosen by a stat
            // extra before the fragments existed.
            pager.setCurrentItem(fullFlag);

            if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();

            try {
                loadTask = new MainUpdateTask(this);
                // The thread-pool executor lets this load run alongside other AsyncTasks instead
                // of queueing behind them on the default serial executor; if the task cannot
                // start, the activity finishes.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
            } catch (Throwable ignored) {
                loadTask = null;
                finish();
            }
        } else {
            finish();
        }
    }


    /**
     * Clears and refills both lists so that a repeated call never duplicates entries; the strings
     * are looked up later, so they follow the current locale.
     */
    public static void populateLists() {
        // Reset Section Titles

        sectionTitles.clear();
        sectionTitles.add(R.string.download_settings_section);
        sectionTitles.add(R.string.tools);

        // Reset Filter Types
        filterTypes.clear();
        // The order of filterTypes is relied on by updateTitle: index 0 is shown for typeFilter 7,
        // typeFilter 8 (documents) index 8, and any other typeFilter n uses index n + 1. For
        // example, typeFilter 1 shows "apps".
        // Keep this order and the mapping in step.
        filterTypes.add(new ValueHolder(R.string.all));

        filterTypes.add(new ValueHolder(R.string.others));

        filterTypes.add(new ValueHolder(R.string.apps));

        filterTypes.add(new ValueHolder(R.string.archives));

        filterTypes.add(new ValueHolder(R.string.programs));

        filterTypes.add(new ValueHolder(R.string.video));

        filterTypes.add(new ValueHolder(R.string.music));

        filterTypes.add(new ValueHolder(R.string.images));

        filterTypes.add(new ValueHolder(R.string.documents));
    }

    // Helper to safely set image resource and update tag to avoid redundant ops
    public static void setImageWithTag(@Nullable ImageView iv, int resId) {
        if (iv == null) return;

        try {
            Integer tag = (Integer) iv.getTag(R.id.imageView01);
            if (tag == null || tag != resId) {
                iv.setTag(R.id.imageView01, resId);
                iv.setImageResource(resId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up the string through getStringSafe and sets it through setTextSafe; a null view is
     * ignored.
     */
    public static void setTextFromResource(@Nullable TextView tv, @StringRes int resId) {
        if (tv == null) return;
        String value = AppUtils.getStringSafe(resId);
        setTextSafe(tv, value);
    }

    /**
     * Errors thrown while setting the text are swallowed.
     */
    public static void setTextSafe(@Nullable TextView tv, @Nullable String value) {
        if (tv == null) return;

        try {
            tv.setText(value);
        } catch (Throwable ignored) {
        }
    }

    // Asks for a new name for a favorites entry
    public final void showRenameDialog(FavoriteEntry entry) {
        // The field starts with the entry's current title and the cursor at its end; saving is
        // handled by MultiDialogClickListener with the field and entry, while cancel only closes
        // the dialog.
        EditText input = new EditText(this);
        input.setText(entry.title);
        input.setSelection(input.getText().length());
        input.setSingleLine(true);
        int margin = (int) (getResources().getDisplayMetrics().density * 16);
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 16 dp of margin at the sides and 8 dp on top, since margin / 2 gives half of it.
        lp.setMargins(margin, margin / 2, margin, 0);
        input.setLayoutParams(lp);
        container.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rename_list)
                .setView(container)
                .setPositiveButton(R.string.save, new MultiDialogClickListener(this, input, entry, 0))
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The font is applied after show because the dialog's buttons are only created when it is
        // shown, and getButton returns null before that.
        dialog.show();

        Typeface customFont = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.tajawal_regular);
        if (customFont != null) {
            TextView positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            TextView negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (positive != null) positive.setTypeface(customFont);
            if (negative != null) negative.setTypeface(customFont);
            input.setTypeface(customFont);
        }
    }

    // Shows the list actions popup above the anchor view
    @SuppressLint("RestrictedApi")
    public void showMenu(View anchor) {
        boolean night = SettingsPref.resolveThemeMode(this) == 1;
        float density = getResources().getDisplayMetrics().density;
        Typeface customFont = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.tajawal_regular);
        int greenColor = ContextCompat.getColor(this, R.color.green);
        int itemTextColor = night ? 0xFFFFFFFF : ContextCompat.getColor(this, R.color.gray_600);

        ArrayList<int[]> menuData = new ArrayList<>();
        menuData.add(new int[]{R.drawable.stat_start, R.string.start_all_action, 0});
        menuData.add(new int[]{R.drawable.stat_stop, R.string.stop_all_action, 1});
        menuData.add(new int[]{R.drawable.menu_remove, R.string.clear_all, 2});
        if (selectedCount > 0) {
            menuData.add(new int[]{R.drawable.menu_select, R.string.select_all, 3});
        }

        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        popupLayout.setBackgroundResource(night
                ? R.drawable.bg_sort_popup_dark
                : R.drawable.bg_sort_popup);
        float elevation = 8 * density;
        int paddingPx = (int) elevation;
        popupLayout.setPadding(0, paddingPx, 0, paddingPx);

        PopupWindow popupWindow = new PopupWindow(this);

        for (int[] item_data : menuData) {
            LinearLayout itemLayout = new LinearLayout(this);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            int itemPaddingVPx = (int) (12 * density);
            itemLayout.setPadding(itemPaddingVPx, itemPaddingVPx, itemPaddingVPx * 2, itemPaddingVPx);

            ImageView icon = new ImageView(this);
            int iconSize = (int) (density * 20);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconLp.setMarginEnd(itemPaddingVPx);
            icon.setLayoutParams(iconLp);
            icon.setImageResource(item_data[0]);
            icon.setColorFilter(greenColor, PorterDuff.Mode.SRC_IN);

            TextView text = new TextView(this);
            text.setText(item_data[1]);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setTextColor(itemTextColor);
            if (customFont != null) text.setTypeface(customFont);

            itemLayout.addView(icon);
            itemLayout.addView(text);
            itemLayout.setBackgroundResource(android.R.drawable.list_selector_background);

            final int action = item_data[2];
            itemLayout.setOnClickListener(new MenuClickListener(this, popupWindow, action, anchor));
            popupLayout.addView(itemLayout);
        }

        popupWindow.setContentView(popupLayout);
        popupWindow.setWidth((int) (density * 200));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setElevation(elevation);

        popupLayout.setAlpha(0f);
        popupLayout.setScaleX(0.8f);
        popupLayout.setScaleY(0.8f);
        popupLayout.setPivotX(popupLayout.getWidth());
        popupLayout.setPivotY(popupLayout.getHeight());

        // Place the popup above the anchor, aligned to its right edge
        popupLayout.measure(0, 0);
        int popupHeight = popupLayout.getMeasuredHeight();
        int popupWidth = popupLayout.getMeasuredWidth();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The popup is right-aligned with the anchor: an anchor at x 900 and 100 px wide with a
        // 400 px popup gives x 600, while an anchor at x 100 gives -200, which is replaced by the
        // padding so the popup stays on screen.
        int x = location[0] + anchor.getWidth() - popupWidth;
        // The top edge sits one padding above the anchor: an anchor top of 1800 with a 500 px
        // popup and 16 px padding puts it at 1284.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x < 0 ? paddingPx : x, location[1] - popupHeight - paddingPx);

        // The pivot is the bottom-right corner, so the popup grows out of the corner next to the
        // anchor.
        popupLayout.setPivotX(popupWidth);
        popupLayout.setPivotY(popupHeight);
        popupLayout.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Update the badge and bottom navigation labels/icon colors according to the selected tab.
     *
     * @param selectedTabIndex 0 for the queue, 1 for finished
     */
    public final void updateBottomTabs(int selectedTabIndex) {
        // Does nothing until both buttons have been found; onCreate calls it only after looking
        // them up.
        if (queueButton == null || finishedButton == null) return;

        final boolean night = SettingsPref.resolveThemeMode(this) == 1;
        final int greenColor = ContextCompat.getColor(this, R.color.green);
        final int defaultTextColor = night ? 0x99FFFFFF : 0x99000000;

        float density = getResources().getDisplayMetrics().density;

        // Full-size background like PillBottomNavigation
        int bg_color = night ? 0xFF2E2E2E : 0xFFF5F5F5;

        // Reset queue background
        GradientDrawable queueBg = new GradientDrawable();
        queueBg.setShape(GradientDrawable.RECTANGLE);
        queueBg.setCornerRadius(density * 12);
        queueBg.setColor(bg_color);
        queueButton.setBackground(selectedTabIndex == 0 ? queueBg : null);

        // Reset queue icon
        if (queueIcon != null) {
            queueIcon.setColorFilter(selectedTabIndex == 0 ? greenColor : defaultTextColor);
        }

        // Reset queue text
        if (queueBottomText != null) {
            queueBottomText.setTextColor(selectedTabIndex == 0 ? greenColor : defaultTextColor);
            queueBottomText.setAlpha(1.0f);
        }

        // Reset badge background/color
        if (queueBadge != null) {
            queueBadge.setBackground(null);
            queueBadge.setTextColor(selectedTabIndex == 0 ? greenColor : defaultTextColor);
        }

        // Reset finished background
        GradientDrawable finishedBg = new GradientDrawable();
        finishedBg.setShape(GradientDrawable.RECTANGLE);
        finishedBg.setCornerRadius(density * 12);
        finishedBg.setColor(bg_color);
        finishedButton.setBackground(selectedTabIndex == 1 ? finishedBg : null);

        // Reset finished icon
        if (finishedIcon != null) {
            finishedIcon.setColorFilter(selectedTabIndex == 1 ? greenColor : defaultTextColor);
        }

        // Reset finished text
        if (finishedBottomText != null) {
            finishedBottomText.setTextColor(selectedTabIndex == 1 ? greenColor : defaultTextColor);
            finishedBottomText.setAlpha(1.0f);
        }

        // Reset finished badge background/color
        if (finishedBadge != null) {
            finishedBadge.setBackground(null);
            finishedBadge.setTextColor(selectedTabIndex == 1 ? greenColor : defaultTextColor);
        }

    }

    @SuppressLint("ValidFragment")
    public static class PageFragment extends Fragment {

        public TransferListAdapter adapter;
        public int position;
        public ListView listView;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args;

            // Retrieve the fragment args
            args = getArguments();

            // Retrieve the fragment page number
            position = args != null ? args.getInt("  \u0660  ", -1) : -1;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle newBundle) {
            View layout;

            // Inflated without a parent; the ViewPager attaches the returned view itself.
            layout = inflater.inflate(R.layout.item_list, null);
            listView = layout.findViewById(R.id.list);
            adapter = new TransferListAdapter();
            listView.setAdapter(adapter);
            listView.setDivider(null);
            listView.setOnItemClickListener(new FileListItemClickListener());
            listView.setOnItemLongClickListener(new QueueItemLongClickListener());
            listView.setOnScrollListener(new MainScrollListener());
            // Registering the fragment lets the activity's static code reach this page's list and
            // adapter.
            fragments[position] = this;

            return layout;
        }

        @Override
        public final void onResume() {
            super.onResume();
            // The background is set again on each resume, so a changed list color shows when
            // returning to the screen.
            listView.setBackgroundColor(SettingsPref.mainListColor);
        }
    }



}
