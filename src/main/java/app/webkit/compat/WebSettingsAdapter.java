/*
 * Wraps platform WebSettings in the support library's boundary interface. The WebView provider's
 * converter turns the settings into an InvocationHandler, and a reflection proxy casts it to
 * WebSettingsBoundaryInterface. The result is returned inside a MultiTypeHolder built with 16.
 */
package app.webkit.compat;

import android.webkit.WebSettings;

import app.browser.MultiTypeHolder;
import androidx.webkit.internal.WebViewGlueCommunicator;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;

public abstract class WebSettingsAdapter {

    // Converts the platform settings into the support library's settings boundary interface.
    public static MultiTypeHolder createSettingsAdapter(WebSettings ws) {
        // The loaded WebView provider's converter; without a WebView provider this throws.
        WebkitToCompatConverterBoundaryInterface boundary = WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter();

        Class<WebSettingsBoundaryInterface> settingsInterface = WebSettingsBoundaryInterface.class;

        // Every call converts again; nothing is cached for a given WebSettings instance.
        InvocationHandler converted = boundary.convertSettings(ws);
        Object proxy = BoundaryInterfaceReflectionUtil.castToSuppLibClass(settingsInterface, converted);

        MultiTypeHolder adapter = new MultiTypeHolder((WebSettingsBoundaryInterface) proxy, 16);

        MultiTypeHolder result = adapter;
        return result;
    }

}
