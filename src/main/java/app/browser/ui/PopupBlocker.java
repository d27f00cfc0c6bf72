/*
 * Loads popup-blocker settings from the popup_blocker_prefs SharedPreferences when created and
 * writes them back on save. Any read failure falls back to defaults: enabled, handling mode 2,
 * empty blocked and allowed domain sets. extractDomain reduces a URL to its last two host labels,
 * or three when those two form a listed multi-part suffix.
 */
package app.browser.ui;

import android.content.SharedPreferences;
import android.net.Uri;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * PopupBlocker - Popup blocker settings stored in SharedPreferences
 */
public final class PopupBlocker {
    public final SharedPreferences prefs;
    public boolean enabled;
    public int handlingMode;
    public HashSet blockedDomains;
    public HashSet allowedDomains;

    public PopupBlocker(BrowserActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences("popup_blocker_prefs", 0);
        try {
            if (prefs != null) {
                enabled = prefs.getBoolean("popup_blocker_enabled", true);
                handlingMode = prefs.getInt("popup_handling_mode", 2);
                // Only modes 1 to 4 are kept; any other stored value, e.g. 0 or 7, resets to 2.
                if (handlingMode < 1 || handlingMode > 4) {
                    handlingMode = 2;
                }
                Set blockedSet = prefs.getStringSet("blocked_domains", null);
                Set allowedSet = prefs.getStringSet("allowed_domains", null);
                // Stored sets are copied, since the set returned by getStringSet must not be
                // modified in place.
                blockedDomains = blockedSet != null ? new HashSet(blockedSet) : new HashSet();
                allowedDomains = allowedSet != null ? new HashSet(allowedSet) : new HashSet();
            } else {
                enabled = true;
                handlingMode = 2;
                blockedDomains = new HashSet();
                allowedDomains = new HashSet();
            }
        } catch (Exception unused) {
            enabled = true;
            handlingMode = 2;
            blockedDomains = new HashSet();
            allowedDomains = new HashSet();
        }
    }

    public static String extractDomain(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        try {
            String host = Uri.parse(url).getHost();
            if (host != null) {
                String lowerCase = host.toLowerCase();
                if (lowerCase.startsWith("www.")) {
                    lowerCase = lowerCase.substring(4);
                }
                String[] parts = lowerCase.split("\\.");
                if (parts.length >= 2) {
                    String tld = parts[parts.length - 1];
                    String sld = parts[parts.length - 2];
                    return isMultiPartTld(sld + "." + tld) && parts.length >= 3
                        ? parts[parts.length - 3] + "." + sld + "." + tld
                        : sld + "." + tld;
                }
                // Single-label hosts such as localhost are returned as is.
                return lowerCase;
            }
        } catch (Exception unused) {
        }
        // Empty string for null or empty input, URLs without a host, or parse errors.
        return "";
    }

    /**
     * Exact, case-sensitive match against a fixed list; extractDomain passes lowercased labels.
     */
    public static boolean isMultiPartTld(String tld) {
        String[] tlds = {
            "co.uk", "co.jp", "co.kr", "co.nz", "co.za", "co.in",
            "com.br", "com.au", "com.mx", "com.ar", "com.tr", "com.eg",
            "org.uk", "net.au", "gov.uk", "ac.uk"
        };
        for (String candidate : tlds) {
            if (tld.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    public final void save() {
        try {
            if (prefs != null) {
                prefs.edit()
                    .putBoolean("popup_blocker_enabled", enabled)
                    .putInt("popup_handling_mode", handlingMode)
                    .putStringSet("blocked_domains", blockedDomains != null ? blockedDomains : new HashSet())
                    .putStringSet("allowed_domains", allowedDomains != null ? allowedDomains : new HashSet())
                    .apply();
            }
        } catch (Exception unused) {
        }
    }
}
