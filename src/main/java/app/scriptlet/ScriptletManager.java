package app.scriptlet;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ScriptletManager - Loads scriptlets from Android assets.
 *
 * The scriptlets are loaded from the assets folder ("scriptlets/") and combined
 * into a single script block that can be injected and executed.
 */
public final class ScriptletManager {

    // Singleton pattern with lazy initialization
    // Double-checked locking with dedicated lock object
    public static volatile ScriptletManager instance = null;
    /**
     * Held only while creating the instance, so the lock never waits on a ScriptletManager
     * monitor.
     */
    public static final Object instanceLock = new Object();

    // Application context instead of the given context
    public final Context appContext;

    // Scriptlet files to load, in order
    public static final String[] scriptletFiles = {
        "antiadblock-detector.js",
        "nofab.js",
        "nobab.js",
        "googlesyndication_adsbygoogle.js",
        "googletagservices_gpt.js",
        "popads.js",
        "popads-dummy.js",
    };

    // Cache of loaded scriptlet contents by file name
    public final ConcurrentHashMap<String, String> scriptCache = new ConcurrentHashMap<>();

    public volatile boolean initialized = false;
    /**
     * Written before initialized is set, so a reader that sees initialized as true also sees this
     * script.
     */
    public volatile String combinedScript = null;
    public final Object initLock = new Object();

    /**
     * A null context leaves appContext null, and every uncached loadScriptlet then returns null.
     */
    public ScriptletManager(Context context) {
        // Use the application context
        this.appContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * Get singleton instance of ScriptletManager
     * @param context Application context (or any context - will be converted to app context)
     * @return ScriptletManager instance, or null if context is null
     */
    public static ScriptletManager getInstance(Context context) {
        // Returns null for a null context even when an instance already exists.
        if (context == null) return null;

        // First check (no locking)
        if (instance == null) {
            // Lock on dedicated object, not on class
            synchronized (instanceLock) {
                // Second check (with locking)
                if (instance == null) {
                    // Only the first caller's context is used; later contexts are ignored.
                    instance = new ScriptletManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Unwraps IIFE (Immediately Invoked Function Expression) from JavaScript code
     *
     * @param code JavaScript code that might be wrapped in IIFE
     * @return Unwrapped JavaScript code
     */
    public static String unwrapIife(String code) {
        // A null code throws NullPointerException, because this check sits outside the try.
        if (code.isEmpty()) return "";

        try {
            String trimmed = code.trim();

            if (trimmed.startsWith("(function()") || 
                trimmed.startsWith("(function ()") ||
                trimmed.startsWith("(function(") ||
                trimmed.startsWith("!function(") ||
                trimmed.startsWith(";(function(")) {

                // Take the last occurrence of the first ending form that is found
                int findIIFEEnd = -1;
                // The first form in this list that is present wins, not the one nearest the end. A
                // body holding both "})();" and "}())" ends at the last "})();".
                String[] endpoints = { "})();", "})()", "}());", "}())" };
                for (String endpoint : endpoints) {
                    int retVal = trimmed.lastIndexOf(endpoint);
                    // Index 0 cannot be a match, since trimmed starts with "(", "!" or ";".
                    if (retVal > 0) {
                        findIIFEEnd = retVal;
                        break;
                    }
                }

                if (findIIFEEnd > 0) {
                    // For "(function(){ a(); })();", body is 11 and the end is 18, so
                    // substring(12, 18) trims to "a();".
                    int body = trimmed.indexOf("{");
                    if (body > 0 && body < findIIFEEnd) {
                        int u = body + 1;
                        // Strict-mode directives are dropped anywhere in the body, because the
                        // combined wrapper already declares one.
                        trimmed = trimmed.substring(u, findIIFEEnd).replace("'use strict';", "").replace("\"use strict\";", "").trim();
                    }
                }
            }

            // Code in none of the listed forms is returned trimmed but otherwise unchanged.
            return trimmed;
        } catch (Exception e) {
            Log.e("ScriptletManager", "Error unwrapping IIFE", e);
            // The empty result is skipped by initScriptlets.
            return "";
        }
    }

    /**
     * Initialize scriptlets by combining all scriptlets into one script.
     * Does nothing once initialized.
     */
    public final void initScriptlets() {
        // Fast path without the lock. The second check under the lock stops a second build.
        if (initialized) return;

        synchronized (initLock) {
            if (initialized) return;

            try {
                StringBuilder combined = new StringBuilder(10240);

                // Wrap in IIFE and add popup blocker
                combined.append("(function(){'use strict';try{");
                // window.open works only within 500 ms of a click, which is caught in the capture
                // phase. Any other call returns null.
                combined.append("var _o=window.open,_t=0;document.addEventListener('click',function(){_t=Date.now()},true);window.open=function(u,n,f){return Date.now()-_t<500?_o.call(this,u,n,f):null};");

                // Add each scriptlet (unwrapped)
                for (String filename : scriptletFiles) {
                    // Blank names are skipped rather than passed to loadScriptlet, which would
                    // return null or throw.
                    if (filename == null || filename.isEmpty()) continue;

                    try {
                        String content = loadScriptlet(filename);
                        if (content != null && !content.isEmpty()) {
                            // Unwrap IIFE to extract core logic
                            String unwrapped = unwrapIife(content);
                            if (unwrapped != null && !unwrapped.isEmpty()) {
                                combined.append(unwrapped);
                            }
                        }
                    } catch (Exception e) {
                        // One failing file is logged and the rest are still appended.
                        Log.e("ScriptletManager", "Error loading scriptlet: " + filename, e);
                        // Continue with next scriptlet
                    }
                }

                // Close the IIFE
                combined.append("}catch(e){}})();");

                combinedScript = combined.toString();
                // Set only after combinedScript is assigned, so the fast path never returns before
                // the script exists.
                initialized = true;
            } catch (Exception e) {
                Log.e("ScriptletManager", "Error initializing scriptlets", e);
                // Set empty script on error to prevent repeated attempts
                combinedScript = "";
                // A failed build is still marked initialized, so later calls keep the empty script
                // and do not retry.
                initialized = true;
            }
        }
    }

    /**
     * Load a scriptlet file from assets.
     *
     * @param name Scriptlet filename
     * @return Scriptlet content or null if not found/error
     */
    public final String loadScriptlet(String name) {
        // A null name throws NullPointerException.
        if (name.isEmpty()) return null;

        // Check cache first
        String cached = scriptCache.get(name);
        // Entries are never evicted, so an asset is read at most once per successful load.
        if (cached != null) {
            return cached;
        }

        if (appContext == null) return null;

        InputStream is = null;
        BufferedReader reader = null;

        try {
            android.content.res.AssetManager assets = appContext.getAssets();
            if (assets == null) return null;

            is = assets.open("scriptlets/" + name);
            if (is == null) return null;

            // No charset is given, so the platform default is used. On Android that is UTF-8.
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder(2048);
            String line;

            while ((line = reader.readLine()) != null) {
                // Each line, including the last, ends with "\n", so CRLF line endings come out as
                // LF.
                sb.append(line).append("\n");
            }

            String content = sb.toString();

            // Cache for future use
            scriptCache.put(name, content);

            return content;
        } catch (Exception e) {
            // Asset not found or error reading
            return null;
        } finally {
            // Closing the reader also closes the stream. The second close is only a fallback.
            if (reader != null) {
                try { reader.close(); } catch (Exception ignored) {}
            }
            if (is != null) {
                try { is.close(); } catch (Exception ignored) {}
            }
        }
    }
}
