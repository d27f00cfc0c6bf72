/*
 * Offers a notification sound preference whose current choice is kept as a URI string in
 * ringtoneUri. setupRingtone configures the picker, records the default, sets a readable summary
 * and attaches the preference. onSaveRingtone keeps ringtoneUri in step with each picked sound,
 * and onPrepareRingtonePickerIntent hands it to the picker as the existing selection. Three
 * bundled raw sounds are recognised by their resource ids and labelled with app strings.
 */
package app.preference;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdefen.manager.R;

public final class RingtonePref extends RingtonePreference {
    //  string for the ring path
    public String ringtoneUri;

    public RingtonePref(Context act) {
        super(act);
    }

    /**
     * The silent option is offered and the system default is not. A null or empty default shows
     * the disabled label.
     */
    public final void setupRingtone(PreferenceScreen root, int resTitle, String key, String defUri) {
        setShowDefault(false);
        setShowSilent(true);
        setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);

        setTitle(resTitle);
        setKey(key);
        this.ringtoneUri = defUri;
        setDefaultValue(defUri);

        String sName;
        if (defUri != null && defUri.length() > 0) {
            Uri uri = Uri.parse(defUri);
            // Routes the default through onSaveRingtone, so the superclass receives it and
            // ringtoneUri is rewritten from the parsed URI's string form.
            onSaveRingtone(uri);
            if (uri == null) {
                setSummary(getContext().getString(R.string.disabled));
            } else {
                sName = uri.toString();
                // android.resource URIs are matched against the three bundled sounds by their
                // decimal resource id appearing anywhere in the text. Any other URI takes the
                // title the ringtone reports, or its last path segment when no ringtone is
                // available or the lookup throws.
                if (sName.contains("android.resource")) {
                    if (sName.contains(String.valueOf(R.raw.start))) {
                        sName = getContext().getString(R.string.sound_intercept);
                    } else if (sName.contains(String.valueOf(R.raw.success))) {
                        sName = getContext().getString(R.string.sound_success);
                    } else if (sName.contains(String.valueOf(R.raw.error_new))) {
                        sName = getContext().getString(R.string.sound_errors);
                    } else {
                        try {
                            Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                            if (r != null) {
                                sName = r.getTitle(getContext());
                                // The Ringtone is only read for its title and is then stopped.
                                r.stop();
                            } else {
                                sName = uri.getLastPathSegment();
                            }
                        } catch (Exception e) {
                            sName = uri.getLastPathSegment();
                        }
                    }
                } else {
                    try {
                        Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                        if (r != null) {
                            sName = r.getTitle(getContext());
                            r.stop();
                        } else {
                            sName = uri.getLastPathSegment();
                        }
                    } catch (Exception e) {
                        sName = uri.getLastPathSegment();
                    }
                }
                setSummary(sName);
            }
        } else {
            setSummary(getContext().getString(R.string.disabled));
        }

        root.addPreference(this);
    }

    @Override
    public final void onPrepareRingtonePickerIntent(Intent req) {
        super.onPrepareRingtonePickerIntent(req);
        Uri extraUri = null;

        // The existing-URI extra is sent only when a sound is stored, so an empty value leaves the
        // picker without a preselection.
        if (ringtoneUri != null && ringtoneUri.length() > 0) {
            extraUri = Uri.parse(ringtoneUri);

            if (ringtoneUri.contains("android.resource")) {
                try {
                    String soundTitle = null;
                    // A bundled sound is looked up in MediaStore audio with its label as TITLE.
                    // The first match replaces the resource URI with a content URI built from its
                    // _ID; any failure keeps the parsed resource URI.
                    if (ringtoneUri.contains(String.valueOf(R.raw.start))) {
                        soundTitle = getContext().getString(R.string.sound_intercept);
                    } else if (ringtoneUri.contains(String.valueOf(R.raw.success))) {
                        soundTitle = getContext().getString(R.string.sound_success);
                    } else if (ringtoneUri.contains(String.valueOf(R.raw.error_new))) {
                        soundTitle = getContext().getString(R.string.sound_errors);
                    }

                    if (soundTitle != null) {
                        android.content.ContentResolver contentResolver = getContext().getContentResolver();
                        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        String selection = MediaStore.Audio.Media.TITLE + "=?";
                        String[] selectionArgs = {soundTitle};
                        android.database.Cursor cursor = contentResolver.query(audioUri,
                                new String[]{MediaStore.Audio.Media._ID}, selection, selectionArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            long id = cursor.getLong(0);
                            // The cursor is closed on both the match and no-match paths.
                            cursor.close();
                            extraUri = ContentUris.withAppendedId(audioUri, id);
                        } else {
                            if (cursor != null) cursor.close();
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            req.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, extraUri);
        }
    }

    @Override
    public final void onSaveRingtone(Uri risult) {
        super.onSaveRingtone(risult);
        // Choosing silent delivers null, which is stored as an empty string.
        ringtoneUri = risult != null ? risult.toString() : "";
    }

    @Override
    public final View onCreateView(ViewGroup parel) {
        super.onCreateView(parel);
        // The superclass view is built but discarded; the pref_item_icon layout is returned
        // instead.
        View papa = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pref_item_icon, parel, false);

        return papa;
    }

    @Override
    public final void onBindView(View ui) {
        super.onBindView(ui);
        View icon = ui.findViewById(android.R.id.icon);
        // The layout must contain android.R.id.icon, since the lookup result is used without a
        // null check.
        icon.setVisibility(View.GONE);
    }

    //  accept click
    @Override
    public final void onClick() {
        try {
            // Any Throwable while the superclass opens the picker is swallowed, so a failed launch
            // leaves the preference unchanged.
            super.onClick();
        } catch (Throwable t) {
        }
    }
}
