/*
 * Runs one of ten click handlers, picked by the action code given at construction, and casts the
 * target and payload to the types that case expects. The cases cover the download list's selection
 * actions in the bottom navigation, bookmark and popup-blocker toggles and link opening in the
 * browser screen, the player choice for a file, a language pick, and opening an external link.
 * Case 0 works on the static selection and sort state held by MainActivity. Case 6 builds a dialog
 * whose external option gets a new instance of this class with action 7, so those two cases run
 * one after the other.
 */
package app.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.work.TabManager;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.view.PillBottomNavigation;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.appcompat.app.AlertDialog;

import app.action.LanguageEntry;
import app.browser.MultiTypeHolder;
import app.browser.ui.SiteEntry;
import app.browser.ui.Story;
import app.browser.ui.Tab;
import app.browser.ui.TutorialSlide;
import app.dialog.FileActionSheet;
import app.dialog.PermissionDialog;
import app.dialog.SuggestionCallback;
import app.dialog.SuggestionView;
import app.download2.AppHelpers;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.extractor.PlayerProbeTask;
import app.util.AppUtils;
import app.util.DownloadUtils;


import java.util.ArrayList;

public final class ActionClickListener implements View.OnClickListener {
  /**
   * Object the click acts on. Its required type depends on action: PillBottomNavigation for 0,
   * BrowserActivity for 1 to 5, FileActionSheet for 6 and 7. A mismatch fails with
   * ClassCastException on click.
   */
  public final Object target;
  /**
   * Extra value the chosen case needs, cast on click the same way, such as a NavItem, the bookmark
   * ImageView, a dialog, an extension string or a LanguageEntry.
   */
  public final Object payload;
  /**
   * Selects the case in onClick; values outside 0 to 9 make the click do nothing.
   */
  public final int action;

