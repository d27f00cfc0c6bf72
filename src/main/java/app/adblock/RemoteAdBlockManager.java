/*
 * Turns a locally cached filter list into a set of lowercase domains to block, memoized in static
 * fields shared by every instance. The constructor checks a stored cache format number. When it is
 * not 2, the constructor deletes the cache file, clears the in-memory set and the stored HTTP
 * validators, then records 2. checkCacheAsync hands a RemoteBlockTask to a single background
 * thread, or to the main thread when the executor is unavailable. loadDomains parses the file
 * under the lock lk and serves later calls from memory until resetCache clears the memo.
 */
package app.adblock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.browser.ui.BrowserCallbacks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RemoteAdBlockManager {
    /**
     * Five list addresses read by index in listUrl, so valid indexes are 0 to 4; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] BLOCKLIST_URLS = {
            "https://lists.example/adblock/easylist.txt",
            "https://lists.example/adblock/easyprivacy.txt",
            "https://lists.example/adblock/fanboy-annoyance.txt",
            "https://lists.example/adblock/fanboy-cookiemonster.txt",
            "https://lists.example/adblock/fanboy-social.txt"
    };

    /** The list at index, fetched from the server the setting lists.url names (default the one above). */
    public static String listUrl(int index) {
        return BLOCKLIST_URLS[index].replace("https://lists.example", System.getProperty("lists.url", "https://lists.example"));
    }

    public final Context context;
    /**
     * Private preferences holding cache_version and the last_modified and etag validators that
     * invalidation removes.
     */
    public final SharedPreferences prefs;
    /**
     * One worker thread, so queued cache checks run one at a time in submission order.
     */
    public final ExecutorService ex;
    public final Handler main;

    public final AtomicBoolean run = new AtomicBoolean(false);

    /**
     * Static, so every instance shares one parsed set; load turns true only after a complete
     * parse, and both fields are written under lk.
     */
    public static volatile HashSet cache = null;
    public static volatile boolean load = false;
    public static final Object lk = new Object();

    public volatile HttpURLConnection conn = null;

    public RemoteAdBlockManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("remote_adblock_prefs", Context.MODE_PRIVATE);
        this.ex = Executors.newSingleThreadExecutor();
        this.main = new Handler(Looper.getMainLooper());

        // A changed cache format drops the cached list and its HTTP validators
        try {
            int version = prefs.getInt("cache_version", 0);
            // A fresh install reads the default 0, so invalidation also runs on first use. For
            // example, a stored 1 deletes the file, clears the set and validators, and writes 2,
            // after which later constructions skip this block.
            if (version != 2) {
                Log.d("RemoteAdBlockManager", "Cache version changed from " + version + " to 2, invalidating cache");
                try {
                    File cf = cacheFile();
                    if (cf != null && cf.exists()) {
                        cf.delete();
                    }
                    resetCache();
                    if (prefs != null) {
                        prefs.edit()
                                .remove("last_modified")
                                .remove("etag")
                                .apply();
                    }
                } catch (Exception e) {
                    Log.e("RemoteAdBlockManager", "Error deleting cache file", e);
                }
                // Written even when the deletion above fails, so a failed invalidation is not
                // retried by later constructions.
                prefs.edit().putInt("cache_version", 2).apply();
            }
        } catch (Exception e) {
            Log.e("RemoteAdBlockManager", "Error checking cache version", e);
        }
    }

    public static void resetCache() {
        synchronized (lk) {
            cache = null;
            load = false;
        }
    }

    /**
     * The check never runs on the caller's thread. A shut-down or rejecting executor posts an
     * RemoteBlockTask to the main thread instead (kinds 0 and 2); kind 1 is the task run on ex.
     */
    public final void checkCacheAsync(BrowserCallbacks cb) {
        final Handler h = main;
        final ExecutorService e = ex;
        try {
            if (e.isShutdown()) {
                h.post(new RemoteBlockTask(this, cb, 0));
                return;
            }
            e.execute(new RemoteBlockTask(this, cb, 1));
        } catch (Exception ex) {
            Log.e("RemoteAdBlockManager", "Error executing check", ex);
            h.post(new RemoteBlockTask(this, cb, 2));
        }
    }

    /**
     * Null when there is no context or files directory, or looking it up throws, so callers must
     * check for null.
     */
    public final File cacheFile() {
        if (context != null) {
            try {
                if (context.getFilesDir() != null) {
                    return new File(context.getFilesDir(), "blocklist_cache.txt");
                }
            } catch (Exception e) {
                Log.e("RemoteAdBlockManager", "Error getting cache file", e);
            }
        }
        return null;
    }

    public final boolean hasCacheFile() {
        try {
            File file = cacheFile();
            return file != null && file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the shared cached set itself, not a copy, or null when there is no cache file or
     * reading fails. A null result leaves load false, so the next call tries again.
     */
    public final Set loadDomains() {
        // Lock-free fast path; both fields are tested because resetCache nulls cache before
        // clearing load.
        if (load && cache != null) {
            return cache;
        }

        synchronized (lk) {
            // Checked again under the lock because another thread may have finished parsing while
            // this one waited.
            if (load && cache != null) {
                return cache;
            }

            File file = cacheFile();
            if (file == null || !file.exists()) {
                return null;
            }

            HashSet domains = new HashSet();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Skip comments, headers, exceptions and element-hiding rules
                    if (line.isEmpty() || line.startsWith("!") || line.startsWith("#") ||
                            line.startsWith("[") || line.startsWith("@@") || line.contains("##") ||
                            line.contains("#@#") || line.contains("#?#")) {
                        continue;
                    }

                    String domain = null;

                    // Drop resource-type options after "$"
                    if (line.contains("$") && (line.contains("script") || line.contains("image") ||
                            line.contains("stylesheet") || line.contains("xmlhttprequest"))) {
                        // Only lines naming script, image, stylesheet or xmlhttprequest lose their
                        // option suffix here; for example, ||x.y^$script becomes ||x.y^.
                        int dollar = line.indexOf("$");
                        line = line.substring(0, dollar);
                    }

                    if (line.startsWith("||")) {
                        // Adblock domain anchor: ||domain^
                        int end = line.indexOf("^");
                        // Without ^, the domain ends at the first $, then at the first /, else at
                        // the line end; so ||x.y/path yields x.y, and ||*.x.y^ gives *.x.y, which
                        // is skipped as a pattern.
                        if (end == -1) end = line.indexOf("$");
                        if (end == -1) end = line.indexOf("/");
                        if (end == -1) end = line.length();
                        domain = line.substring(2, end).toLowerCase();
                        if (domain.contains("*") || domain.contains("?") || domain.contains("/")) {
                            continue;
                        }
                    } else if (line.startsWith("0.0.0.0 ") || line.startsWith("127.0.0.1 ")) {
                        // Hosts-file entry
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 2) {
                            domain = parts[1].trim().toLowerCase();
                        }
                    } else if (!line.contains("/") && !line.contains("*")) {
                        if (line.contains(".")) {
                            domain = line.toLowerCase();
                        }
                    }

                    // Final filter: drops loopback and broadcast host names, entries starting with
                    // :: or a dot, and anything without a dot.
                    if (domain != null && !domain.isEmpty() && !domain.equals("localhost") &&
                            !domain.equals("local") && !domain.equals("broadcasthost") &&
                            !domain.startsWith("::") && !domain.startsWith(".") && domain.contains(".")) {
                        // A trailing dot is removed, so x.y. is stored as x.y, and the HashSet
                        // drops duplicates across rules.
                        if (domain.endsWith(".")) {
                            domain = domain.substring(0, domain.length() - 1);
                        }
                        domains.add(domain);
                    }
                }

                // Assigned only after the whole file was read, with cache before load; an
                // exception above leaves both as they were.
                cache = domains;
                load = true;
                Log.d("RemoteAdBlockManager", "Loaded " + domains.size() + " domains from cache");
                return domains;
            } catch (Exception e) {
                Log.e("RemoteAdBlockManager", "Error loading domains from cache", e);
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
