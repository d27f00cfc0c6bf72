/*
 * A single click listener that dispatches on kind to five separate actions. Kind 0 picks a sort
 * order from a filter popup, and kind 1 handles a bottom-navigation item. Kind 2 runs a drawer
 * menu link, kind 3 runs a drawer download action, and any other kind picks a video playback
 * speed. target and payload are untyped and cast according to kind, so the caller must pass the
 * matching types or onClick throws ClassCastException. The two general constructors differ only in
 * parameter order, and the third always sets kind to 3.
 */
package app.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.view.PillBottomNavigation;

import app.compat.ActionHandler;
import app.download2.AppHelpers;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.util.AppUtils;
import app.util.DownloadUtils;

public final class MenuClickListener implements View.OnClickListener {

    /**
     * Each kind reads these three fields differently. For example, in kind 0 target is the
     * FilterBar, payload the PopupWindow and index the chosen sort.
     */
    public final Object target;
    public final Object payload;
    public final int    index;
    public final int    kind; // 0=filterSort 1=navItem 2=drawerMenu 3=drawerAction, otherwise playbackSpeed

    /**
     * Both Activity and View implement KeyEvent.Callback, so this overload accepts an activity or
     * a view as target.
     */
    public MenuClickListener(KeyEvent.Callback target, Object payload, int index, int kind) {
        this.kind    = kind;
        this.target  = target;
        this.payload = payload;
        this.index   = index;
    }

