/*
 * Numeric text preference drawn with the pref_item_icon row layout with the icon hidden; its value
 * is stored as a string.
 */
package app.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obdefen.manager.R;

public final class IconEditPreference extends EditTextPreference {

    public IconEditPreference(Context context) {
        super(context);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        // The layout from super.onCreateView is replaced by pref_item_icon.
        return(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_item_icon, parent, false));
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(android.R.id.icon).setVisibility(View.GONE);
    }

    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        EditText e = getEditText();
        // Digits only and at most 9 characters, so any entry up to 999,999,999 still fits in an
        // int.
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});

        // Puts the cursor after the existing text.
        e.setSelection(e.length());
    }

    public final void setupEditPref(PreferenceScreen settings, int id, String desc, String key, int value) {
        setTitle(id);
        setDialogTitle(id);

        setSummary(desc);
        setKey(key);
        // EditTextPreference stores strings, so the int default is given as its decimal text.
        setDefaultValue(String.valueOf(value));

        settings.addPreference(this);
    }
}
