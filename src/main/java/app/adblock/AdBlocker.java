package app.adblock;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.tasks.AdBlockReloadTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Ad blocker with a built-in blocklist.
 * Uses set-based matching.
 */
public abstract class AdBlocker {

    /**
     * Name of the preferences file that holds both the enabled flag and the whitelist.
     */
    private static final String PREFS_NAME = "adblock_prefs";
    private static final String PREF_ENABLED = "adblock_enabled";
    private static final String PREF_WHITELISTED_SITES = "adblock_whitelisted_sites";

    /**
     * Lowercase entries from defaultAdHosts that contain no slash, matched exactly against a host
     * or any of its parent domains. They are written only inside ensureInitialized, before
     * initialized turns true, and only read after that.
     */
    public static final HashSet blockedDomains = new HashSet();
    /**
     * Lowercase built-in entries that contain a slash; isAdUrl looks for each one as a substring
     * anywhere in the lowercased full URL, not just in the host.
     */
    public static final HashSet blockedUrlKeywords = new HashSet();
    /**
     * Hosts merged in by loadRemoteDomains; every access in this class synchronizes on this set,
     * because merging can run on another thread while isAdUrl reads it.
     */
    public static final HashSet remoteDomains = new HashSet();
    /**
     * Volatile so the unlocked first check in ensureInitialized sees the value set under initLock,
     * along with the set contents written before it.
     */
    public static volatile boolean initialized = false;
    /**
     * Read by initAsync, which starts no background load while this is true.
     */
    public static volatile boolean initializing = false;
    /**
     * Guards the one-time fill of the built-in sets.
     */
    public static final Object initLock = new Object();
    public static final Object prefsLock = new Object();

    // Ad network and tracking domains
    public static final String[] defaultAdHosts = {
        // Google Ads & Analytics
        "doubleclick.net",
        "doubleclick.com",
        "googlesyndication.com",
        "googleadservices.com",
        "googletagservices.com",
        "adservice.google.com",
        "pagead2.googlesyndication.com",
        "tpc.googlesyndication.com",
        "safeframe.googlesyndication.com",
        // Facebook
        "connect.facebook.net",
        "facebook.com/tr",
        // Major Ad Networks
        "adnxs.com",
        "adsrvr.org",
        "advertising.com",
        "contextweb.com",
        "rubiconproject.com",
        "pubmatic.com",
        "openx.net",
        "bidswitch.net",
        "smartadserver.com",
        "spotxchange.com",
        // Tracking & Analytics
        "yieldmo.com",
        "zedo.com",
        "serving-sys.com",
        "mathtag.com",
        "crwdcntrl.net",
        "demdex.net",
        "bluekai.com",
        "rlcdn.com",
        "rfihub.com",
        "owneriq.net",
        // Data & Tracking
        "pippio.com",
        "lijit.com",
        "krxd.net",
        "innovid.com",
        "flashtalking.com",
        "mediaplex.com",
        "fastclick.net",
        "atwola.com",
        "fwmrm.net",
        "adswizz.com",
        // Measurement
        "moatads.com",
        "imrworldwide.com",
        "quantserve.com",
        "scorecardresearch.com",
        "sharethis.com",
        // Other Networks
        "simpli.fi",
        "sitescout.com",
        "tribalfusion.com",
        "turn.com",
        "undertone.com",
        "tapad.com",
        "tidaltv.com",
        "trafficjunky.com",
        "tremorhub.com",
        // Content Networks
        "taboola.com",
        "outbrain.com",
        "outbrainimg.com",
        "revcontent.com",
        "mgid.com",
        "content.ad",
        // Mobile Ads
        "applovin.com",
        "applvn.com",
        "unity3d.com",
        "unityads.unity3d.com",
        "supersonicads.com",
        "adcolony.com",
        "chartboost.com",
        "vungle.com",
        "inmobi.com",
        "fyber.com",
        "mopub.com",
        "smaato.net",
        "ogury.co",
        "rayjump.com",
        "startappnetwork.com",
        "startappservice.com",
        "tapjoy.com",
        "tapjoy.net",
        "mintegral.com",
        "mbridge.com",
        // ByteDance / TikTok
        "pangle.io",
        "tiktokpangle.us",
        "tiktokpangle-cdn-us.com",
        // Attribution & Install
        "appsflyer.com",
        "appsflyersdk.com",
        "adjust.com",
        "adjust.io",
        "adjust.world",
        "adjust.net.in",
        "branch.io",
        "branchdsp.io",
        // Amazon Ads
        "amazon-adsystem.com",
        "ams.amazon.com",
        // Popup Networks
        "popads.net",
        "popcash.net",
        "propellerads.com",
        "adcash.com",
        "exoclick.com",
        "clickadu.com",
        "trafficfactory.biz",
        "trafficfactory.com",
        // Analytics
        "hotjar.com",
        "mixpanel.com",
        "segment.com",
        "amplitude.com",
        "fullstory.com",
        "mouseflow.com",
        "crazyegg.com",
        "luckyorange.com",
        // Google Analytics
        "google-analytics.com",
        "www.google-analytics.com",
        "ssl.google-analytics.com",
        "region1.google-analytics.com",
        "region2.google-analytics.com",
        "analytics.google.com",
        "googletagmanager.com",
        // Yandex
        "mc.yandex.ru",
        "metrika.yandex.ru",
        "informer.yandex.ru",
        // Other Common
        "criteo.com",
        "criteo.net",
        "adroll.com",
        "adblade.com",
        "adsterra.com",
        "adskeeper.co.uk",
        "w55c.net"
    };

