package app.webkit.compat;

import android.webkit.WebSettings;

import app.browser.MultiTypeHolder;
import boundary.ExceptionUtils;
import glue.ConverterHolder;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public abstract class WebSettingsAdapter {

    // Converts the platform settings into the support library's settings boundary interface.
    public static MultiTypeHolder createSettingsAdapter(WebSettings ws) {
        // converter.target must already hold a WebkitToCompatConverterBoundaryInterface, or the
        // cast below throws.
        MultiTypeHolder converter = ConverterHolder.converter;

        Class<WebSettingsBoundaryInterface> settingsInterface = WebSettingsBoundaryInterface.class;

        WebkitToCompatConverterBoundaryInterface boundary = (WebkitToCompatConverterBoundaryInterface) converter.target;
        Object converted = boundary.convertSettings(ws);
        // The converted settings object is exposed through WebSettingsBoundaryInterface, and that
        // proxy is what the holder wraps.
        Object proxy = ExceptionUtils.createInterface(settingsInterface, converted);

        MultiTypeHolder adapter = new MultiTypeHolder((WebSettingsBoundaryInterface) proxy, 16);

        MultiTypeHolder result = adapter;
        return result;
    }

}
