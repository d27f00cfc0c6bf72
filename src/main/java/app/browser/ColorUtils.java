package app.browser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obdefen.manager.R;

/**
 * Colour of the toolbar icons of the browser's screens: the theme's primary text colour, or
 * browser_toolbar_icon when the theme has none.
 */
public final class ColorUtils {
    public static int toolbarIconColor(Context context) {
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return attrs.getColor(0, ContextCompat.getColor(context, R.color.browser_toolbar_icon));
        } finally {
            attrs.recycle();
        }
    }

    /** Text colour of a confirm dialog's positive button (the action that leaves: red). */
    public static ColorStateList positiveButtonColor(Resources resources, Resources.Theme theme) {
        return ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.red, theme));
    }

    /** Text colour of a confirm dialog's negative button (the one that stays: green). */
    public static ColorStateList negativeButtonColor(Resources resources, Resources.Theme theme) {
        return ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.green, theme));
    }
}
