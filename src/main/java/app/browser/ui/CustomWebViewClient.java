/*
 * Decides what happens to each navigation, page event, request and load error of one browser tab's
 * WebView. Both shouldOverrideUrlLoading callbacks pass their URL to shouldHandleUrl, which either
 * consumes it or lets the WebView load it. A consumed URL may become an internal deep link, an
 * external app launch, a Play Store link, a download or a reload with a Referer header. Page start
 * and finish update tab and activity state and inject popup, adblock, scriptlet and PDF scripts,
 * skipping about:, data:, file: and challenge URLs. onReceivedHttpError opens a five-second
 * challenge window through challengeActive, challengeHost and challengeExpiry, which
 * isChallengeUrl reads and shouldHandleUrl can close. shouldInterceptRequest passes each request
 * to a StreamDetector and queues newly seen stream URLs as DownloadInfo entries.
 */
package app.browser.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.action.DelayedTask;
import app.adblock.AdBlocker;
import app.adblock.SecureWebViewClient;
import app.scriptlet.CosmeticFilterManager;
import app.scriptlet.ScriptletManager;
import app.util.DownloadUtils;

import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.browser.MediaJSInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link WebViewClient} implementation with ad-block script injection and tab association.
 *
 * <p>Adds tab-specific behaviour on top of {@link SecureWebViewClient}: per-tab URL tracking,
 * media stream detection, external URI/app deep-link handling, scriptlet injection,
 * popup blocking and Cloudflare challenge handling.</p>
 */
public final class CustomWebViewClient extends SecureWebViewClient {

	/**
	 * Identifies this client's tab; onPageFinished compares it with activeTab.tabId, and
	 * onPageStarted passes it to onPageUrlChanged.
	 */
	public final String tabId;
	/**
	 * Used only by onPageStarted and onPageFinished for per-tab state; URL handling, script
	 * injection and error display use browserActivity instead.
	 */
	public final BrowserActivity tabActivity;
	public final BrowserActivity browserActivity;
	/**
	 * One detector per client; onPageStarted empties it for each new page, and
	 * shouldInterceptRequest registers requests with it.
	 */
	public final StreamDetector networkInterceptor;
	/**
	 * Filled from shouldInterceptRequest, which WebView calls off the UI thread, so every access
	 * synchronizes on the list itself; entries are unique by URL.
	 */
	public final ArrayList<DownloadInfo> pendingDownloads = new ArrayList<>();

	/**
	 * Set together by onReceivedHttpError, with the expiry at now plus CHALLENGE_TTL_MS.
	 * shouldHandleUrl resets all three when navigation moves to another host. isChallengeUrl
	 * clears the flag and host once the expiry has passed.
	 */
	public volatile boolean challengeActive = false;
	public volatile long challengeExpiry = 0;
	public volatile String challengeHost = null;
	private static final long CHALLENGE_TTL_MS = 5000L;
	/**
	 * Lower-cased hosts that have returned a challenge response; a later 403 or 503 from one of
	 * them counts as a challenge even without identifying headers.
	 */
	public final Set<String> cloudflareHosts = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * The first argument goes both to the superclass and to browserActivity; the second becomes
	 * tabActivity.
	 */
	public CustomWebViewClient(BrowserActivity context, BrowserActivity activity, String tabId) {
		super(context);
		this.networkInterceptor = new StreamDetector();
		this.tabId = tabId;
		this.tabActivity = activity;
		this.browserActivity = context;
	}

	/**
	 * Case-insensitive substring match, so any package containing one of these words counts, e.g.
	 * "com.example.browser.lite" gives true; null gives false.
	 */
	public static boolean isBrowserPackage(String packageName) {
		if (packageName == null) return false;
		String pkg = packageName.toLowerCase();
		return pkg.contains("chrome") || pkg.contains("browser") || pkg.contains("firefox") ||
				pkg.contains("opera") || pkg.contains("edge") || pkg.contains("samsung.android.app.sbrowser") ||
				pkg.contains("brave") || pkg.contains("vivaldi") || pkg.contains("duckduckgo") ||
				pkg.contains("kiwi") || pkg.equals("com.android.browser") || pkg.equals("org.mozilla.firefox") ||
				pkg.equals("com.opera.browser") || pkg.equals("com.opera.mini.native") || pkg.equals("com.microsoft.emmx");
	}

