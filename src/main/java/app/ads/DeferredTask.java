/*
 * Runs one of several deferred ad, browser, HLS and server actions, choosing the action by kind
 * and casting target to the type that kind expects. A target of the wrong type for its kind throws
 * ClassCastException when run. Kinds 0 and 1 repeat ad loads for AdFailureListener, and 2 relays
 * ad readiness to an activity. Kinds 3 to 5 update the browser, 11 to 15 drive HLS dialogs and
 * file callbacks, and 16 is a blocking accept loop for LocalM3u8Server.
 */
package app.ads;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.work.TabManager;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import app.browser.MultiTypeHolder;
import app.browser.ui.BrowserAdCallback;
import app.browser.ui.Tab;
import app.browser.ui.DownloadScannerDialog;
import app.browser.ui.FfmpegLogCallback;
import app.browser.ui.ScanResultHandler;
import app.dialog.HlsQualityDialog;
import app.download2.HlsDownloadCallback;
import app.download2.FolderAccessCallback;
import app.download2.LocalM3u8Server;
import app.action2.MainInitTask;
import app.extractor.RemoteExtractor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class DeferredTask implements Runnable {
  public final Object target;

  /**
   * Selects the branch in run(); kinds with no case there, such as 7 to 10, make run() do nothing.
   */
  public final int kind;

  public DeferredTask(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Always builds a kind 6 task whose target is the extractor.
   */
  public DeferredTask(RemoteExtractor remoteExtractor, FfmpegLogCallback ffmpegLogCallback) {
    kind = 6;
    target = remoteExtractor;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        ((AdFailureListener) target).owner.loadScannerAd();
        break;
      }
      case 1: {
        ((AdFailureListener) target).owner.loadBottomSheetAd();
        break;
      }
      case 2: {
        NativeAdHelper nativeAdHelper = (NativeAdHelper) target;
        // The listener's target is cast to MainInitTask, and nothing is posted while no listener
        // is set.
        if (nativeAdHelper.listener != null) {
          Log.d("NativeAdHelper", "[NATIVE_NOTIFY] Notifying listener that ads are loaded");
          ((MainInitTask) nativeAdHelper.listener.target).activity.runOnUiThread(new com.obdefen.manager.activity.AdsRefreshRunnable());
        }
        break;
      }
      case 3: {
        BrowserActivity browserActivity = ((ScanResultHandler) target).browser;
        BrowserActivity current = BrowserActivity.instance;
        // Resets the badge count to 0 on the handler's own browser activity.
        browserActivity.updateBadge(0);
        break;
      }
      case 4: {
        BrowserAdCallback browserAdCallback = (BrowserAdCallback) target;
        // The isAdded() check keeps the title update off a scanner dialog that is not currently
        // added.
        if (browserAdCallback.browser.activeWebView != null && browserAdCallback.browser.activeWebView.isAdded()) {
          DownloadScannerDialog scannerDialog = browserAdCallback.browser.activeWebView;
          String text = browserAdCallback.browser.getString(R.string.deep_scan_in_progress);
          TextView titleView = scannerDialog.titleView;
          if (titleView != null && text != null) {
            titleView.setText(text);
          }
        }
        break;
      }
      case 5: {
        BrowserAdCallback browserAdCallback = (BrowserAdCallback) target;
        BrowserActivity browserActivity = browserAdCallback.browser;
        // Reloads only while the activity reports active. It stops quietly if the tab manager, the
        // Tab read from it or that Tab's WebView is null.
        if (browserActivity.isActive()) {
          TabManager tabs = browserActivity.tabManager;
          if (tabs != null) {
            Tab tab = (Tab) tabs.c;
            if (tab != null && tab.webView != null) {
              tab.webView.reload();
            }
          }
        }
        break;
      }
      case 6: {
        RemoteExtractor remoteExtractor = (RemoteExtractor) target;
        // Readiness is reported as whether the extractor obtained a config.
        boolean success = remoteExtractor.config != null;
        FfmpegLogCallback.logRemoteExtractorReady(success);
        break;
      }
      case 11: {
        HlsQualityDialog dialog = (HlsQualityDialog) target;
        dialog.setLoading(false);
        // Live-stream state: shows the warning, hides the quality choices and disables download.
        dialog.liveWarningView.setVisibility(View.VISIBLE);
        dialog.liveWarningView.setText(R.string.hls_live_stream_warning);
        dialog.qualityGroup.setVisibility(View.GONE);
        dialog.downloadButton.setEnabled(false);
        break;
      }
      case 12: {
        // Here the dialog is reached through a MultiTypeHolder rather than being the target
        // itself.
        HlsQualityDialog dialog = (HlsQualityDialog) ((MultiTypeHolder) target).target;
        dialog.setLoading(false);
        dialog.qualityGroup.setVisibility(View.GONE);
        // Ready state: hides the quality choices and enables download.
        dialog.titleView.setText(R.string.hls_ready_to_download);
        dialog.downloadButton.setEnabled(true);
        break;
      }
      case 13: {
        ((HlsDownloadCallback) target).onError("Invalid URL");
        break;
      }
      // Kinds 14 and 15 retry opening or installing the file once folder access is granted.
      case 14: {
        ((FolderAccessCallback) target).owner.openResolvedFile();
        break;
      }
      case 15: {
        ((FolderAccessCallback) target).owner.installOrOpenApk();
        break;
      }
      case 16: {
        LocalM3u8Server server = (LocalM3u8Server) target;
        int failures = 0;
        // Because accept() blocks, running this on the main thread would freeze it. The loop exits
        // when running is cleared or the server socket is null or closed. Each client gets a 15
        // second read timeout and is closed in finally, whether or not handleRequest throws.
        while (server.running.get()) {
          ServerSocket ss = server.serverSocket;
          if (ss == null || ss.isClosed()) break;
          Socket client = null;
          try {
            client = server.serverSocket.accept();
            client.setSoTimeout(15000);
            server.handleRequest(client);
          } catch (IOException e) {
            // Errors while the server is still running are logged and the loop keeps accepting. An
            // error after shutdown is not logged, and the while check then ends the loop.
            if (server.running.get()) {
              Log.w("LocalM3u8Server", "accept/handle error: " + e.getMessage());
            } else if (++failures >= 4) {
              break;
            }
          } finally {
            if (client != null) try { client.close(); } catch (Exception ignored) {}
          }
        }
        break;
      }
      default:
        break;
    }
  }
}
