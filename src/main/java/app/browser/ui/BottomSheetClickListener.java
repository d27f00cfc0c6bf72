/*
 * Handles the buttons of the browser item bottom sheet: mode 0 copies the item's URL to the
 * clipboard and confirms with a toast, modes 1 and 3 close the sheet and pass the item to
 * handlePlayback, and mode 2 and any other value close it and pass the item to handleDownload. The
 * item and the handler are read from the sheet at click time, not captured when the listener is
 * built.
 */
package app.browser.ui;

import android.view.View;

import app.log.AppLog;
import com.obdefen.manager.R;

public final class BottomSheetClickListener implements View.OnClickListener {

  public final int mode;
  public final BrowserItemBottomSheet sheet;

  public BottomSheetClickListener(BrowserItemBottomSheet sheet, int mode) {
    this.mode = mode;
    this.sheet = sheet;
  }

  @Override
  public void onClick(View v) {
    switch(mode) {
      case 0: {
        BrowserItemBottomSheet sheet = this.sheet;
        {
          String urlToCopy = sheet.fileInfo.url;
          // Nothing happens when the sheet is detached (no context) or the item has no URL.
          if (sheet.getContext() != null && urlToCopy != null) {
            try {
              android.content.ClipboardManager clipboard = 
                  (android.content.ClipboardManager) sheet.getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
              if (clipboard != null) {
                android.content.ClipData clip = android.content.ClipData.newPlainText("URL", urlToCopy);
                clipboard.setPrimaryClip(clip);
                android.widget.Toast.makeText(sheet.getContext(), R.string.link_copied, android.widget.Toast.LENGTH_SHORT).show();
              }
            } catch (Exception e) {
              // A clipboard failure is only logged; no toast is shown.
              AppLog.logError(e,
                  new StringBuilder("Error copying to clipboard: "), "BrowserItemBottomSheet");
            }
          }
        }
        break;
      }
      case 1: {
        BrowserItemBottomSheet sheet = this.sheet;
        {
          // The sheet is dismissed before the handler is looked up, so it closes even when
          // downloadOptions is null.
          sheet.dismiss();
          DownloadActionHandler downloadOptions = sheet.downloadOptions;
          if (downloadOptions != null) {
            downloadOptions.handlePlayback(sheet.fileInfo);
          }
        }
        break;
      }
      case 2: {
        BrowserItemBottomSheet sheet = this.sheet;
        {
          sheet.dismiss();
          DownloadActionHandler downloadOptions = sheet.downloadOptions;
          if (downloadOptions != null) {
            downloadOptions.handleDownload(sheet.fileInfo);
          }
        }
        break;
      }
      case 3: {
        BrowserItemBottomSheet sheet = this.sheet;
        {
          sheet.dismiss();
          DownloadActionHandler downloadOptions = sheet.downloadOptions;
          if (downloadOptions != null) {
            downloadOptions.handlePlayback(sheet.fileInfo);
          }
        }
        break;
      }
      // Covers mode 4 and above as well as mode 2's download action.
      default: {
        BrowserItemBottomSheet sheet = this.sheet;
        {
          sheet.dismiss();
          DownloadActionHandler downloadOptions = sheet.downloadOptions;
          if (downloadOptions != null) {
            downloadOptions.handleDownload(sheet.fileInfo);
          }
        }
        break;
      }
    }
  }
}