	public static boolean isExternalScheme(String url) {
		String lower = url.toLowerCase();
		return lower.startsWith("tel:") || lower.startsWith("mailto:") ||
				lower.startsWith("sms:") || lower.startsWith("smsto:") ||
				lower.startsWith("mms:") || lower.startsWith("mmsto:") ||
				// Messaging & social
				lower.startsWith("whatsapp:") || lower.startsWith("tg:") ||
				lower.startsWith("telegram:") || lower.startsWith("fb:") ||
				lower.startsWith("fb-messenger:") || lower.startsWith("instagram:") ||
				lower.startsWith("twitter:") || lower.startsWith("x:") ||
				lower.startsWith("snapchat:") || lower.startsWith("viber:") ||
				lower.startsWith("line:") || lower.startsWith("skype:") ||
				lower.startsWith("zoom:") ||
				// Maps & navigation
				lower.startsWith("geo:") || lower.startsWith("maps:") ||
				lower.startsWith("google.navigation:") || lower.startsWith("waze:") ||
				// Media & entertainment
				lower.startsWith("spotify:") || lower.startsWith("youtube:") ||
				lower.startsWith("vnd.youtube:") || lower.startsWith("twitch:") ||
				lower.startsWith("discord:") || lower.startsWith("slack:") ||
				lower.startsWith("linkedin:") || lower.startsWith("pinterest:") ||
				lower.startsWith("tiktok:") || lower.startsWith("reddit:") ||
				// Payments
				lower.startsWith("paypal:") || lower.startsWith("venmo:") ||
				lower.startsWith("cashapp:") || lower.startsWith("zelle:");
	}