  public ActionClickListener(int action, Object target, Object payload) {
    this.action = action;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
      case 0: {
        PillBottomNavigation navigation = (PillBottomNavigation) this.target;
        NavItem item = (NavItem) this.payload;
        // Nothing happens unless a listener is set on the navigation. The listener is only checked
        // here, never called.
        if (navigation.actionItemClickListener != null) {
          ArrayList titles = MainActivity.sectionTitles;
          int itemId = item.resId;
          // Remove and re-download only open dialogs by id, and the selection is not cleared here.
          if (itemId == R.id.contex_remove) {
            AppHelpers.showDialog(3);
          } else if (itemId == R.id.contex_anew) {
            AppHelpers.showDialog(4);
          } else if (itemId == R.id.contex_edit) {
            // Only the first selected task is opened for editing, and a false result shows the
            // forbidden status. The selection is cleared afterwards even when it was empty or the
            // editor refused.
            if (!MainActivity.selectedItems.isEmpty() &&
                    !(((DownloadTask) MainActivity.selectedItems.get(0)).openEditor())) {
              AppUtils.showStatusRes(R.string.forbidden);
            }
            MainActivity.clearSelection();
          } else if (itemId == R.id.contex_down) {
            // Sort mode 5 lists in reverse, so the move direction is swapped
            if (MainActivity.sortMode == 5) {
              DownloadQuery.moveUp(MainActivity.fullFlag, MainActivity.typeFilter,
                      MainActivity.selectedItems, false);
            } else {
              DownloadQuery.moveDown(MainActivity.fullFlag, MainActivity.typeFilter,
                      MainActivity.selectedItems, false);
            }
            // saveLinks runs on the same selection after the move and before the adapters are
            // refreshed, so the reordered items are passed on before the lists redraw.
            AppHelpers.saveLinks(MainActivity.selectedItems);
            MainActivity.refreshAdapters();
          } else if (itemId == R.id.contex_up) {
            // Mirror of the move-down step: in sort mode 5, moving up calls moveDown.
            if (MainActivity.sortMode == 5) {
              DownloadQuery.moveDown(MainActivity.fullFlag, MainActivity.typeFilter,
                      MainActivity.selectedItems, false);
            } else {
              DownloadQuery.moveUp(MainActivity.fullFlag, MainActivity.typeFilter,
                      MainActivity.selectedItems, false);
            }
            AppHelpers.saveLinks(MainActivity.selectedItems);
            MainActivity.refreshAdapters();
          }
        }
        break;
      }
      case 1: {
        BrowserActivity activity = (BrowserActivity) this.target;
        ImageView bookmarkIcon = (ImageView) this.payload;
        Tab tab = (Tab) activity.tabManager.c;
        // A tab with a null, empty or about:blank address falls through to the no-page toast
        // below. A usable tab returns early after toggling.
        if (tab != null && tab.url != null && !tab.url.isEmpty() && !tab.url.equals(
                "about:blank")) {
          MultiTypeHolder store = new MultiTypeHolder(activity);
          String url = tab.url;
          // Untitled pages use their address as the bookmark title.
          String title = tab.title != null ? tab.title : url;
          // An address that is already bookmarked is removed and the icon switched to the outline,
          // so a second click undoes the first.
          if (store.hasBookmark(url)) {
            store.removeBookmark(url);
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_border);
            Toast.makeText(activity, R.string.bookmark_removed, 0).show();
          } else {
            if (url != null && !url.isEmpty()) {
              // Update the title of an existing entry, otherwise add a new one at the top
              ArrayList bookmarks = store.loadBookmarks();
              boolean found = false;
              for (Object entryObject : bookmarks) {
                SiteEntry entry = (SiteEntry) entryObject;
                if (entry.url.equals(url)) {
                  entry.title = title;
                  store.saveBookmarks(bookmarks);
                  found = true;
                  break;
                }
              }
              if (!found) {
                SiteEntry entry = new SiteEntry();
                entry.url = url;
                entry.title = title;
                // New entries are stamped with the current time and inserted at index 0, so a list
                // [a, b] becomes [new, a, b].
                entry.lastVisited = System.currentTimeMillis();
                bookmarks.add(0, entry);
                store.saveBookmarks(bookmarks);
              }
            }
            // The filled icon and the added toast show on every path through this branch,
            // including the title-update one.
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_filled);
            Toast.makeText(activity, R.string.bookmark_added, 0).show();
          }
          return;
        }
        Toast.makeText(activity, R.string.no_page_to_bookmark, 0).show();
        break;
      }
      case 2: {
        BrowserActivity activity = (BrowserActivity) this.target;
        View indicator = (View) this.payload;
        boolean wasEnabled = activity.adController.enabled;
        // The flag is inverted and saved at once. For example, enabled true becomes false, the
        // switch is unchecked, the indicator goes to GONE (8) and the toast says disabled.
        boolean nowEnabled = !wasEnabled;
        activity.adController.enabled = nowEnabled;
        activity.adController.save();
        // The popup blocker switch mirrors the new state.
        SwitchCompat blockerSwitch = activity.allowPopupsSwitch;
        if (blockerSwitch != null) {
          blockerSwitch.setChecked(nowEnabled);
        }
        if (indicator != null) {
          // The indicator is VISIBLE (0) exactly when the blocker is now on.
          boolean visible = wasEnabled ? false : true;
          indicator.setVisibility(visible ? 0 : 8);
        }
        Toast.makeText(activity, wasEnabled ? "Popup Blocker disabled" : "Popup Blocker enabled", 0).show();
        break;
      }
      case 3: {
        BrowserActivity activity = (BrowserActivity) this.target;
        BottomSheetDialog sheet = (BottomSheetDialog) this.payload;
        BrowserActivity current = BrowserActivity.instance;
        activity.getClass();
        // Only the sheet is dismissed and the blocked toast shown; no other state changes here.
        sheet.dismiss();
        Toast.makeText(activity, R.string.popup_blocked_toast, 0).show();
        break;
      }
      case 4: {
        BrowserActivity activity = (BrowserActivity) this.target;
        Story story = (Story) this.payload;
        BrowserActivity current = BrowserActivity.instance;
        activity.getClass();
        String storyUrl = story.url;
        if (storyUrl != null && !storyUrl.isEmpty()) {
          TabManager tabs = activity.tabManager;
          if (tabs != null) {
            // The tab manager switches and navigates only when tabs.a returns a tab for the story
            // link; otherwise the click does nothing.
            Tab found = tabs.a(storyUrl, false);
            if (found != null) {
              activity.tabManager.o(found.tabId);
              activity.navigateTo(storyUrl);
            }
          }
        }
        break;
      }
      case 5: {
        BrowserActivity activity = (BrowserActivity) this.target;
        TutorialSlide slide = (TutorialSlide) this.payload;
        BrowserActivity current = BrowserActivity.instance;
        activity.getClass();
        // The slide's summary field is used as the address to navigate to.
        activity.navigateTo(slide.summary);
        break;
      }
      case 6: {
        FileActionSheet sheet = (FileActionSheet) this.target;
        String extension = (String) this.payload;
        // The player choice needs both an attached context and a file; otherwise the click does
        // nothing.
        if (sheet.getContext() != null) {
          if (sheet.file != null) {
            Context context = sheet.getContext();
            // The stored language is applied to the context before inflating, so the dialog is
            // built with it.
            DownloadUtils.applyLocale(context, DownloadUtils.getSelectedLanguage(context));
            LayoutInflater inflater = LayoutInflater.from(sheet.getContext());
            View dialogView = inflater.inflate(R.layout.dialog_player_choice, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(sheet.getContext());
            builder.setTitle(R.string.choose_player);
            AlertDialog dialog = builder.setView(dialogView).setNegativeButton(R.string.canc, null).create();
            int formatIndex = -1;
            // The internal option uses the app.browser.ui class of the same name, a different type
            // from this one, and that listener also receives the extension.
            dialogView
                .findViewById(R.id.option_internal)
                .setOnClickListener(new app.browser.ui.ActionClickListener(sheet, dialog, extension, 2));
            // The external option gets action 7 of this class, which closes both the dialog and
            // the sheet before opening the file.
            dialogView
                .findViewById(R.id.option_external)
                .setOnClickListener(new ActionClickListener(7, sheet, dialog));
            // The dialog is shown before the format check, so for known formats the options are
            // hidden while it is already up.
            dialog.show();
            // Each of the eight listed extensions maps to its own index from 0 to 7, and any other
            // value leaves -1. For example, "mp4" gives 5 and starts the probe, while "txt" (or
            // "MP4", since matching is case-sensitive) stays -1 and both options stay visible.
            switch (extension) {
              case "mp4":
                formatIndex = 5;
                break;
              case "mov":
                formatIndex = 6;
                break;
              case "mkv":
                formatIndex = 4;
                break;
              case "m4v":
                formatIndex = 3;
                break;
              case "flv":
                formatIndex = 2;
                break;
              case "avi":
                formatIndex = 1;
                break;
              case "3gp":
                formatIndex = 0;
                break;
              case "webm":
                formatIndex = 7;
                break;
            }
            // Known video formats are checked in the background while the options are hidden
            switch (formatIndex) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7: {
                // Without a path, or if either view is missing from the layout, the options stay
                // visible and no probe runs.
                if (sheet.file.filePath == null) {
                  break;
                }
                View checkingRow = dialogView.findViewById(R.id.checking_row);
                View optionsContainer = dialogView.findViewById(R.id.options_container);
                if (checkingRow != null) {
                  if (optionsContainer == null) {
                    break;
                  }
                  // The checking row replaces the options. The probe thread receives both views,
                  // the dialog and the path, and runs off the main thread.
                  checkingRow
                      .setVisibility(0);
                  optionsContainer.setVisibility(8);
                  // The thread gets the application context rather than the sheet's own context.
                  Context appContext = sheet.getContext().getApplicationContext();
                  String path = sheet.file.filePath;
                  new Thread(
                          new PlayerProbeTask(
                                  sheet,
                                  appContext,
                                  path,
                                  dialog,
                                  checkingRow,
                                  optionsContainer,
                                  dialogView,
                                  1))
                      .start();
                  break;
                }
                break;
              }
            }
          }
        }
        break;
      }
      // Runs from the external option of the dialog built in case 6.
      case 7: {
        FileActionSheet sheet = (FileActionSheet) this.target;
        AlertDialog dialog = (AlertDialog) this.payload;
        sheet.getClass();
        dialog.dismiss();
        sheet.dismiss();
        // The dialog and sheet are dismissed in every case, and the file opens externally when
        // there is one.
        if (sheet.file != null) {
          sheet.file.openFile();
        }
        break;
      }
      case 8: {
        SuggestionView suggestionView = (SuggestionView) this.target;
        String value = (String) ((LanguageEntry) this.payload).code;
        PermissionDialog owner = suggestionView.owner;
        // Picking the value that is already selected does nothing and leaves the dialog open. A
        // different value closes the dialog first and then passes the code to the callback, and
        // each step is skipped when its target is null.
        if (!value.equals(owner.selectedValue)) {
          android.app.Dialog shownDialog = owner.dialog;
          if (shownDialog != null) {
            shownDialog.dismiss();
          }
          SuggestionCallback callback = owner.callback;
          if (callback != null) {
            callback.applyLocale(value);
          }
        }
        break;
      }
      case 9: {
        Activity activity = (Activity) this.target;
        Dialog dialog = (Dialog) this.payload;
        try {
          // The first attempt sends the link to one specific app by setting its package. If
          // startActivity throws, for example when that app is missing, the same link is sent
          // without a package so any handler can take it.
          Intent intent = new Intent("android.intent.action.VIEW",
                  Uri.parse("https://t.me/example_channel"));
          intent.setPackage("org.telegram.messenger");
          activity.startActivity(intent);
        } catch (Exception ignored) {
          try {
            Intent fallbackIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://t.me/example_channel"));
            activity.startActivity(fallbackIntent);
          } catch (Exception ignored2) {
          }
        }
        // The dialog is dismissed whether or not a link was opened, guarded by isShowing and a
        // catch.
        try {
          if (dialog.isShowing()) {
            dialog.dismiss();
          }
        } catch (Exception ignored3) {
        }
        break;
      }
      default:
        break;
    }
  }
}
