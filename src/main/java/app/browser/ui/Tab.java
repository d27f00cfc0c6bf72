/*
 * Holds one browser tab's state, a random UUID id, URL, title, progress and favicon, plus an
 * optional WebView that can be released in two ways. destroy tears the WebView down and drops the
 * favicon. freeze first records the URL, scroll position and the WebView's saved state bundle,
 * then tears the view down and marks the tab frozen.
 */
package app.browser.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.UUID;

public final class Tab {
   public String tabId;
   public final boolean isIncognito;
   public final long creationTime;
   public long lastAccessTime;
   public String url;
   public String title;
   public WebView webView;
   public int scrollY;
   public boolean loading;
   public int progress;
   public Bitmap favicon;
   public String pendingUrl;
   public String pendingTitle;
   public String pendingIcon;
   public boolean screenshotTaken;
   public Bundle savedState;
   public boolean frozen;

   /**
    * The two timestamps come from separate clock reads, so lastAccessTime can be a millisecond
    * later. title starts empty, so getDisplayTitle falls back to the URL.
    */
   public Tab(String url, boolean isIncognito) {
      this.frozen = false;
      this.tabId = UUID.randomUUID().toString();
      this.loading = false;
      this.progress = 0;
      this.url = url;
      this.title = "";
      this.isIncognito = isIncognito;
      this.scrollY = 0;
      this.creationTime = System.currentTimeMillis();
      this.lastAccessTime = System.currentTimeMillis();
      this.pendingTitle = null;
      this.pendingIcon = null;
      this.screenshotTaken = false;
   }

   /**
    * A second call finds webView null and only clears favicon again.
    */
   public final void destroy() {
      if (this.webView != null) {
         try {
            this.webView.stopLoading();
            // true also deletes the disk cache files, which every WebView in the app shares.
            this.webView.clearCache(true);
            this.webView.clearHistory();
            this.webView.clearFormData();
            this.webView.removeAllViews();
            this.webView.loadUrl("about:blank");
            this.webView.destroyDrawingCache();
            // WebView.destroy needs the view removed from the hierarchy first, so the parent
            // detach comes before it.
            if (this.webView.getParent() != null) {
               ((ViewGroup)this.webView.getParent()).removeView(this.webView);
            }

            this.webView.destroy();
         } catch (Exception destroyError) {
            Log.e("Tab", "Error destroying WebView", destroyError);
         }

         // Cleared even when teardown threw, so the tab never keeps a half-destroyed WebView.
         this.webView = null;
      }

      this.favicon = null;
   }

   public final void freeze() {
      // Does nothing when already frozen or without a WebView. An exception before the last steps
      // leaves frozen false.
      if (!this.frozen && this.webView != null) {
         try {
            this.url = this.webView.getUrl();
            this.scrollY = this.webView.getScrollY();
            this.savedState = new Bundle();
            // saveState fills the bundle with the WebView's navigation state; scrollY is kept
            // separately.
            this.webView.saveState(this.savedState);

            try {
               this.webView.setDrawingCacheEnabled(true);
               this.webView.buildDrawingCache();
               Bitmap bitmap = this.webView.getDrawingCache();
               if (bitmap != null) {
                  int width = 200;
                  // Height keeps the aspect ratio at width 200: a 1080 × 1920 capture gives 200 /
                  // 1080 × 1920 ≈ 355.6, cast down to 355.
                  int height = (int)((float)width / (float)bitmap.getWidth() * (float)bitmap.getHeight());
                  Bitmap.createScaledBitmap(bitmap, width, height, true);
               }
            } catch (Exception screenshotError) {
               Log.e("Tab", "Error taking screenshot for frozen tab", screenshotError);
            } finally {
               // Runs whether or not the capture failed, so the drawing cache is always switched
               // off again.
               this.webView.destroyDrawingCache();
               this.webView.setDrawingCacheEnabled(false);
            }

            this.webView.stopLoading();
            this.webView.removeAllViews();
            this.webView.loadUrl("about:blank");
            if (this.webView.getParent() != null) {
               ((ViewGroup)this.webView.getParent()).removeView(this.webView);
            }

            this.webView.destroy();
            this.webView = null;
            this.frozen = true;
            Log.d("Tab", "Tab frozen: " + this.url);
         } catch (Exception freezeError) {
            Log.e("Tab", "Error freezing tab", freezeError);
         }

      }
   }

   /**
    * Example: title "  " with url "" gives "New Tab"; the title is judged blank after trimming,
    * while the URL only needs to be non-empty.
    */
   public final String getDisplayTitle() {
      String displayTitle;
      if (this.title != null && !this.title.trim().isEmpty()) {
         displayTitle = this.title;
      } else if (this.url != null && !this.url.isEmpty()) {
         displayTitle = this.url;
      } else {
         displayTitle = "New Tab";
      }

      return displayTitle;
   }

   @Override
   public final String toString() {
      return "Tab{id='" + this.tabId + "', url='" + this.url + "', title='" + this.title + "', isIncognito=" + this.isIncognito + "}";
   }
}
