/*
 * Handles taps on the colour picker's two swatches by opening a hex-entry dialog. Mode 0, for the
 * old swatch, prefills the saved colour and offers only Cancel. Any other mode prefills the
 * working colour, adds a title, and adds an OK button. That button hands the EditText to
 * ColorOrFolderClickListener mode 0, which parses it back into the preference and redraws the
 * picker. A RequiredTextWatcher keeps OK disabled while the field is blank.
 */
package app.preference;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.action2.EnterKeyListener;

import com.obdefen.manager.R;

public final class ColorEntryClickListener implements View.OnClickListener {

    public final ColorPickerView picker;
    /**
     * 0 for the old-colour swatch; any other value for the new-colour swatch, as chosen in
     * ColorPickerView.
     */
    public final int mode;

    public ColorEntryClickListener(ColorPickerView picker, int mode) {
        this.mode = mode;
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ColorPreference preference = picker.preference;

                EditText input = (EditText) LayoutInflater.from(preference.settings).inflate(R.layout.pref_edit, null);
                // A colour of 0 is shown as "-1", which the OK handler maps back to 0; for example
                // opaque red 0xFFFF0000 plus 0x01000000 becomes 0x00FF0000 and is shown as
                // "ff0000".
                int colour = preference.persistedColor;

                // Adding 0x01000000 wraps an opaque colour to its plain RGB value
                input.setText(colour == 0 ? "-1" : Integer.toHexString(colour - -16777216));
                input.setOnKeyListener(new EnterKeyListener(0));
                input.setSelection(input.length());

                AlertDialog.Builder building = new AlertDialog.Builder(preference.settings);
                building.setView(input);
                building.setNegativeButton(R.string.canc, new KeyboardHideClickListener(input, 0));

                // Any exception from show() is swallowed, so the dialog simply fails to appear.
                try {
                    building.create().show();
                } catch (Throwable ignored) {
                }
            }
            break;

            default: {
                ColorPreference preference = picker.preference;

                final EditText input = (EditText) LayoutInflater.from(preference.settings).inflate(R.layout.pref_edit, null);
                int colour = preference.currentColor;

                input.setText(colour == 0 ? "-1" : Integer.toHexString(colour - -16777216));
                input.setOnKeyListener(new EnterKeyListener(0));
                input.setSelection(input.length());

                AlertDialog.Builder building = new AlertDialog.Builder(preference.settings);
                building.setView(input);
                building.setTitle(preference.settings.getString(R.string.new_color));
                building.setPositiveButton(R.string.okay, new ColorOrFolderClickListener(this, input, 0));
                building.setNegativeButton(R.string.canc, new KeyboardHideClickListener(input, 1));

                AlertDialog alert = building.create();

                // Attached after setText, so the prefilled text does not fire it; from then on OK
                // is enabled only while the trimmed text is non-empty.
                input.addTextChangedListener(new RequiredTextWatcher(alert, input));

                try {
                    alert.show();
                } catch (Throwable ignored) {
                }
            }
            break;
        }
    }
}
