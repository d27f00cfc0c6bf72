/*
 * Keeps a process-wide list of SiteRule objects and resolves per-download settings from it. Every
 * direct access to the list locks on the list itself, while lookups work on snapshots from
 * copyRules, so iteration runs without the lock. The resolve methods share one precedence: a
 * nonzero or non-empty value on the task first, then a matching kind-0 host rule, then the global
 * SettingsPref value. Credentials live in the same list as kind-1 rules and are persisted by
 * background threads after each change.
 */
package app.download2;

import android.text.TextUtils;

import app.download.SaveStateThread;
import com.obdefen.manager.setting.SettingsPref;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SiteRules {
    /**
     * This is a raw list of SiteRule. Callers outside this class must also lock on it, because
     * ArrayList itself is not synchronized.
     */
    public static final ArrayList rules = new ArrayList();

    /**
     * Only the argument is lowercased, then matched as a prefix of the pattern. For example, "exa"
     * matches a rule with pattern "example.com". The first kind-1 rule in list order wins.
     */
    public static SiteRule findByName(String str) {
        String lowerCase = str.toLowerCase();
        Iterator it = rulesOfKind(1).iterator();
        while (it.hasNext()) {
            SiteRule siteRule = (SiteRule) it.next();
            if (siteRule != null && siteRule.hostPattern.startsWith(lowerCase)) {
                return siteRule;
            }
        }
        return null;
    }

    // Patterns may start and/or end with "*" as a wildcard.
    public static SiteRule findByHost(String host) {
        // Both the host argument and each pattern may be comma-separated lists. Hosts are tried in
        // order, and the first rule with any matching pattern is returned.
        String[] hosts = host.split(",");
        for (String h : hosts) {
            Iterator it = rulesOfKind(0).iterator();
            while (it.hasNext()) {
                SiteRule siteRule = (SiteRule) it.next();
                if (siteRule != null) {
                    String[] patterns = siteRule.hostPattern.split(",");
                    for (String pattern : patterns) {
                        boolean startsWithWildcard = pattern.startsWith("*");
                        boolean endsWithWildcard = pattern.endsWith("*");
                        // All "*" characters are removed, not only those at the ends. For example,
                        // "*.example.com" becomes ".example.com" and matches "cdn.example.com"
                        // through endsWith. Wildcard matches are case-sensitive, while a pattern
                        // without wildcards is compared ignoring case.
                        String cleaned = pattern.replace("*", "");
                        if ((startsWithWildcard && endsWithWildcard && h.contains(cleaned)) ||
                                (startsWithWildcard && h.endsWith(cleaned)) ||
                                (endsWithWildcard && h.startsWith(cleaned)) ||
                                (h.compareToIgnoreCase(cleaned) == 0)) {
                            return siteRule;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String resolveSavePath(DownloadTask linkRecord) {
        // A task that already has a file path reuses its directory. For example,
        // "/sdcard/Download/a.zip" yields "/sdcard/Download". A "SAF:" path, or a path whose last
        // "/" is at index 0 or absent, yields the default download directory.
        if (linkRecord.filePath != null && linkRecord.filePath.length() != 0) {
            if (!linkRecord.filePath.startsWith("SAF:")) {
                int idx = linkRecord.filePath.lastIndexOf("/");
                if (idx > 0) {
                    return linkRecord.filePath.substring(0, idx);
                }
                return SettingsPref.downloadDirs;
            }
            return SettingsPref.downloadDirs;

        }
        SiteRule siteRule = findByHost(AppUtils.extractHost(linkRecord.url));
        if (siteRule == null) {
            // When removeFlag is set, it overrides per-category resolution for every task that has
            // no path and no matching rule.
            if (SettingsPref.removeFlag) {
                return SettingsPref.removePath;
            }
            boolean catalogingEnabled = false;
            // The cookie field stores the cataloging choice as text. Length 4 ("true") enables it,
            // and length 5 ("false") leaves it disabled. Anything shorter, such as an empty
            // string, has the current setting written into it so later calls reuse the same
            // choice.
            if (linkRecord.cookie.length() == 4) {
                catalogingEnabled = true;
            } else if (linkRecord.cookie.length() < 4) {
                linkRecord.cookie = SettingsPref.catalogingEnabled ? "true" : "false";
                catalogingEnabled = SettingsPref.catalogingEnabled;
            }
            String downloadDirs = SettingsPref.downloadDirs;
            return AppUtils.resolveSiteName(linkRecord.category, downloadDirs, "/", catalogingEnabled);
        }
        return siteRule.savePath;
    }

    public static int indexOfRule(SiteRule siteRule) {
        int indexOf;
        synchronized (rules) {
            indexOf = rules.indexOf(siteRule);
        }
        return indexOf;
    }

    public static int resolveSpeed(DownloadTask linkRecord) {
        // A nonzero per-link value wins. A rule's speedLimit of 0 counts as unset and falls back
        // to the global setting.
        if (linkRecord.flags != 0) {
            return linkRecord.flags;
        }
        SiteRule siteRule = findByHost(AppUtils.extractHost(linkRecord.url));
        return (siteRule == null || siteRule.speedLimit == 0) ? SettingsPref.currentSpeed() : siteRule.speedLimit;
    }

    /**
     * The task's threadCount wins when nonzero. Unlike resolveSpeed, a matching rule's chunkCount
     * is returned even when it is 0.
     */
    public static int resolveChunkCount(DownloadTask linkRecord) {
        if (linkRecord.threadCount != 0) {
            return linkRecord.threadCount;
        }
        SiteRule siteRule = findByHost(AppUtils.extractHost(linkRecord.url));
        return siteRule != null ? siteRule.chunkCount : SettingsPref.currentThreads();
    }

    /**
     * A URL containing that domain always gets the fixed string first. After that, a non-empty
     * task user agent wins, then the matching rule's source, and finally the default user agent.
     */
    public static String resolveSource(DownloadTask linkRecord) {
        if (linkRecord.url.contains("dimonvideo.ru")) {
            return "DVGet";
        }
        if (linkRecord.userAgent.length() != 0) {
            return linkRecord.userAgent;
        }
        SiteRule siteRule = findByHost(AppUtils.extractHost(linkRecord.url));
        if (siteRule != null) {
            return siteRule.source;
        }
        // Fills the cache with the first user agent from the list when it is empty, before
        // getUserAgent is called.
        if (AppUtils.cachedUserAgent == null) {
            AppUtils.cachedUserAgent = AppUtils.getUserAgents()[0];
        }
        return AppUtils.getUserAgent();
    }

    public static void addRule(SiteRule siteRule) {
        synchronized (rules) {
            rules.add(siteRule);
        }
    }

    public static void addRules(ArrayList arrayList) {
        synchronized (rules) {
            rules.addAll(arrayList);
        }
    }

    public static void clearRules() {
        synchronized (rules) {
            rules.clear();
        }
    }

    /**
     * The clone is shallow. The list is new, but it holds the same SiteRule objects, so edits to a
     * returned rule change the registry's rule.
     */
    public static ArrayList copyRules() {
        ArrayList arrayList;
        synchronized (rules) {
            arrayList = (ArrayList) rules.clone();
        }
        return arrayList;
    }

    /**
     * Filters a snapshot, so rules added while the filter runs are not seen. Null entries are
     * skipped.
     */
    public static ArrayList rulesOfKind(int i) {
        ArrayList arrayList = new ArrayList();
        Iterator it = copyRules().iterator();
        while (it.hasNext()) {
            SiteRule siteRule = (SiteRule) it.next();
            if (siteRule != null && siteRule.kind == i) {
                arrayList.add(siteRule);
            }
        }
        return arrayList;
    }

    /**
     * Does nothing if any of the three arguments is null or empty. An existing kind-1 rule whose
     * pattern equals the host exactly, case-sensitively, is updated in place and saved with
     * SaveStateThread(7). Otherwise a new kind-1 rule is appended and written out with
     * DatabaseWriteThread.
     */
    public static void saveCredentials(String host, String user, String token) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        if (TextUtils.isEmpty(user)) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Iterator it = rulesOfKind(1).iterator();
        while (it.hasNext()) {
            SiteRule siteRule = (SiteRule) it.next();
            if (siteRule != null && siteRule.hostPattern.equals(host)) {
                siteRule.user = user;
                siteRule.token = token;
                new SaveStateThread(7).start();
                return;
            }
        }
        SiteRule siteRule = new SiteRule();
        siteRule.kind = 1;
        siteRule.hostPattern = host;
        siteRule.user = user;
        siteRule.token = token;
        addRule(siteRule);
        ArrayList arrayList = new ArrayList();
        arrayList.add(siteRule);
        new DatabaseWriteThread(arrayList, 2).start();
    }
}
