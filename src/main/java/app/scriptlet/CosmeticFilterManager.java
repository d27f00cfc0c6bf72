/*
 * Builds per-site CSS that hides ad elements, and wraps it in a JavaScript snippet that injects
 * one style tag per page. loadFromSharedCache reads filter-list text from a cache file in the
 * app's files directory and hands it to parseFilters. parseFilters sends "##" lines to
 * parseCosmeticRule and "#@#" lines to parseExceptionRule, which fill the generic selectors, the
 * per-domain selector lists and the exception domains. getCssForDomain reads those collections
 * under rulesLock, the same lock parseFilters holds while clearing and refilling them, so a reader
 * never sees a half-rebuilt rule set. Domain rules are used only once the loaded flag is set.
 */
package app.scriptlet;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CosmeticFilterManager {

    /**
     * The %s receives the CSS already escaped by getScriptForDomain. The element-id check makes a
     * second injection into the same document return without adding another style tag.
     */
    private static final String INSERTION_SCRIPT_TEMPLATE = "(function(){if(document.getElementById('tdm-adblock'))return;var s=document.createElement('style');s.id='tdm-adblock';s.textContent='%s';(document.head||document.documentElement).appendChild(s);})();";
    /**
     * Guards creation of the shared instance inside getInstance.
     */
    public static final Object INSTANCE_LOCK = new Object();
    private static final String TAG = "CosmeticFilterManager";
    /**
     * Prepended for every domain that is not in exceptionDomains. It is returned on its own for a
     * null or empty domain, and for non-excepted domains when building the CSS throws.
     */
    private static final String AGGRESSIVE_FALLBACK_CSS = ".adsbygoogle,ins.adsbygoogle,.ad-banner,.ad-container,.ad-wrapper,.ad-box,.ad-slot,.ads-banner,.ads-container,.advertisement,.advert,#ad-banner,#ad-container,#ad-wrapper,#ads-container,#advertisement,.afs_ads,.textAd,.text-ad,.text_ad,.bannerAd,.banner_ad,.popup-ad,.popupAd,.pop-ad,.overlay-ad,.floating-ad,.floatingAd,.float-ad,.floating-banner,.fixed-banner,.bottom-ad,.bottom-banner,.top-ad,.top-banner,.push-ad,.push-notification-ad,.notification-ad,.notif-ad,.social-popup,.engagement-popup,.promo-popup,.promo-banner,.ad-modal,.modal-ad,.popup-modal,.corner-ad,.corner-popup,.interstitial-ad,.interstitial,.sidebar-ad,.sidebarAd,.footer-ad,.header-ad,.sticky-ad,.stickyAd,.fixed-ad,.sticky-banner,.sticky-footer,.sticky-bottom,.ad-overlay,.ads-overlay,.overlay-banner,.إعلان,.اعلان,.pa-widget,.monetag,.exoclick,[class*=\"monetag\"],[class*=\"propeller\"],[id*=\"monetag\"],[id*=\"propeller\"],[class*=\"push-notification\"],[class*=\"pushnotification\"],[class*=\"web-push\"],[class*=\"webpush\"],[class*=\"browser-push\"],[class*=\"onesignal\"],[class*=\"pushcrew\"],[class*=\"pushengage\"],[class*=\"pushwoosh\"],[class*=\"cleverpush\"],[class*=\"like-popup\"],[class*=\"share-popup\"],[class*=\"subscribe-popup\"],[class*=\"follow-popup\"],[class*=\"notification-popup\"],.widget-ad,.widget_ad,.sidebar-widget-ad,.video-ad-overlay,.player-ad-overlay,[class*=\"player-ads\"],[class*=\"video-ads\"],[class*=\"اعلان\"],[id*=\"اعلان\"]{display:none!important;visibility:hidden!important;height:0!important;min-height:0!important;max-height:0!important;padding:0!important;margin:0!important;border:0!important;overflow:hidden!important;opacity:0!important;pointer-events:none!important;position:absolute!important;z-index:-9999!important}";
    /**
     * Volatile so the double-checked read in getInstance outside the lock sees a fully constructed
     * object.
     */
    public static volatile CosmeticFilterManager instance;
    public final Context appContext;
    /**
     * Selectors from rules whose domain part is empty, such as "##.banner".
     */
    public final CopyOnWriteArraySet<String> genericSelectors;
    /**
     * Keys are lowercased domains from the rule prefix. Values are plain lists appended to during
     * parsing, and getCssForDomain reads them only under rulesLock.
     */
    public final ConcurrentHashMap<String, List<String>> domainSelectors;
    /**
     * Filled from "~domain" entries in cosmetic rules and from every domain of a "#@#" rule. A
     * matching host or base domain suppresses the fallback CSS.
     */
    public final CopyOnWriteArraySet<String> exceptionDomains = new CopyOnWriteArraySet<>();
    public final Object rulesLock;
    /**
     * Until true, getCssForDomain ignores domainSelectors and returns at most the fallback CSS.
     */
    public volatile boolean loaded;
    public volatile boolean loading;
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService executor;

    public CosmeticFilterManager(Context context) {
        this.genericSelectors = new CopyOnWriteArraySet<>();
        this.domainSelectors = new ConcurrentHashMap<>();
        this.rulesLock = new Object();
        this.loaded = false;
        this.loading = false;
        // Keeps the application context rather than the caller's, since the singleton outlives any
        // one component. With a null context, loadFromSharedCache returns at once.
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the last two dot-separated labels. For example, "news.example.com" gives
     * "example.com", "localhost" is returned unchanged, and null gives "".
     */
    public static String getBaseDomain(String str) {
        if (str == null) {
            return "";
        }
        String[] split = str.split("\\.");
        if (split.length >= 2) {
            return split[split.length - 2] + "." + split[split.length - 1];
        }
        return str;
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists. A
     * null context returns null without creating anything.
     */
    public static CosmeticFilterManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new CosmeticFilterManager(context);
                }
            }
        }
        return instance;
    }

    public final String getCssForDomain(String str) {
        if (str == null || str.isEmpty()) {
            return AGGRESSIVE_FALLBACK_CSS;
        }
        StringBuilder sb = new StringBuilder(4096);
        // Used both for the exception check and for a second selector lookup, so rules written for
        // "example.com" also apply to "m.example.com".
        String baseDomain = getBaseDomain(str);
        try {
            synchronized (this.rulesLock) {
            // Excepted domains skip the fallback rules but still get their domain-specific selectors
            if (this.exceptionDomains.isEmpty() || (!this.exceptionDomains.contains(str.toLowerCase()) && (baseDomain == null || !this.exceptionDomains.contains(baseDomain.toLowerCase())))) {
                // The fallback ends with "}", so any domain selectors appended next start a new
                // rule cleanly, for example "...}.sel1,.sel2{display:none...}".
                sb.append(AGGRESSIVE_FALLBACK_CSS);
            }
            if (this.loaded) {
                // Deduplicates raw selectors across the host list and the base-domain list. A
                // selector listed under both "m.example.com" and "example.com" is emitted once.
                HashSet hashSet = new HashSet();
                List<String> list = this.domainSelectors.get(str);
                if (list != null && !list.isEmpty()) {
                    for (String str2 : new ArrayList<>(list)) {
                        // add returns false for a selector already seen, so duplicates are skipped
                        // before they are sanitized.
                        if (str2 != null && !str2.isEmpty() && hashSet.add(str2)) {
                            String sanitizeSelector = sanitizeSelector(str2);
                            if (sanitizeSelector != null && !sanitizeSelector.isEmpty()) {
                                sb.append(sanitizeSelector).append(",");
                            }
                        }
                    }
                }
                // Skipped when the host already is its base domain, so the same list is not read
                // twice.
                if (baseDomain != null && !str.equals(baseDomain)) {
                    List<String> list2 = this.domainSelectors.get(baseDomain);
                    if (list2 != null && !list2.isEmpty()) {
                        for (String str3 : new ArrayList<>(list2)) {
                            if (str3 != null && !str3.isEmpty() && hashSet.add(str3)) {
                                String sanitizeSelector2 = sanitizeSelector(str3);
                                if (sanitizeSelector2 != null && !sanitizeSelector2.isEmpty()) {
                                    sb.append(sanitizeSelector2).append(",");
                                }
                            }
                        }
                    }
                }
                if (!hashSet.isEmpty()) {
                    // Drops the comma left after the last selector so the declaration block
                    // follows a valid selector list.
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                        sb.setLength(sb.length() - 1);
                    }
                    sb.append("{display:none!important;visibility:hidden!important;height:0!important;min-height:0!important;max-height:0!important;padding:0!important;margin:0!important;border:0!important;overflow:hidden!important;opacity:0!important;pointer-events:none!important;position:absolute!important;z-index:-9999!important}");
                }
            }
            return sb.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting CSS for domain: " + str, e);
            // On failure, an excepted host or base domain gets no CSS at all, and every other
            // domain gets the fallback.
            if (!this.exceptionDomains.isEmpty()) {
                String base = getBaseDomain(str);
                if (this.exceptionDomains.contains(str.toLowerCase()) || (base != null && this.exceptionDomains.contains(base.toLowerCase()))) {
                    return "";
                }
            }
            return AGGRESSIVE_FALLBACK_CSS;
        }
    }

    /**
     * Empty CSS yields an empty script, so the caller has nothing to inject.
     */
    public final String getScriptForDomain(String str) {
        try {
            String cssForDomain = getCssForDomain(str);
            if (cssForDomain == null || cssForDomain.isEmpty()) {
                return "";
            }
            // Backslashes are doubled first so the backslashes added for quotes are not doubled
            // again. Single quotes are escaped because the CSS sits in a single-quoted JS string:
            // a'b becomes a\'b. Newlines become \n and carriage returns are dropped. The CSS is a
            // format argument, so a % inside it is not read as a format specifier.
            return String.format(INSERTION_SCRIPT_TEMPLATE, cssForDomain.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", ""));
        } catch (Exception e) {
            Log.e(TAG, "Error generating JavaScript for domain: " + str, e);
            return "";
        }
    }

    /**
     * A missing file or null context returns without touching the current rules. Read errors are
     * logged here and not rethrown.
     */
    public final void loadFromSharedCache() {
        if (appContext == null) return;
        
        File cacheFile = new File(appContext.getFilesDir(), "blocklist_cache.txt");
        if (!cacheFile.exists()) {
            Log.d(TAG, "Shared cache file not found, waiting for RemoteAdBlockManager to download");
            return;
        }
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are re-joined with "\n" because parseFilters splits on that character.
                content.append(line).append("\n");
            }
            parseFilters(content.toString());
            Log.d(TAG, "Loaded cosmetic filters from shared cache");
        } catch (Exception e) {
            Log.e(TAG, "Error loading from shared cache", e);
        }
    }

    /**
     * i is the index of "##". For "example.com,~m.example.com##.ad-box", ".ad-box" is stored under
     * "example.com", and "m.example.com" becomes an exception domain.
     */
    public final void parseCosmeticRule(int i, String str) {
        try {
            if (i < 0 || i >= str.length()) {
                return;
            }
            String substring = str.substring(0, i);
            String substring2 = str.substring(i + 2);
            if (substring2 == null) {
                return;
            }
            String trim = substring2.trim();
            // Rejects scriptlet rules ("+js("), procedural pseudo-classes that plain CSS cannot
            // express, and selectors longer than 500 characters.
            if (trim == null || trim.isEmpty() || trim.startsWith("+js(") || trim.contains(":has(") || trim.contains(":has-text(") || trim.contains(":xpath(") || trim.contains(":style(") || trim.contains(":remove(") || trim.length() > 500) {
                return;
            }
            if (substring == null || substring.isEmpty()) {
                this.genericSelectors.add(trim);
                return;
            }
            String[] split = substring.split(",");
            if (split == null) {
                return;
            }
            for (String str2 : split) {
                if (str2 != null) {
                    String lowerCase = str2.trim().toLowerCase();
                    if (lowerCase.startsWith("~")) {
                        // A bare "~" adds nothing.
                        if (lowerCase.length() > 1) {
                            this.exceptionDomains.add(lowerCase.substring(1));
                        }
                    } else if (!lowerCase.isEmpty()) {
                        // Creates the list on first use for a domain. A selector repeated in the
                        // list is removed later by the HashSet in getCssForDomain.
                        this.domainSelectors.computeIfAbsent(lowerCase, k -> new ArrayList<>()).add(trim);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing cosmetic rule: " + str, e);
        }
    }

    /**
     * i is the index of "#@#". Only the domain part is used and the selector after the marker is
     * ignored, so "example.com#@#.ad" just adds "example.com". An empty domain part adds nothing.
     */
    public final void parseExceptionRule(int i, String str) {
        try {
            if (i >= 0) {
                if (i < str.length()) {
                    String substring = str.substring(0, i);
                    if (substring != null) {
                        if (substring.isEmpty()) {
                            return;
                        }
                        String[] split = substring.split(",");
                        if (split == null) {
                            return;
                        }
                        for (String str2 : split) {
                            if (str2 != null) {
                                if (!str2.trim().isEmpty()) {
                                    this.exceptionDomains.add(str2.trim().toLowerCase());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing exception rule: " + str, e);
        }
    }

    /**
     * Replaces the whole rule set. Null or empty input returns before the clear, leaving the
     * previous rules in place.
     */
    public final void parseFilters(String str) {
        if (str != null && !str.isEmpty()) {
            try {
                synchronized (this.rulesLock) {
                    this.genericSelectors.clear();
                    this.domainSelectors.clear();
                    this.exceptionDomains.clear();
                    String[] split = str.split("\n");
                    if (split == null) {
                        return;
                    }
                    for (String str2 : split) {
                        if (str2 != null) {
                            String trim = str2.trim();
                            // Skips "!" comment lines and "[" header lines.
                            if (!trim.isEmpty() && !trim.startsWith("!") && !trim.startsWith("[")) {
                                int indexOf = trim.indexOf("##");
                                // "##" is tested first. A "#@#" line never contains "##", so it
                                // reaches the second branch.
                                if (indexOf != -1) {
                                    parseCosmeticRule(indexOf, trim);
                                } else {
                                    int indexOf2 = trim.indexOf("#@#");
                                    if (indexOf2 != -1) {
                                        parseExceptionRule(indexOf2, trim);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing filters", e);
            }
        }
    }

    /**
     * Strips <>{}; so a selector cannot close the rule block early. Anything left shorter than 2
     * characters is dropped.
     */
    private String sanitizeSelector(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        String replaceAll = str.replaceAll("[<>{};]", "");
        // For example, "{}" strips to "" and "a;" strips to "a", and both are dropped.
        if (replaceAll.length() < 2) {
            return null;
        }
        return replaceAll;
    }


}
