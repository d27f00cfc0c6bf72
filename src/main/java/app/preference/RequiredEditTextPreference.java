package app.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obdefen.manager.R;

import app.action2.EnterKeyListener;
import app.util.AppUtils;

/**
 * Edit-text preference whose OK button stays disabled while the trimmed text is empty.
 */
public final class RequiredEditTextPreference extends EditTextPreference {
    public EditText editText;

    public Button positiveButton;

    public RequiredEditTextPreference(Context context) {
        super(context);
    }

    public final void configureFromResource(PreferenceScreen screen, int title, String key, String def) {
        configure(screen, AppUtils.getStringSafe(title), key, def);
    }

    public final void configure(PreferenceScreen screen, String title, String key, String def) {
        setTitle(title);
        setDialogTitle(title);
        // The summary shows the default value, not the stored one.
        setSummary(def);
        setKey(key);
        setDefaultValue(def);
        screen.addPreference(this);
    }

    @Override
    public final void onBindDialogView(View v) {
        super.onBindDialogView(v);
        editText = getEditText();
        editText.setMaxLines(6);
        // Puts the cursor after the existing text.
        editText.setSelection(editText.length());
        editText.setOnKeyListener(new EnterKeyListener(0));
        // This watcher only fires on edits. The initial button state is set in showDialog.
        editText.addTextChangedListener(new MultiTargetTextWatcher(this, 0));
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(android.R.id.icon).setVisibility(View.GONE);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.pref_item_icon, parent, false);
    }

    @Override
    public final void showDialog(Bundle state) {
        // The dialog and its buttons exist only after super.showDialog, so the positive button
        // can't be fetched earlier.
        super.showDialog(state);
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The button is enabled only when the text already present is not blank.
            if (editText != null) {
                positiveButton.setEnabled(editText.getText().toString().trim().length() != 0);
            }
        }
    }
}
