/*
 * Checkbox preference drawn with the shared pref_item_icon row layout, with the icon hidden and
 * the checkbox shown.
 */
package app.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdefen.manager.R;

public final class IconCheckPreference extends CheckBoxPreference {

    public IconCheckPreference(Context context) {
        super(context);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        // The view built by super is discarded; pref_item_icon must contain android.R.id.checkbox
        // and android.R.id.icon, or the lookups below return null.
        super.onCreateView(parent);

        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_item_icon, parent, false);

        view.findViewById(android.R.id.checkbox).setVisibility(View.VISIBLE);
        view.findViewById(android.R.id.icon).setVisibility(View.GONE);

        return(view);
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        // Hidden again after super.onBindView, which may change the icon's visibility.
        view.findViewById(android.R.id.icon).setVisibility(View.GONE);
    }

    public final void setupCheckPref(PreferenceScreen settings, int id, int desc, String key, Boolean value) {
        setTitle(id);

        // 0 means no summary resource.
        if (desc != 0)
            setSummary(desc);

        setKey(key);
        setDefaultValue(value);

        settings.addPreference(this);
    }
}
