/*
 * Holds one site's extraction rules parsed from JSON, and decides whether a link's domain is
 * excluded. ExtractionTask reads watchingPattern to detect watching pages and calls
 * isExcludedDomain on every script result before classifying it. The config is also passed to
 * RemoteExtractor's link helpers. fromJson leaves every list non-null, so callers can iterate
 * without null checks.
 */
package app.extractor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExtractorConfig {
    public String id;
    public String name;
    public ArrayList<String> domains;
    public ArrayList<String> contentPatterns;
    public String script;
    
    public String extractionType;
    public String shortenerPattern;
    public String watchingPattern; // Regex matched against a URL to detect a watching page
    public String decodeAlgorithm;
    public int decodeSubtractValue;
    public String encodedPattern;
    public ArrayList<String> linkPatterns;
    public ArrayList<String> hostingPatterns;
    public ArrayList<String> excludedDomains; // Stored lower-cased
    public String nameArabic;
    
    public ArrayList<String> redirectPatterns;
    public ArrayList<String> nextLinkPatterns;
    public ArrayList<String> finalLinkPatterns;
    
    /**
     * json must not be null, since fields are read from it unconditionally. Missing string keys
     * default to empty, extraction_type to "script" and decode_subtract_value to 0. nameArabic is
     * not set here and stays null.
     */
    public static ExtractorConfig fromJson(JSONObject json) {
        ExtractorConfig config = new ExtractorConfig();
        config.id = json.optString("id", "");
        config.name = json.optString("name", "");
        json.optString("name_ar", "");
        json.optString("icon", "");
        config.extractionType = json.optString("extraction_type", "script");
        config.shortenerPattern = json.optString("shortener_pattern", "");
        config.watchingPattern = json.optString("watching_pattern", "");
        config.decodeAlgorithm = json.optString("decode_algorithm", "");
        config.decodeSubtractValue = json.optInt("decode_subtract_value", 0);
        config.encodedPattern = json.optString("encoded_pattern", "");
        config.script = json.optString("script", "");
        
        // Each list is created even when its key is absent or not an array, so it ends up empty
        // rather than null.
        config.domains = new ArrayList<>();
        JSONArray domainsArray = json.optJSONArray("domains");
        if (domainsArray != null) {
            for (int i = 0; i < domainsArray.length(); i++) {
                config.domains.add(domainsArray.optString(i));
            }
        }
        
        config.contentPatterns = new ArrayList<>();
        JSONArray patternsArray = json.optJSONArray("content_patterns");
        if (patternsArray != null) {
            for (int i = 0; i < patternsArray.length(); i++) {
                config.contentPatterns.add(patternsArray.optString(i));
            }
        }
        
        config.linkPatterns = new ArrayList<>();
        JSONArray linkArray = json.optJSONArray("link_patterns");
        if (linkArray != null) {
            for (int i = 0; i < linkArray.length(); i++) {
                config.linkPatterns.add(linkArray.optString(i));
            }
        }
        
        config.hostingPatterns = new ArrayList<>();
        JSONArray hostingArray = json.optJSONArray("hosting_patterns");
        if (hostingArray != null) {
            for (int i = 0; i < hostingArray.length(); i++) {
                config.hostingPatterns.add(hostingArray.optString(i));
            }
        }
        
        config.excludedDomains = new ArrayList<>();
        JSONArray excludedArray = json.optJSONArray("excluded_domains");
        if (excludedArray != null) {
            for (int i = 0; i < excludedArray.length(); i++) {
                // Excluded domains are lower-cased once here because isExcludedDomain compares
                // them against a lower-cased URL without converting them again.
                config.excludedDomains.add(excludedArray.optString(i).toLowerCase());
            }
        }
        
        config.redirectPatterns = new ArrayList<>();
        JSONArray redirectArray = json.optJSONArray("redirect_patterns");
        if (redirectArray != null) {
            for (int i = 0; i < redirectArray.length(); i++) {
                config.redirectPatterns.add(redirectArray.optString(i));
            }
        }
        
        config.nextLinkPatterns = new ArrayList<>();
        JSONArray nextLinkArray = json.optJSONArray("next_link_patterns");
        if (nextLinkArray != null) {
            for (int i = 0; i < nextLinkArray.length(); i++) {
                config.nextLinkPatterns.add(nextLinkArray.optString(i));
            }
        }
        
        config.finalLinkPatterns = new ArrayList<>();
        JSONArray finalLinkArray = json.optJSONArray("final_link_patterns");
        if (finalLinkArray != null) {
            for (int i = 0; i < finalLinkArray.length(); i++) {
                config.finalLinkPatterns.add(finalLinkArray.optString(i));
            }
        }
        
        return config;
    }
    
    // Check if a URL's domain is in the excluded list
    public boolean isExcludedDomain(String url) {
        // A null URL, or no exclusion entries, means nothing is excluded.
        if (url == null || excludedDomains == null || excludedDomains.isEmpty()) return false;
        try {
            // Extract domain from URL
            String lowerUrl = url.toLowerCase();
            String domain = lowerUrl;
            
            // Remove protocol
            if (lowerUrl.startsWith("https://")) {
                domain = lowerUrl.substring(8);
            } else if (lowerUrl.startsWith("http://")) {
                domain = lowerUrl.substring(7);
            }
            
            // Get domain part (before first /)
            int slashIdx = domain.indexOf('/');
            if (slashIdx > 0) domain = domain.substring(0, slashIdx);
            // Remove port if exists
            int colonIdx = domain.indexOf(':');
            if (colonIdx > 0) domain = domain.substring(0, colonIdx);
            
            if (domain == null || domain.isEmpty()) {
                return false;
            }
            
            // Check against excluded patterns
            String cleanDomain = domain.toLowerCase();
            String fullUrlLower = url.toLowerCase();
            
            // The first matching entry wins; null and empty entries are skipped.
            for (String excluded : excludedDomains) {
                if (excluded == null || excluded.isEmpty()) continue;
                
                // Check for wildcard pattern
                if (excluded.contains("*")) {
                    // Dots are escaped and stars widened, so "*.example.com" becomes
                    // ".*\.example\.com" and matches "cdn.example.com". The second test lets a
                    // pattern match after any leading labels, so "example.*" matches
                    // "cdn.example.org". Other regex characters pass through unescaped.
                    String pattern = excluded.replace(".", "\\.").replace("*", ".*");
                    try {
                        if (cleanDomain.matches(pattern) || cleanDomain.matches(".*\\." + pattern)) {
                            return true;
                        }
                    } catch (Exception e) {
                        // If regex fails, try simple contains check
                        if (fullUrlLower.contains(excluded.replace("*", ""))) {
                            return true;
                        }
                    }
                } else {
                    // Plain entries match anywhere in the full URL
                    if (fullUrlLower.contains(excluded)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore parsing errors
        }
        return false;
    }
}
