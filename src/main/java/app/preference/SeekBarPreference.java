/*
 * An integer preference edited through a dialog with a seek bar. The seek bar works in offsets
 * from minValue, with progress running from 0 to maxValue - minValue, while currentValue holds the
 * absolute value. savedValue is the last value committed with persistInt, and Cancel copies it
 * back into currentValue. Labels take one of three forms, chosen in the constructor from the
 * range. onCreateDialogView must run before onBindDialogView, because it creates the seek bar and
 * text views that binding writes to. IntSavedState carries currentValue across recreation.
 */
package app.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.log.AppLog;
import app.util.AppUtils;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public int maxValue;
    public int minValue;
    public int savedValue;
    public int currentValue;
    /**
     * This is the fallback when nothing is persisted yet. It is kept in step through
     * setDefaultValue.
     */
    public int defaultValue;
    public SeekBar seekBar;
    public TextView valueText;
    public TextView unitsLeftText;
    public TextView unitsRightText;
    public boolean isMaxMode;
    public boolean isPercentMode;

    public SeekBarPreference(SettingsPref context, int min, int max) {
        super(context, null, 0);

        this.maxValue = 0;
        this.minValue = 1;
        this.savedValue = 0;
        this.currentValue = 0;
        this.defaultValue = 1;
        this.isMaxMode = false;
        this.isPercentMode = false;

        setPositiveButtonText(context.getString(R.string.okay));
        setNegativeButtonText(context.getString(R.string.canc));

        minValue = min;
        maxValue = max;

        // The range decides how values are shown: 961 as "MAX", or 0 as "OFF" with a percent sign
        isMaxMode = (minValue == 48) && (maxValue == 961);
        isPercentMode = ((minValue == 0) && (maxValue == 90)) || ((minValue == 10) && (maxValue == 100));
    }

    /**
     * The key is set before addPreference, because attaching to the screen reads the persisted
     * value stored under that key.
     */
    public final void configure(PreferenceScreen screen, int title, String summary, String key, int defaultValue) {
        setTitle(title);
        setDialogTitle(title);
        setSummary(summary);
        setKey(key);
        setDefaultValue(defaultValue);
        screen.addPreference(this);
    }

    @Override
    public final void onBindDialogView(View v) {
        if (isMaxMode) {
            // The left label shows minValue multiplied by 8 unless showByteUnits is set. For
            // example, a minimum of 48 shows "48" in byte units and "384" otherwise.
            unitsLeftText.setText(String.valueOf((SettingsPref.showByteUnits) ? (minValue) : (minValue * 8)));
            unitsRightText.setText("MAX");
            // 961 is the top of this range and is labelled "MAX". Any other value goes through
            // formatSpeedFromLevel.
            valueText.setText((currentValue != 961) ? AppUtils.formatSpeedFromLevel(currentValue) : "MAX");
        } else if (isPercentMode) {
            unitsLeftText.setText((minValue == 0) ? "OFF" : String.valueOf(minValue));
            unitsRightText.setText(String.valueOf(maxValue));
            // For example, a value of 30 shows "30%", and 0 shows "OFF".
            valueText.setText((currentValue != 0) ? (AppLog.concat(new StringBuilder(), currentValue, "%")) : ("OFF"));
        } else {
            unitsLeftText.setText(String.valueOf(minValue));
            unitsRightText.setText(String.valueOf(maxValue));
            valueText.setText(String.valueOf(currentValue));
        }

        // Progress is an offset from the minimum. With a range of 10..100, a value of 40 gives
        // progress 30.
        seekBar.setProgress(currentValue - minValue);
        super.onBindDialogView(v);
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(android.R.id.icon).setVisibility(View.GONE);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancel reverts to the last committed value. Any other button persists currentValue and
        // makes it the new committed value.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            currentValue = savedValue;
        } else {
            persistInt(currentValue);
            savedValue = currentValue;
        }
    }

    @Override
    public final View onCreateDialogView() {
        super.onCreateDialogView();
        // The persisted value is reloaded each time the dialog opens, so an earlier uncommitted
        // drag is discarded. If nothing is stored, defaultValue is used.
        currentValue = getPersistedInt(defaultValue);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pref_seek, null);

        seekBar = (SeekBar) dialogView.findViewById(R.id.seekBarPrefSeekBar);
        // The bar's maximum is the width of the range. For example, 48..961 gives 913 steps.
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) dialogView.findViewById(R.id.seekBarPrefValue);
        unitsLeftText = (TextView) dialogView.findViewById(R.id.seekBarPrefUnitsLeft);
        unitsRightText = (TextView) dialogView.findViewById(R.id.seekBarPrefUnitsRight);
        return dialogView;
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.pref_item_icon, parent, false);
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The default is read from the XML attributes, falling back to the cached defaultValue.
        return a.getInt(index, defaultValue);
    }

    @Override
    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // The offset is converted back to an absolute value and clamped to [minValue, maxValue].
        int newValue = progress + minValue;
        if (newValue > maxValue) {
            newValue = maxValue;
        } else if (newValue < minValue) {
            newValue = minValue;
        }
        // If a listener rejects the value, the bar snaps back to the last accepted value and
        // currentValue is left unchanged.
        if (!callChangeListener(newValue)) {
            seek.setProgress(currentValue - minValue);
            return;
        }

        currentValue = newValue;
        if (isMaxMode) {
            valueText.setText((newValue == 961) ? "MAX" : AppUtils.formatSpeedFromLevel(newValue));
        } else if (isPercentMode) {
            valueText.setText((newValue == 0) ? "OFF" : (AppLog.concat(new StringBuilder(), currentValue, "%")));
        } else {
            valueText.setText(String.valueOf(newValue));
        }
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Only an exact IntSavedState is unpacked. Any other state is passed to the superclass as
        // it is.
        if (!state.getClass().equals(IntSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        IntSavedState myState = (IntSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        currentValue = myState.savedValue;

        // seekBar is set only once the dialog view exists. Before that, only currentValue is
        // restored, and onCreateDialogView later reloads from storage.
        if (seekBar != null) {
            if (isMaxMode) {
                valueText.setText((currentValue == 961) ? "MAX" : AppUtils.formatSpeedFromLevel(currentValue));
            } else if (isPercentMode) {
                valueText.setText(currentValue == 0 ? "OFF" : (AppLog.concat(new StringBuilder(), currentValue, "%")));
            } else {
                valueText.setText(String.valueOf(currentValue));
            }
            seekBar.setProgress(currentValue - minValue);
            notifyChanged();
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        IntSavedState myState = new IntSavedState(superState);
        myState.savedValue = currentValue;
        return myState;
    }

    @Override
    public final void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the persisted int is read, falling back to savedValue. Otherwise the
        // supplied default is used, and it must be an Integer.
        savedValue = (restore) ? getPersistedInt(savedValue) : ((Integer) defaultValue);
        currentValue = savedValue;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    public final void setDefaultValue(Object obj) {
        // A non-Integer argument throws ClassCastException before the superclass sees it.
        defaultValue = (Integer) obj;
        super.setDefaultValue(obj);
    }
}
