package app.shortcut;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

/** The fields of a launcher shortcut, filled in by the caller and turned into a ShortcutInfoCompat to pin. */
public final class ShortcutSpec {

    public Context context;
    public String id;
    public CharSequence shortLabel;
    public CharSequence longLabel;
    public IconCompat icon;
    public Intent[] intents;

    public final ShortcutInfoCompat build() {
        return new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(shortLabel)
                .setLongLabel(longLabel)
                .setIcon(icon)
                .setIntents(intents)
                .build();
    }
}
