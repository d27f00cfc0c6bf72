/*
 * Preference that stores an int colour and edits it in a dialog built around ColorPickerView.
 * persistedColor mirrors the stored value and currentColor holds the colour being edited. The
 * picker and its hex dialogs write currentColor, and onClick either commits it with persistInt or
 * rolls it back on the negative button. The list row shows a 32 dp swatch of currentColor in the
 * widget frame, and currentColor survives configuration changes through ColorSavedState.
 * setupColorPref sets title, key and default and adds it to a screen.
 */
package app.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.AppUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

final public class ColorPreference extends DialogPreference {

	/**
	 * Fallback for onGetDefaultValue when the typed array has no value at index.
	 */
	public final int unsetValue;
	public final SettingsPref settings;

	/**
	 * The stored colour; 0 until onSetInitialValue runs, and that 0 is also the fallback passed to
	 * getPersistedInt.
	 */
	public int persistedColor = 0;
	public int currentColor = 0;
	public ImageView swatch;
	/**
	 * Created in onCreateDialogView and kept for later binds and state restore; null until the
	 * dialog is first built.
	 */
	public ColorPickerView pickerView;

	public ColorPreference(SettingsPref settings) {
		super(settings, null, 0);

		unsetValue = Color.WHITE;

		this.settings = settings;

		setPositiveButtonText(settings.getString(R.string.okay));
		setNegativeButtonText(settings.getString(R.string.canc));
	}

	/**
	 * Hides the soft keyboard attached to input's window; used when the hex colour dialogs close.
	 */
	public static void hideKeyboard(EditText input) {
		((InputMethodManager) AppUtils.appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	public final void setupColorPref(PreferenceScreen settings, int id, String key, int value) {
		setTitle(id);
		setKey(key);
		setDefaultValue(value);

		settings.addPreference(this);
	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, unsetValue);
	}

	@Override
	public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When nothing is restored the default must be an Integer, as setupColorPref passes; the
		// working colour then starts equal to the stored one.
		persistedColor = (restoreValue) ? getPersistedInt(persistedColor) : (Integer) defaultValue;
		currentColor = persistedColor;
	}

	@Override
	public final void onBindDialogView(View view) {
		// Relies on onCreateDialogView having created pickerView; showing currentColor rather than
		// the stored colour makes an edit restored from saved state visible.
		pickerView.setColors(persistedColor, currentColor);

		super.onBindDialogView(view);
	}

	@Override
	public final View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_item_icon, parent, false);

		view.findViewById(android.R.id.icon).setVisibility(View.GONE);

		return(view);
	}

	@Override
	public final void onBindView(View view) {
		super.onBindView(view);

		float density = getContext().getResources().getDisplayMetrics().density;

		// A new swatch is made on every bind and the frame's old children are removed first, so
		// rebinding a recycled row never stacks swatches.
		swatch = new ImageView(getContext());

		LinearLayout widget = view.findViewById(android.R.id.widget_frame);

		if (widget != null) {
			// Sizes here are in dp times density; for example 32 dp at density 2 is 64 px.
			widget.setPadding(widget.getPaddingLeft(), widget.getPaddingTop(), (int) (8 * density), widget.getPaddingBottom());

			int children = widget.getChildCount();

			if (children > 0)
				widget.removeViews(0, children);

			swatch.setMinimumWidth((int) (32 * density));
			swatch.setMinimumHeight((int) (32 * density));
			Drawable frame = getContext().getResources().getDrawable(R.drawable.bg_swatchframe);
			swatch.setImageDrawable(frame);
			swatch.setBackgroundColor(currentColor);

			widget.addView(swatch);
		}

		view.findViewById(android.R.id.icon).setVisibility(View.GONE);
	}

	@Override
	public final View onCreateDialogView() {
		super.onCreateDialogView();

		// The completion listener gets this preference as owner, which the touch listener casts
		// back to ColorPreference to store currentColor.
		pickerView = new ColorPickerView(this, getContext(), new u2.CompletionListener(this, 1));

		return pickerView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// BUTTON2 is the negative button, so cancelling reverts the working colour; any other
		// value of which commits it.
		if (which == DialogInterface.BUTTON2) {
			currentColor = persistedColor;

			if (swatch != null)
				swatch.setBackgroundColor(currentColor);
		} else {
			persistInt(currentColor);
			persistedColor = currentColor;

			if (swatch != null)
				swatch.setBackgroundColor(currentColor);
		}
	}

	@Override
	public final Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		ColorSavedState savedState = new ColorSavedState(superState);
		// Only the working colour is saved; the stored colour comes from persistent storage.
		savedState.value = currentColor;

		return savedState;
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		// Exact class check: any other state, including a plain BaseSavedState, goes straight to
		// the superclass.
		if (!state.getClass().equals(ColorSavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		ColorSavedState restoreState = (ColorSavedState) state;
		super.onRestoreInstanceState(restoreState.getSuperState());

		currentColor = restoreState.value;

		// The picker exists only once the dialog has been built; otherwise the restored colour
		// waits in currentColor for the next bind.
		if (pickerView != null) {
			pickerView.setColors(persistedColor, currentColor);

			notifyChanged();
		}
	}
}
