package app.analytics;

import android.app.Dialog;

/** The list or question dialog DialogPath shows, kept so it can be dismissed on pause or on a choice. */
public final class CursorUtil {

    public static Dialog dialog;
}
