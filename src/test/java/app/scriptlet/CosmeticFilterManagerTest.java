/*
 * Writes a cached blocklist into the app's files directory, loads it through FilterLoadTask, and
 * checks the per-domain CSS and script the manager builds from it, including domain exceptions and
 * the fallback rules.
 */
package app.scriptlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CosmeticFilterManagerTest {

    @Test
    public void loadsCachedRulesIntoPerDomainCss() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Covers a comment line, a rule with a negated subdomain, a subdomain rule, a scriptlet,
        // an exception rule and a pseudo-class selector.
        Files.write(new File(context.getFilesDir(), "blocklist_cache.txt").toPath(),
                ("! comment\nexample.com,~shop.example.com##.banner\nnews.example.com##div.promo\n##+js(noop)\nother.org#@#.ad\nexample.net##div:not(.keep)\n")
                        .getBytes(StandardCharsets.UTF_8));
        CosmeticFilterManager manager = new CosmeticFilterManager(context);
        // Runs the load task on the test thread, so loading is finished when run() returns.
        new FilterLoadTask(manager, 0).run();

        assertTrue(manager.loaded);
        assertFalse(manager.loading);
        String css = manager.getCssForDomain("news.example.com");
        // The subdomain gets its own rule and its parent domain's rule, joined into one selector
        // list before a single display:none block.
        assertTrue(css, css.contains("div.promo,.banner{display:none"));
        // A pseudo-class keeps its parentheses.
        assertTrue(manager.getCssForDomain("example.net").contains("div:not(.keep){display:none"));
        // An excepted domain loses the fallback rules.
        assertFalse(manager.getCssForDomain("shop.example.com").contains(".adsbygoogle"));
        // An exception rule for the domain also removes the fallback rules there.
        assertFalse(manager.getCssForDomain("other.org").contains(".adsbygoogle"));
        // A domain no rule names still gets the fallback rules.
        assertTrue(manager.getCssForDomain("plain.net").contains(".adsbygoogle"));
        // Subdomains are stripped down to the registrable part: "ads.news.example.com" gives
        // "example.com".
        assertEquals("example.com", CosmeticFilterManager.getBaseDomain("ads.news.example.com"));
        // The per-domain script is wrapped in an immediately invoked function.
        assertTrue(manager.getScriptForDomain("news.example.com").startsWith("(function(){"));
    }
}
