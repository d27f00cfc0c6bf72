/*
 * List preference drawn with the pref_item_icon row layout, with the icon hidden.
 */
package app.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdefen.manager.R;

public final class IconListPreference extends ListPreference {

    public IconListPreference(Context context) {
        super(context);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        return(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_item_icon, parent, false));
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(android.R.id.icon).setVisibility(View.GONE);
    }

    /**
     * def is used twice: as an index into entries for the initial summary and, as decimal text,
     * for the default value. For example def 2 shows entries[2] and stores "2", which selects an
     * entry only if values contains "2".
     */
    public final void setupListPref(PreferenceScreen settings, int id, String key, int def, CharSequence[] entries, CharSequence[] values) {
        setTitle(id);
        setDialogTitle(id);

        setSummary(entries[def]);
        setKey(key);
        setDefaultValue(String.valueOf(def));
        setEntries(entries);
        setEntryValues(values);

        settings.addPreference(this);
    }
}
