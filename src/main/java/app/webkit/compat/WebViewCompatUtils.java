/*
 * Static helpers for WebView support. One reads the loaded WebView provider's PackageInfo by
 * reflection on a framework class. The other asks the provider's glue factory for a boundary
 * object for a given WebView and stores it in a MultiTypeHolder's target.
 */
package app.webkit.compat;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import app.browser.MultiTypeHolder;
import androidx.webkit.internal.WebViewGlueCommunicator;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public abstract class WebViewCompatUtils {

    public static final int version;

    static {
        version = 0;
        Uri.parse("*");
        Uri.parse("");
    }

    /**
     * Calls the hidden {@code WebViewFactory.getLoadedPackageInfo()} through reflection.
     */
    public static PackageInfo loadPackageInfo() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Each declared reflection exception, for example when the class or method is absent on a
        // device, propagates to the caller. A null return casts to null.
        Class clazz = Class.forName("android.webkit.WebViewFactory");
        Method method = clazz.getMethod("getLoadedPackageInfo", null);
        Object packageInfo = method.invoke(null, null);
        PackageInfo result = (PackageInfo) packageInfo;
        return result;
    }

    public static MultiTypeHolder createProvider(final WebView webView) {
        // The glue factory is loaded from the WebView provider on first use.
        WebViewProviderBoundaryInterface provider = WebViewGlueCommunicator.getFactory().createWebView(webView);
        MultiTypeHolder holder = new MultiTypeHolder(0x11, false);
        holder.target = provider;
        return holder;
    }

}