    public MenuClickListener(Object target, int index, Object payload, int kind) {
        this.kind    = kind;
        this.target  = target;
        this.index   = index;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                FilterBar bar = (FilterBar) target;
                int which = index;
                PopupWindow popup = (PopupWindow) payload;
                // The chosen sort goes to the tab the bar is showing and is then persisted.
                if (bar.tab == 0) bar.queueSort = which;
                else              bar.finishedSort = which;
                bar.saveFilters();
                // The global sort mode is set and the lists refreshed only when the bar has a
                // callback. The popup is dismissed in either case.
                if (bar.callback != null) {
                    MainActivity.sortMode = which;
                    MainActivity.refreshAdapters();
                }
                popup.dismiss();
                return;

            case 1:
                PillBottomNavigation nav = (PillBottomNavigation) target;
                NavItem item = (NavItem) payload;
                int position = index;
                // Only items with showLabel become the selected item; others run their action
                // without moving the selection.
                if (item.showLabel) {
                    nav.selectItem(position, true);
                }
                // The main activity's listener handles the picked navigation action
                if (nav.navItemClickListener != null) {
                    MainActivity main = nav.navItemClickListener.activity;
                    int itemId = item.resId;
                    // Each recognised item id maps to one action. Any other id does nothing.
                    if (itemId == R.id.action_exit) {
                        AppHelpers.showDialog(8);
                    } else if (itemId == R.id.action_pref) {
                        AppUtils.startIntentThread(new Intent(AppUtils.appContext, SettingsPref.class));
                    } else if (itemId == R.id.action_brow) {
                        AppUtils.startIntentThread(new Intent(AppUtils.appContext, BrowserActivity.class));
                    } else if (itemId == R.id.action_add) {
                        AppUtils.startIntentThread(new Intent(AppUtils.appContext, DownloadEditor.class).putExtra("pos", -1)
                                .putExtra("FROM_PLUS_BUTTON", true));
                    } else if (itemId == R.id.action_que) {
                        MainActivity.pager.setCurrentItem(0);
                    } else if (itemId == R.id.action_fin) {
                        MainActivity.pager.setCurrentItem(1);
                    } else if (itemId == R.id.action_list) {
                        main.showMenu(item.container);
                    }
                }
                return;

            case 2:
                MainActivity act = (MainActivity) target;
                PopupWindow drawerMenu = (PopupWindow) payload;
                // Dismissing first means the menu closes even if the launch below fails.
                drawerMenu.dismiss();
                switch (index) {
                    case 0:
                        DownloadUtils.openInPlayStore(act, act.getPackageName());
                        break;
                    case 1:
                        Intent mail = new Intent(Intent.ACTION_SENDTO);
                        // ACTION_SENDTO with a mailto URI limits the chooser to mail handlers. The
                        // subject is the app name followed by its version.
                        mail.setData(Uri.fromParts("mailto", AppUtils.getStringSafe(R.string.email_address), null));
                        mail.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getStringSafe(R.string.app_name) + " " + AppUtils.getAppVersion());
                        AppUtils.startIntentThread(mail);
                        break;
                    case 2:
                        String packageName = act.getPackageName();
                        // A missing handler for the policy link is caught so the click cannot
                        // crash.
                        try {
                            act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(act.getString(R.string.link_policy))));
                        } catch (ActivityNotFoundException e2) {
                            try {
                                act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(act.getString(R.string.link_policy))));
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                        break;
                    case 3:
                        String telegramUrl = act.getString(R.string.telegram_channel_url);
                        try {
                            Intent telegramIntent = new Intent("android.intent.action.VIEW", Uri.parse(telegramUrl));
                            // setPackage restricts the intent to one app. If that app is absent,
                            // the exception leads to a retry without a package, so any handler for
                            // the URL can open it.
                            telegramIntent.setPackage("org.telegram.messenger");
                            act.startActivity(telegramIntent);
                        } catch (Exception e3) {
                            try {
                                act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(telegramUrl)));
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                }
                return;

            case 3:
                PopupWindow drawerPopup = (PopupWindow) payload;
                int actionType   = index;
                View anchor = (View) target;
                // The popup closes before the chosen action runs.
                drawerPopup.dismiss();
                switch (actionType) {
                    case 0:
                        Intent resumeIntent = new Intent(AppUtils.appContext, DownloadService.class);
                        resumeIntent.putExtra("pos",  -1);
                        resumeIntent.putExtra("stat", MainActivity.typeFilter);
                        AppUtils.appContext.startService(resumeIntent);
                        break;
                    case 1:
                        DownloadQuery.resetPaused(MainActivity.typeFilter);
                        break;
                    case 2:
                        AppHelpers.showDialog(5);
                        break;
                    case 3:
                        // The download item is stored on the anchor view under the imageView02 tag
                        // id.
                        DownloadTask dl = (DownloadTask) anchor.getTag(R.id.imageView02);
                        if (MainActivity.listAdapter != null) {
                            // This toggles membership. Adding to an empty selection starts the
                            // action mode, but only while the activity is alive and not finishing.
                            // Removing the last item clears the selection.
                            if (!MainActivity.selectedItems.contains(dl)) {
                                if (MainActivity.selectedItems.isEmpty()) {
                                    Activity actInst = MainActivity.instance;
                                    if (actInst != null && !actInst.isFinishing()) {
                                        MainActivity.actionMode = MainActivity.instance.startSupportActionMode(new ActionHandler(6));
                                    }
                                }
                                MainActivity.selectedItems.add(dl);
                            } else {
                                MainActivity.selectedItems.remove(dl);
                                if (MainActivity.selectedItems.isEmpty()) {
                                    MainActivity.clearSelection();
                                }
                            }
                            MainActivity.selectedItems = DownloadQuery.filter(MainActivity.fullFlag, MainActivity.typeFilter, null);
                            if (MainActivity.actionMode != null) {
                                // The title shows selected over total; 3 of 10 items gives "3 / 10
                                // ".
                                MainActivity.actionMode.setTitle(MainActivity.selectedItems.size() + " / " + MainActivity.listAdapter.items.size() + " ");
                            }
                            MainActivity.refreshAdapters();
                        }
                        break;
                }
                return;

            default:
                // Any kind outside 0 to 3 lands here. index must be a valid position in
                // playbackSpeeds.
                VideoPlayerActivity vpa = (VideoPlayerActivity) target;
                int selIdx = index;
                Dialog dialog = (Dialog) payload;
                float[] playbackSpeeds = VideoPlayerActivity.playbackSpeeds;
                vpa.speedIndex = selIdx;
                vpa.isCatchingUp = false;
                // Fallback mode uses its own speed setter. Otherwise the speed goes to ExoPlayer
                // only if a player exists, and catch-up is turned off first either way.
                if (vpa.fallbackMode) {
                    vpa.setFallbackSpeed(playbackSpeeds[selIdx]);
                } else if (vpa.exoPlayer != null) {
                    vpa.exoPlayer.setPlaybackSpeed(playbackSpeeds[selIdx]);
                }
                // The toast shows the chosen factor, for example "1.5x".
                Toast.makeText(vpa, playbackSpeeds[selIdx] + "x", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
        }
    }

    /**
     * A typed overload that always builds a drawer action listener (kind 3).
     */
    public MenuClickListener(MainActivity activity, PopupWindow payload, int index, View target) {
        this.kind    = 3;
        this.payload = payload;
        this.index   = index;
        this.target  = target;
    }
}
