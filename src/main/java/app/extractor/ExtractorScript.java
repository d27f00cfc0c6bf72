/*
 * Parses a JSON object into a script id, its source text and the domains it applies to. json must
 * not be null; missing keys give empty strings, and domains is an empty list when absent.
 */
package app.extractor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExtractorScript {
    public String id;
    public String name;
    public String script;
    public ArrayList<String> domains;

    public static ExtractorScript fromJson(JSONObject json) {
        ExtractorScript scriptObj = new ExtractorScript();
        scriptObj.id = json.optString("id", "");
        json.optString("name", "");
        scriptObj.script = json.optString("script", "");
        scriptObj.domains = new ArrayList<>();
        JSONArray domainsArray = json.optJSONArray("domains");
        if (domainsArray != null) {
            for (int i = 0; i < domainsArray.length(); i++) {
                scriptObj.domains.add(domainsArray.optString(i));
            }
        }
        return scriptObj;
    }
}
