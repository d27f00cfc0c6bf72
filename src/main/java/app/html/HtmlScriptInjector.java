/*
 * Wraps script code in a script tag and inserts it into an HTML string at the first placement that
 * succeeds, trying ScriptPlacement patterns in a fixed order. Comment ranges are collected first
 * and passed to every placement attempt. If all attempts fail, the tag is simply prepended to the
 * document.
 */
package app.html;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.text.HtmlEscaper;
import app.util.Preconditions;

public abstract class HtmlScriptInjector {
    public static final HtmlEscaper commentHelper = new HtmlEscaper();

    public static String injectScript(String scriptCode, String html) {
        Pattern pattern = ScriptPlacement.fallbackPattern;
        String scriptTag = "<script type=\"text/javascript\">" + scriptCode + "</script>";
        // html must be non-empty; Preconditions checks this before any scanning.
        Preconditions.checkNotEmpty(html, "HTML is null or empty");

        // Collect [start, end] ranges of HTML comments
        ArrayList commentRanges = new ArrayList();
        int htmlLength = html.length();
        int searchPos = 0;

        // Each range runs from a comment's "<!--" to the start of its "-->", so for "x<!-- a -->y"
        // it is [1, 8]. An unclosed comment is recorded up to the end of the HTML and ends the
        // scan.
        while (searchPos < htmlLength) {
            int commentStart = html.indexOf("<!--", searchPos);
            if (commentStart < 0) {
                break;
            }
            int commentEnd = html.indexOf("-->", commentStart);
            if (commentEnd < 0) {
                commentRanges.add(new int[]{commentStart, htmlLength});
                break;
            }
            commentRanges.add(new int[]{commentStart, commentEnd});
            searchPos = commentEnd + 3;
        }

        int[][] ranges = (int[][]) commentRanges.toArray(new int[0][2]);
        int estimatedCapacity = html.length() + scriptTag.length() + 16;
        StringBuilder result = new StringBuilder(estimatedCapacity);

        // Attempts run in this order and the first success returns: after headPattern, before
        // fallbackPattern, after headEndPattern, before bodyPattern, after bodyEndPattern, before
        // htmlPattern, then before documentPattern.
        if (ScriptPlacement.tryInsertAfterTag(html, result, ScriptPlacement.headPattern, scriptTag, ranges)) {
            return result.toString();
        }
        if (ScriptPlacement.tryInsertBeforeTag(html, result, ScriptPlacement.fallbackPattern, scriptTag, ranges)) {
            return result.toString();
        }
        if (ScriptPlacement.tryInsertAfterTag(html, result, ScriptPlacement.headEndPattern, scriptTag, ranges)) {
            return result.toString();
        }
        if (ScriptPlacement.tryInsertBeforeTag(html, result, ScriptPlacement.bodyPattern, scriptTag, ranges)) {
            return result.toString();
        }
        if (ScriptPlacement.tryInsertAfterTag(html, result, ScriptPlacement.bodyEndPattern, scriptTag, ranges)) {
            return result.toString();
        }
        if (ScriptPlacement.tryInsertBeforeTag(html, result, ScriptPlacement.htmlPattern, scriptTag, ranges)) {
            return result.toString();
        }
        if (ScriptPlacement.tryInsertBeforeTag(html, result, ScriptPlacement.documentPattern, scriptTag, ranges)) {
            return result.toString();
        }
        
        // No pattern matched, so the tag goes in front of the whole HTML.
        return scriptTag.concat(html);
    }
}