    /**
     * Initialize the ad blocker with default domains. Uses in-memory sets for
     * domain matching.
     */
    public static void ensureInitialized() {
        // Fast path: once the sets are filled, callers skip the lock entirely.
        if (initialized)
            return;

        synchronized (initLock) {
            // Checked again under the lock so that two threads which both passed the first check
            // fill the sets only once.
            if (initialized)
                return;

            try {
                // Add all built-in hosts to our lookup sets
                for (String host : defaultAdHosts) {
                    if (host != null && !host.isEmpty()) {
                        // Lowercased to match isAdUrl, which lowercases the host before any
                        // lookup.
                        host = host.toLowerCase();
                        // Store URL path patterns separately from domains
                        if (host.contains("/")) {
                            // An entry with a slash can never equal a parsed host, so it is kept
                            // for substring matching against the whole URL instead.
                            blockedUrlKeywords.add(host);
                        } else {
                            blockedDomains.add(host);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("AdBlocker", "Error initializing ad hosts", e);
            }

            // Set even when the loop threw, so a failed fill is not retried and lookups go ahead
            // with whatever was added.
            initialized = true;
        }
    }

    /**
     * Initializes the built-in lists and starts further initialization on a
     * background thread.
     */
    public static void initAsync(Context context) {
        // The built-in sets are filled synchronously on the caller's thread, so isAdUrl can match
        // them before the background task runs.
        ensureInitialized();

        if (context == null || initializing)
            return;

        try {
            // The thread receives the application context rather than the context passed in, so it
            // does not hold on to a shorter-lived context.
            final Context appContext = context.getApplicationContext();
            new Thread(new AdBlockReloadTask(appContext, 4),
                    "AdBlocker-Init").start();
        } catch (Exception e) {
            Log.e("AdBlocker", "Error starting async init", e);
        }
    }

    /**
     * Check if a URL matches any blocked domain pattern.
     */
    public static boolean isAdUrl(String url) {
        // Empty input is rejected before initializing or parsing.
        if (url.isEmpty()) {
            return false;
        }

        ensureInitialized();

        // Extract host for domain checking using Android's built-in URI parser
        String host = null;
        try {
            Uri uri = Uri.parse(url);
            // A string with no scheme and authority, such as the relative path "/ads/x", yields no
            // host and is never blocked, even when it contains an ad path fragment.
            host = uri.getHost();
            if (host == null || host.isEmpty()) {
                return false; // No host = not a real URL to block
            }
        } catch (Exception e) {
            return false; // Can't parse URL = not worth blocking
        }

        String hostLower = host.toLowerCase();

        // Always allow Cloudflare hosts
        if (hostLower.equals("challenges.cloudflare.com") ||
                hostLower.equals("cloudflare.com") ||
                hostLower.endsWith(".cloudflare.com")) {
            // These hosts return false before any set is consulted, so no list entry or path
            // fragment can block them.
            return false; // NEVER block Cloudflare
        }

        // Check domain - exact match
        if (blockedDomains.contains(hostLower)) {
            return true;
        }

        // Check remote domains
        try {
            // The lock is taken so this lookup cannot run while loadRemoteDomains is adding to the
            // set.
            synchronized (remoteDomains) {
                if (!remoteDomains.isEmpty() && remoteDomains.contains(hostLower)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        // Check parent domains (dot-boundary walk)
        String parent = hostLower;
        // Walks the suffixes at each dot: for "a.ads.example.com" it checks "ads.example.com",
        // then "example.com", then "com", and stops when no dot remains. A host that starts with a
        // dot or has no dot skips the walk.
        int dotIdx = parent.indexOf('.');
        while (dotIdx > 0) {
            parent = parent.substring(dotIdx + 1);
            // A trailing dot, as in "example.com.", leaves an empty suffix, which ends the walk.
            if (parent.isEmpty())
                break;
            if (blockedDomains.contains(parent)) {
                return true;
            }
            try {
                synchronized (remoteDomains) {
                    if (!remoteDomains.isEmpty() && remoteDomains.contains(parent)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
            dotIdx = parent.indexOf('.');
            if (dotIdx <= 0)
                break;
        }

        // Check URL path keywords
        if (!blockedUrlKeywords.isEmpty()) {
            try {
                String urlLower = url.toLowerCase();
                java.util.Iterator iter = blockedUrlKeywords.iterator();
                while (iter.hasNext()) {
                    String pattern = (String) iter.next();
                    if (pattern != null && urlLower.contains(pattern)) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }

        // Check common ad path patterns
        try {
            String urlLower = url.toLowerCase();
            if (urlLower.contains("/ads/") || urlLower.contains("/ad/") ||
                    urlLower.contains("/advertisement/")) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Check if ad blocking is enabled in preferences.
     */
    public static boolean isBlockingEnabled(Context context) {
        if (context == null)
            return false;

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key counts as enabled, while a null context or any exception counts as
            // disabled.
            return prefs != null && prefs.getBoolean(PREF_ENABLED, true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Enable or disable ad blocking.
     */
    public static void setBlockingEnabled(Context context, boolean enabled) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                // apply() writes to disk in the background and returns at once, and readers of the
                // same preferences see the new value right away.
                prefs.edit().putBoolean(PREF_ENABLED, enabled).apply();
            }
        } catch (Exception e) {
            Log.e("AdBlocker", "Error setting enabled state", e);
        }
    }

    /**
     * Check if a site is whitelisted.
     */
    public static boolean isWhitelisted(Context context, String url) {
        if (context == null || url == null)
            return false;

        try {
            String host = extractHost(url);
            if (host == null || host.isEmpty())
                return false;

            // The whitelist is read from preferences on every call, so a saved change applies to
            // the next check.
            HashSet whitelist = loadWhitelist(context);
            return whitelist.contains(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the domains of the remote blocklist to the remote domain set.
     */
    public static void loadRemoteDomains(Context context) {
        if (context == null)
            return;

        try {
            RemoteAdBlockManager manager = new RemoteAdBlockManager(context);
            Set domains = manager.loadDomains();

            // A null or empty result leaves the set unchanged and logs nothing.
            if (domains != null && !((HashSet) domains).isEmpty()) {
                HashSet remoteDomains = AdBlocker.remoteDomains;
                synchronized (remoteDomains) {
                    // Only adds: hosts that are already present stay, and nothing here removes
                    // hosts from earlier loads.
                    remoteDomains.addAll(domains);
                }
                // The logged count is the set's total after merging, not the number of hosts just
                // loaded.
                Log.d("AdBlocker", "Loaded " + AdBlocker.remoteDomains.size() + " domains from remote blocklist");
            }
        } catch (Exception e) {
            Log.e("AdBlocker", "Error loading remote domains", e);
        }
    }

    // ========== Helper methods ==========

    public static String extractHost(String url) {
        if (url == null)
            return null;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null)
                return null;

            String result = host.toLowerCase();
            if (result.startsWith("www.")) {
                result = result.substring(4);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static HashSet loadWhitelist(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs == null)
                return new HashSet();

            // Copied into a new set so callers can change the result without touching the set held
            // by the preferences; a missing key, null preferences or any exception gives an empty
            // set.
            return new HashSet(prefs.getStringSet(PREF_WHITELISTED_SITES, new HashSet()));
        } catch (Exception e) {
            return new HashSet();
        }
    }

    public static void saveWhitelist(Context context, HashSet whitelist) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                // Replaces the stored whitelist with the given set; isWhitelisted matches only
                // entries in the form extractHost produces.
                prefs.edit().putStringSet(PREF_WHITELISTED_SITES, whitelist).apply();
            }
        } catch (Exception e) {
            Log.e("AdBlocker", "Error saving whitelist", e);
        }
    }
}