	/**
	 * Shared URL handler for both API 24+ and legacy URL override callbacks.
	 * Returns true if the URL was handled (should NOT load in WebView).
	 */
	public final boolean shouldHandleUrl(WebView view, String url, boolean hasGesture, boolean isRedirect, String currentPageUrl) {
		// Returning false leaves the WebView to load the URL itself.
		if (url == null || view == null) return false;

		// CF challenge host escape
		if (challengeActive && challengeHost != null) {
			try {
				Uri parsed = Uri.parse(url);
				String host = parsed.getHost();
				// A null host, as with tel: or other opaque URIs, leaves the challenge window
				// open; only a different real host closes it early.
				if (host != null && !host.equalsIgnoreCase(challengeHost)) {
					challengeActive = false;
					challengeHost = null;
					challengeExpiry = 0;
				}
			} catch (Exception ignored) {}
		}

		BrowserActivity activity = this.browserActivity;

		// Freeze guard
		try {
			// While freezeEnabled is set, every navigation is swallowed, including the deep links
			// below.
			if (activity != null && activity.freezeEnabled) return true;
		} catch (Exception ignored) {}

		// 1. Internal deep links
		if (url.startsWith("tdm://home")) {
			if (activity != null) activity.showHomePage();
			return true;
		}

		// 1d. App schemes
		// handleExternalUrl takes the schemes it opens itself (tdm, tdmbrowser, tdmstory,
		// urlplayer, urlvplayer); the app's other schemes go on to 1b.
		if (activity != null && activity.handleExternalUrl(url)) {
			return true;
		}

		// 1b. App deep links
		String lowerUrl = url.toLowerCase();
		// These schemes are launched without checking for a handler; if the launch throws, the
		// error is logged and true is still returned, so the WebView never tries to load the
		// scheme.
		if (lowerUrl.startsWith("tdmvideo://") ||
				lowerUrl.startsWith("tmhelper://") ||
				lowerUrl.startsWith("tmdownloader://")) {
			try {
				Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (activity != null) activity.startActivity(appIntent);
			} catch (Exception e) {
				Log.e("CustomWebViewClient", "Failed to handle app deep link: " + url, e);
			}
			return true;
		}

		// 2. Popup blocker (gesture check)
		boolean shouldBlockPopup = false;
		// Gesture-based blocking applies only while the ad controller is enabled; with it off,
		// every URL goes on to the scheme handling below.
		if (activity != null && activity.adController != null && activity.adController.enabled) {
			String urlLower = url.toLowerCase();

			boolean suspect = false;
			if (urlLower.startsWith("intent://") || urlLower.startsWith("market://") || isExternalScheme(url)) {
				suspect = true;
			}

			if (!hasGesture && suspect) shouldBlockPopup = true;
				else if (!hasGesture && (urlLower.contains("://play.google.com") || urlLower.contains("/store/apps/"))) {
				shouldBlockPopup = true;
			}
		}

		if (shouldBlockPopup) return true;

		// 2b. Intent scheme
		if (url.startsWith("intent://")) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (intent != null) {
					// Adding the BROWSABLE category and clearing the component restricts the
					// launch to activities that accept browsable intents, so the page cannot name
					// an explicit component; the selector intent gets the same treatment.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					Intent selector = intent.getSelector();
					if (selector != null) {
						selector.addCategory(Intent.CATEGORY_BROWSABLE);
						selector.setComponent(null);
					}
					Context ctx = view.getContext();

					ResolveInfo resolveInfo = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (resolveInfo != null) {
						String targetPackage = resolveInfo.activityInfo.packageName;
						boolean blockApps = false;
						if (activity != null && activity.adController != null && activity.adController.enabled) blockApps = true;

						// With the blocker enabled, a target that looks like another browser
						// package is dropped silently, returning true so that nothing loads.
						if (blockApps && isBrowserPackage(targetPackage)) return true;

						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(intent);
						return true;
					} else {
						// With no handling app, an http or https browser_fallback_url is loaded in
						// this view. Otherwise, a named package opens the store's details page,
						// and the web Play Store page is used when no store app exists. If none of
						// these applies, control reaches the Referer step, which returns false
						// because the scheme is not http or https.
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
						if (fallbackUrl != null && !fallbackUrl.isEmpty()
								&& ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme))) {
							view.loadUrl(fallbackUrl);
							return true;
						}
						String pkg = intent.getPackage();
						if (pkg != null && !pkg.isEmpty()) {
							try {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + pkg));
								marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(marketIntent);
								return true;
							} catch (android.content.ActivityNotFoundException ex) {
								view.loadUrl("https://play.google.com/store/apps/details?id=" + pkg);
								return true;
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("CustomWebViewClient", "Failed to handle intent URL: " + url, e);
				return true;
			}
		}
		// 2c. External URI schemes
		else if (isExternalScheme(url)) {
			// The app is launched only when resolveActivity finds a handler. Otherwise control
			// falls through to the Referer step, which returns false for these non-http schemes.
			if (activity != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(intent);
						return true;
					} else {
						Log.w("CustomWebViewClient", "No app to handle scheme: " + url);
					}
				} catch (android.content.ActivityNotFoundException e) {
					Log.e("CustomWebViewClient", "No activity for: " + url, e);
				} catch (Exception e) {
					Log.e("CustomWebViewClient", "Error handling external scheme: " + url, e);
				}
			}
		}
		else if (url.startsWith("market://")) {
				if (activity != null) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
						return true;
					} catch (android.content.ActivityNotFoundException e) {
						try {
							Uri mUri = Uri.parse(url);
							String pkg = mUri.getQueryParameter("id");
							if (pkg != null) {
								activity.navigateTo("https://play.google.com/store/apps/details?id=" + pkg);
								return true;
							}
						} catch (Exception ex) {
							Log.e("CustomWebViewClient", "Error converting market URL", ex);
						}
					} catch (Exception e) {
						Log.e("CustomWebViewClient", "Error handling market URL: " + url, e);
					}
				}
			}
			else {
				// Download heuristics, tried in order until one matches: a path ending in one of
				// DownloadUtils.fileExtensions, DownloadUtils.isDirectDownloadUrl, a path
				// containing "download" that ends in .apk, and a URL with both "filename=" and
				// ".apk".
				boolean isDirectDownload = false;
				if (!url.isEmpty()) {
					if (!url.isEmpty()) {
						String path = DownloadUtils.getUrlPath(url);
						if (path != null && !path.isEmpty()) {
							String lowerPath = path.toLowerCase();
							for (String ext : DownloadUtils.fileExtensions) {
								if (lowerPath.endsWith(ext)) {
									isDirectDownload = true;
									break;
								}
							}
						}
					}

					if (!isDirectDownload) {
						if (DownloadUtils.isDirectDownloadUrl(url)) {
							isDirectDownload = true;
						} else if (DownloadUtils.isDirectDownloadUrl(url)) {
							isDirectDownload = true;
						}
					}

					if (!isDirectDownload) {
						String path = DownloadUtils.getUrlPath(url);
						if (path != null) {
							String lowerPath = path.toLowerCase();
							if (lowerPath.contains("download") && lowerPath.endsWith(".apk")) {
								isDirectDownload = true;
							}
						}
					}

					if (!isDirectDownload) {
						String urlLower = url.toLowerCase();
						if (urlLower.contains("filename=") && urlLower.contains(".apk")) {
							isDirectDownload = true;
						}
					}
				}

				if (!isDirectDownload && DownloadUtils.isDirectDownloadUrl(url)) {
					isDirectDownload = true;
				}

				// The current page, unless it is about:blank, is saved as backupUrl before the
				// download starts, and the URL is consumed. With no activity, control goes on to
				// the Referer step instead.
				if (isDirectDownload) {
					if (activity != null) {
						String pageUrl = view.getUrl();
						if (pageUrl != null && !pageUrl.isEmpty() && !pageUrl.isEmpty()) {
							if (!pageUrl.equals("about:blank")) {
								activity.backupUrl = pageUrl;
							}
						}
						activity.startDownload(url);
						return true;
					}
				}
			}

		// 3. Referer preservation
			if (currentPageUrl != null && !currentPageUrl.isEmpty() && !isRedirect) {
				try {
					Uri pageUri = Uri.parse(currentPageUrl);
					Uri targetUri = Uri.parse(url);
					String pageHost = pageUri.getHost();
					String targetHost = targetUri.getHost();
					if (pageHost != null && targetHost != null && pageHost.equals(targetHost)) {
						String scheme = targetUri.getScheme();
						if ("http".equals(scheme) || "https".equals(scheme)) {
							HashMap<String, String> headers = new HashMap<>();
							headers.put("Referer", currentPageUrl);
							view.loadUrl(url, headers);
							return true;
						}
					}
				} catch (Exception e) {}
			}

			return false;
	}

	/**
	 * Looks up the cosmetic-filter script for the page's host and evaluates it. Blocking must be
	 * enabled, and trusted hosts and challenge URLs are skipped. If parsing fails, host stays null
	 * and is still passed to getScriptForDomain.
	 */
	public final void injectAdblockScript(WebView view, String url) {
		if (view == null || url == null) return;
		if (url.startsWith("about:") || url.startsWith("data:") || url.startsWith("file:")) return;

		BrowserActivity activity = this.browserActivity;
		if (activity == null) return;

		if (!AdBlocker.isBlockingEnabled(activity)) return;

		if (DownloadUtils.isTrustedHost(url)) return;

		if (isChallengeUrl(url)) return;

		String host = null;
		try {
			Uri uri = Uri.parse(url);
			host = uri.getHost();
		} catch (Exception ignored) {}

		try {
			CosmeticFilterManager manager = CosmeticFilterManager.getInstance(view.getContext());
			if (manager != null) {
				String script = manager.getScriptForDomain(host);
				if (script != null && !script.isEmpty()) {
					view.evaluateJavascript(script, null);
					Log.d("CustomWebViewClient", "Injected adblock script for: " + host);
				}
			}
		} catch (Exception e) {
			Log.e("CustomWebViewClient", "Error injecting adblock script", e);
		}
	}

	/**
	 * Runs popup-interceptor.js, loaded on each call. This injection depends only on the ad
	 * controller being enabled, not on AdBlocker's setting; a missing or empty scriptlet injects
	 * nothing.
	 */
	public final void injectPopupScript(WebView view, String url) {
		if (view == null || url == null) return;
		if (url.startsWith("about:") || url.startsWith("data:") || url.startsWith("file:")) return;

		BrowserActivity activity = this.browserActivity;
		if (activity == null) return;

		if (activity.adController == null || !activity.adController.enabled || isChallengeUrl(url)) return;

		try {
			ScriptletManager scriptletManager = ScriptletManager.getInstance(view.getContext());
			if (scriptletManager != null) {
				String script = "";
				try {
					String s = scriptletManager.loadScriptlet("popup-interceptor.js");
					if (s != null && !s.isEmpty()) script = s;
				} catch (Exception e) {
					Log.e("ScriptletManager", "Error loading popup interceptor", e);
				}

				if (!script.isEmpty()) {
					view.evaluateJavascript(script, null);
				}
			}
		} catch (Exception e) {
			Log.e("CustomWebViewClient", "Error injecting popup interceptor", e);
		}
	}

	/**
	 * With isScroll true, as on page start, the manager is initialized on first use and its
	 * combinedScript is evaluated. With false, as on page finish, only a snippet runs that resets
	 * inline overflow styles on body and html, undoing any scroll lock a page's scripts applied.
	 */
	public final void injectScriptlets(WebView view, String url, boolean isScroll) {
		if (view == null || url == null) return;
		if (url.startsWith("about:") || url.startsWith("data:") || url.startsWith("file:")) return;

		BrowserActivity activity = this.browserActivity;
		if (activity == null) return;

		if (!AdBlocker.isBlockingEnabled(activity)) return;

		try {
			// Whitelisted URLs skip scriptlets; the adblock and popup injections have no such
			// check.
			if (AdBlocker.isWhitelisted(view.getContext(), url)) return;
		} catch (Exception ignored) {}

		try {
			if (DownloadUtils.isTrustedHost(url)) return;
		} catch (Exception ignored) {}

		try {
			if (isChallengeUrl(url)) return;
		} catch (Exception ignored) {}

		try {
			ScriptletManager manager = ScriptletManager.getInstance(view.getContext());
			if (manager != null) {
				String script = "";
				if (isScroll) {
					if (!manager.initialized) {
						manager.initScriptlets();
					}
					if (manager.combinedScript != null) {
						script = manager.combinedScript;
					}
				} else {
					script = "(function(){try{" +
							"document.body.style.overflow='';" +
							"document.documentElement.style.overflow='';" +
							"}catch(e){}})();";
				}

				if (script != null && !script.isEmpty()) {
					view.evaluateJavascript(script, null);
				}
			}
		} catch (Exception e) {
			Log.e("CustomWebViewClient", "Error injecting scriptlets", e);
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		BrowserActivity activity = tabActivity;
		if (activity != null) {
			Tab tab = activity.tabManager.j(tabId);
			if (tab != null) {
				tab.url = url;
				Tab activeTab = (Tab) activity.tabManager.c;
				if (activeTab != null && activeTab.tabId.equals(tabId)) {
					activity.currentUrl2 = url;

					// When hasPermission is set, the active WebView's cache mode returns to
					// LOAD_DEFAULT once, and the flag is cleared so later pages keep it.
					if (activity.hasPermission) {
						activity.hasPermission = false;
						WebView activeWv = activeTab.webView;
						if (activeWv != null) activeWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
					}
					activity.hasPendingOpen = false;
					activity.updateReloadIcon();
					activity.updateNavigationButtons();

					if (tab.screenshotTaken && activity.editingUrl) {
						activity.hideErrorView();
					}

					// data: URLs are excluded from the icon source but still recorded in history.
					// Incognito tabs and a destroyed activity never record visits.
					if (url != null && !url.isEmpty() && !url.equals("about:blank") && !url.startsWith("data:")) {
						tab.pendingIcon = url;
					}
					if (url != null && !url.isEmpty() && !url.equals("about:blank")) {
						if (!tab.isIncognito && !activity.destroyedFlag) {
							activity.bookmarkStore.recordVisit(url, tab.title, null);
						}
					}
					if (activity.darkModeEnabled) {
						activity.applyDarkMode();
					}
					if (activity.downloadScannerEnabled) {
						WebView wv = activeTab.webView;
						if (wv != null) MediaJSInterface.injectScript(wv);
					}
					Handler delayHandler = activity.delayHandler;
					// Any DelayedTask still pending is removed before a new one is posted 1500 ms
					// later, so a quick run of page finishes leaves only the most recent one
					// queued; tabCount is reset to 0 first.
					if (activity.downloadScannerEnabled) {
						if (activity.interstitialAd != null) delayHandler.removeCallbacks(activity.interstitialAd);
						activity.tabCount = 0;
						delayHandler.postDelayed(activity.interstitialAd = new DelayedTask(activity, 20), 1500);
					}
				}
			}
		}
		// Persists cookies gathered during the page load.
		try {
			CookieManager cm = CookieManager.getInstance();
			if (cm != null) cm.flush();
		} catch (Exception ignored) {}
		// These injections run for every finished page, whether or not its tab is active.
		injectAdblockScript(view, url);
		injectScriptlets(view, url, false);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			BrowserActivity activity = tabActivity;
			if (activity != null) activity.onPageUrlChanged(tabId, url);
			// Clearing detectedStreams and seenKeys keeps streams from the previous page from
			// carrying over. The new referer becomes part of the keys that shouldInterceptRequest
			// computes.
			StreamDetector interceptor = this.networkInterceptor;
			if (interceptor != null) {
				interceptor.detectedStreams.clear();
				interceptor.seenKeys.clear();
				Log.d("NetworkInterceptor", "Cleared detected URLs and cache");
				interceptor.referer = url;
			}

			injectPopupScript(view, url);

			// Makes navigator.pdfViewerEnabled report true and wraps document.createElement. For
			// object or embed elements whose data or type contains "pdf", setting onerror instead
			// calls onload after 50 ms, and addEventListener('error') is ignored. The _pdfSpoofed
			// flag stops a second run on the same document from wrapping twice.
			if (view != null && url != null && !url.startsWith("about:") && !url.startsWith("data:")
					&& !url.startsWith("file:") && !isChallengeUrl(url)) {
				try {
					String pdfFix =
							"(function(){if(window._pdfSpoofed)return;" +
							"window._pdfSpoofed=true;" +
							"try{Object.defineProperty(navigator,'pdfViewerEnabled'," +
							"{get:function(){return true},configurable:true})}catch(e){}" +
							"var _origCreate=document.createElement.bind(document);" +
							"document.createElement=function(tag){" +
							"var el=_origCreate.apply(document,arguments);" +
							"try{if(typeof tag==='string'&&" +
							"(tag.toLowerCase()==='object'||tag.toLowerCase()==='embed')){" +
							"var _realErr=null;" +
							"Object.defineProperty(el,'onerror',{" +
							"get:function(){return _realErr}," +
							"set:function(fn){" +
							"var d=el.getAttribute('data')||el.data||el.type||'';" +
							"if(d.indexOf('pdf')!==-1){_realErr=null;" +
							"setTimeout(function(){try{if(el.onload)el.onload()}catch(e){}},50)}" +
							"else{_realErr=fn}},configurable:true});" +
							"var _origAdd=el.addEventListener.bind(el);" +
							"el.addEventListener=function(ev,fn,o){" +
							"if(ev==='error'){var d=el.getAttribute('data')||el.data||el.type||'';" +
							"if(d.indexOf('pdf')!==-1)return}" +
							"return _origAdd(ev,fn,o)};" +
							"}}catch(e){}" +
							"return el};" +
							"})();";
					view.evaluateJavascript(pdfFix, null);
				} catch (Exception ignored) {}
			}

			injectAdblockScript(view, url);
			injectScriptlets(view, url, true);

			BrowserActivity browserActivity = this.browserActivity;
			if (browserActivity != null) {
				if (url != null && !url.isEmpty() && !url.equals("about:blank")) {
					// backupUrl and cookieData are refreshed on each page start; null cookies
					// leave the previous cookieData in place.
					browserActivity.backupUrl = url;
				}

				if (url != null) {
					try {
						CookieManager cookieManager = CookieManager.getInstance();
						if (cookieManager != null) {
							String cookies = cookieManager.getCookie(url);
							if (cookies != null) {
								browserActivity.cookieData = cookies;
							}
						}
					} catch (Exception ignored) {}
				}
			}
		} catch (Exception e) {
			Log.e("CustomWebViewClient", "Error in onPageStarted", e);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
		try {
			Log.w("CustomWebViewClient", "onReceivedError(legacy): code=" + errorCode + " desc=" + description + " url=" + failingUrl);
			BrowserActivity activity = browserActivity;
			if (activity == null) return;
			if (activity.isActive()) {
				String currentUrl = view != null ? view.getUrl() : null;
				if (failingUrl != null && failingUrl.equals(currentUrl)) {
					int category = MediaUrlUtils.mapWebErrorCode(errorCode);
					activity.showLoadError(category, failingUrl);
					if (view != null) view.stopLoading();
				}
			}
		} catch (Exception e) {
			Log.e("CustomWebViewClient", "Error in onReceivedError(legacy)", e);
		}
	}

	@Override
	public final void onReceivedHttpError(final WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		// Prefetch requests are ignored; both header spellings are tried because map keys are
		// case-sensitive.
		if (request == null || errorResponse == null) return;

		try {
			Map<String, String> reqHeaders = request.getRequestHeaders();
			if (reqHeaders != null) {
				String purpose = reqHeaders.get("Sec-Purpose");
				if (purpose == null) purpose = reqHeaders.get("sec-purpose");
				if (purpose != null && purpose.contains("prefetch")) return;
			}
		} catch (Exception ignored) {}

		// Subresource and subframe failures never show an error page.
		if (!request.isForMainFrame()) return;

		int statusCode = errorResponse.getStatusCode();

		try {
			String reqUrl = request.getUrl() != null ? request.getUrl().toString() : null;
			Map<String, String> resHeaders = errorResponse.getResponseHeaders();
			String headersStr = resHeaders == null ? "null" : resHeaders.toString();
			Log.w("CustomWebViewClient", "onReceivedHttpError: status=" + statusCode
					+ " url=" + reqUrl + " headers=" + headersStr);
		} catch (Exception ignored) {}

		// A 403 or 503 counts as a challenge when a Server header contains "cloudflare", when any
		// cf-ray header is present, or when the host is already in cloudflareHosts. Example: a
		// challenge at time t for a.com makes isChallengeUrl true for a.com until t+5000 ms, and
		// the page still loads with no error shown.
		if ((statusCode == 403 || statusCode == 503)) {
			String host = null;
			try {
				if (request != null && request.getUrl() != null) host = request.getUrl().getHost();
			} catch (Exception ignored) {}
			boolean isCloudflare = false;
			try {
				Map<String, String> headers = errorResponse.getResponseHeaders();
				if (headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						if (key == null || value == null) continue;
						String lowerKey = key.toLowerCase();
						if (("server".equals(lowerKey) && value.toLowerCase().contains("cloudflare"))
								|| ("cf-ray".equals(lowerKey))) {
							isCloudflare = true;
							break;
						}
					}
				}
			} catch (Exception ignored) {}

			if (!isCloudflare && host != null && cloudflareHosts.contains(host.toLowerCase())) {
				Log.d("CustomWebViewClient", "Treating " + statusCode + " on " + host + " as Cloudflare (known CF host)");
				isCloudflare = true;
			}

			if (isCloudflare) {
				Log.d("CustomWebViewClient", "Cloudflare challenge detected, allowing page to load");
				challengeActive = true;
				challengeExpiry = System.currentTimeMillis() + CHALLENGE_TTL_MS;
				challengeHost = host;
				if (host != null) {
					cloudflareHosts.add(host.toLowerCase());
				}
				return;
			}
		}

		if (statusCode >= 400) {
			// A 403 or 503 that is not a challenge also shows no error.
			if (statusCode == 403 || statusCode == 503) return;

			String errUrl = null;
			try {
				if (request != null && request.getUrl() != null) errUrl = request.getUrl().toString();
			} catch (Exception ignored) {}
			BrowserActivity activity = browserActivity;
			if (activity != null && activity.isActive()) {
				// Examples: 502 gives 5, 404 gives 4, 408 gives 2, and 410 gives 6.
				int errorCategory = (statusCode >= 500 && statusCode < 600) ? 5
						: (statusCode == 404) ? 4
						: (statusCode == 408 || statusCode == 504) ? 2
						: 6;
				browserActivity.showLoadError(errorCategory, errUrl);
				if (view != null) view.stopLoading();
			}
		}
	}

	/**
	 * URLs with challenge markers always count. Within the window, the challenged host counts, as
	 * does any URL when no host was recorded or when parsing throws. After expiry the flag and
	 * host are cleared, and challengeExpiry is left as it was.
	 */
	public final boolean isChallengeUrl(String url) {
		if (url != null && (url.contains("__cf_chl_") || url.contains("/cdn-cgi/challenge-platform/"))) return true;
		if (challengeActive) {
			if (System.currentTimeMillis() < challengeExpiry) {
				if (challengeHost == null) return true;
				try {
					Uri parsed = Uri.parse(url);
					String host = parsed.getHost();
					if (host != null && host.equalsIgnoreCase(challengeHost)) return true;
				} catch (Exception ignored) {
					return true;
				}
			} else {
				challengeActive = false;
				challengeHost = null;
			}
		}
		return false;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if (request != null && request.getUrl() != null) {
			String hostUrl = request.getUrl().toString();
			String lowerUrl = hostUrl.toLowerCase();
			if (lowerUrl.contains(".m3u8") || lowerUrl.contains(".mpd") || lowerUrl.contains("/hls/")) {
				Log.d("CustomWebViewClient", ">>> HLS/DASH Request: " + hostUrl);
			}

			StreamDetector interceptor = this.networkInterceptor;
			if (interceptor == null) {
				return super.shouldInterceptRequest(view, request);
			}

			boolean isStream = false;
			if (request.getUrl() != null) {
				String url = request.getUrl().toString();
				String method = request.getMethod();
				java.util.Map<String, String> headers = request.getRequestHeaders();
				int key = StreamDetector.keyHash(interceptor.referer, url, method);
				// seenKeys holds keys for streams already reported from page scripts. remove both
				// tests and consumes the key, so one matching network request is skipped and any
				// repeat after it is registered again.
				if (!interceptor.seenKeys.remove(key)) {
					isStream = interceptor.registerStream(url, headers, "network");
				} else {
					Log.d("NetworkInterceptor", "Skipping (already from JS): " + url.substring(0, Math.min(60, url.length())));
					isStream = false;
				}
			}

			if (isStream) {
				String url = hostUrl;
				Map<String, String> headers = request.getRequestHeaders();
				String referer = null;
				if (headers != null) {
					referer = headers.get("Referer");
					if (referer == null) referer = headers.get("referer");
				}
				String cookies = null;
				try {
					CookieManager cm = CookieManager.getInstance();
					if (cm != null) cookies = cm.getCookie(url);
				} catch (Exception ignored) {}

				// Headers are copied so the stored DownloadInfo is independent of the request's
				// map.
				HashMap<String, String> downloadHeaders = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
				DownloadInfo downloadInfo = new DownloadInfo();
				downloadInfo.url = url;
				downloadInfo.referer = referer;
				downloadInfo.cookie = cookies;
				downloadInfo.headers = downloadHeaders;

				System.currentTimeMillis();
				synchronized (pendingDownloads) {
					boolean exists = false;
					// Duplicate URLs are dropped, so each stream is queued to the activity only
					// once.
					for (DownloadInfo info : pendingDownloads) {
						if (info.url.equals(url)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						pendingDownloads.add(downloadInfo);
						Log.d("CustomWebViewClient", "Intercepted downloadable: " + url);
						Log.d("CustomWebViewClient", "  Referer: " + referer);
						Log.d("CustomWebViewClient", "  Cookies: " + (cookies != null ? "[" + cookies.length() + " chars]" : null));

						BrowserActivity activity = browserActivity;
						if (activity != null) activity.queueEntryLoad(downloadInfo);
					}
				}
			}
		}

		return super.shouldInterceptRequest(view, request);
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		try {
			if (request == null || request.getUrl() == null) return false;
			String url = request.getUrl().toString();
			boolean hasGesture = request.hasGesture();
			boolean isRedirect = request.isRedirect();
			// The current page URL is passed only for main-frame requests, so the Referer step in
			// shouldHandleUrl never applies to subframes.
			String currentPageUrl = view != null && request.isForMainFrame() ? view.getUrl() : null;
			return shouldHandleUrl(view, url, hasGesture, isRedirect, currentPageUrl);
		} catch (Exception e) {
			Log.e("CustomWebViewClient", "Error in shouldOverrideUrlLoading", e);
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			// Legacy API (< 24): no gesture info available, safe to treat as no-gesture
			boolean hasGesture = false;
			// isRedirect is always false here, so on this path the Referer step can apply to
			// redirects too.
			boolean isRedirect = false;
			String currentPageUrl = view != null ? view.getUrl() : null;
			return shouldHandleUrl(view, url, hasGesture, isRedirect, currentPageUrl);
		} catch (Exception e) {
			Log.e("CustomWebViewClient", "Error in shouldOverrideUrlLoading (legacy)", e);
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		if (request == null || error == null) return;

		// Subframe errors go to the superclass and show no error page.
		if (!request.isForMainFrame()) {
			super.onReceivedError(view, request, error);
			return;
		}

		String errUrl = null;
		if (request != null && request.getUrl() != null) {
			errUrl = request.getUrl().toString();
		}
		int code = error.getErrorCode();
		CharSequence desc = null;
		try {
			desc = error.getDescription();
		} catch (Exception ignored) {}

		Log.w("CustomWebViewClient", "onReceivedError: code=" + code + " desc=" + desc + " url=" + errUrl);

		// ERROR_UNKNOWN is logged only; any other main-frame error is mapped to a category, shown
		// when the activity is active, and stops loading.
		if (code == WebViewClient.ERROR_UNKNOWN) return;

		BrowserActivity activity = browserActivity;
		if (activity != null && activity.isActive()) {
			int category = MediaUrlUtils.mapWebErrorCode(code);
			browserActivity.showLoadError(category, errUrl);

			if (view != null) view.stopLoading();
		}
	}
}
