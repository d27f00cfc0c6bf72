/*
 * A time of day stored as an "HH:mm" string and chosen in a 24-hour TimePicker dialog. savedTime
 * is the last persisted value and currentTime is the value being edited; Cancel copies savedTime
 * back. onCreateDialogView builds the picker and loads the stored string, then onBindDialogView
 * splits it into hour and minute. When the dialog is bound or restored, currentTime must hold two
 * colon-separated integers. TimePreferenceSavedState carries the time across recreation.
 */
package app.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

public final class TimePreference extends DialogPreference {

    public String savedTime;
    public String currentTime;
    public String defaultTime;
    public TimePicker picker;

    public TimePreference(SettingsPref context) {
        super(context, null, 0);

        this.savedTime = "";
        this.currentTime = "";
        this.defaultTime = "";
        this.picker = null;

        setPositiveButtonText(context.getString(R.string.okay));
        setNegativeButtonText(context.getString(R.string.canc));
    }

    @Override
    public final void onBindDialogView(View v) {
        // The value is stored as "HH:mm"
        String[] time = currentTime.split(":");
        // For example, "07:05" sets hour 7 and minute 5.
        picker.setCurrentHour(Integer.parseInt(time[0]));
        picker.setCurrentMinute(Integer.parseInt(time[1]));
        super.onBindDialogView(v);
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(android.R.id.icon).setVisibility(View.GONE);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            currentTime = savedTime;
        } else {
            Integer hour = picker.getCurrentHour();
            Integer minute = picker.getCurrentMinute();
            // %02d pads each part to two digits, so 7 and 5 become "07:05", keeping the format
            // that the split relies on.
            currentTime = String.format("%02d:%02d", hour, minute);
            persistString(currentTime);
            savedTime = currentTime;
        }
    }

    @Override
    public final View onCreateDialogView() {
        // The persisted string is reloaded each time the dialog opens. The picker is built in code
        // rather than inflated, and binding then sets its position.
        currentTime = getPersistedString(defaultTime);
        picker = new TimePicker(getContext());
        picker.setIs24HourView(Boolean.TRUE);
        return picker;
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.pref_item_icon, parent, false);
    }
    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The default is taken from XML as a raw string, with no format check.
        return a.getString(index);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        if (!state.getClass().equals(TimePreferenceSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        TimePreferenceSavedState myState = (TimePreferenceSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        currentTime = myState.time;

        if (picker != null) {
            String[] time = currentTime.split(":");
            picker.setCurrentHour(Integer.parseInt(time[0]));
            picker.setCurrentMinute(Integer.parseInt(time[1]));
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        TimePreferenceSavedState myState = new TimePreferenceSavedState(superState);

        // The picker's live selection is captured so an unconfirmed choice survives recreation. It
        // updates currentTime but does not persist it.
        if (picker != null) {
            Integer hour = picker.getCurrentHour();
            Integer minute = picker.getCurrentMinute();
            currentTime = String.format("%02d:%02d", hour, minute);
        }

        myState.time = currentTime;
        return myState;
    }

    @Override
    public final void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the persisted string is read, falling back to savedTime. Otherwise the
        // supplied default is used, and it must be a String.
        savedTime = (restore) ? getPersistedString(savedTime) : ((String) defaultValue);
        currentTime = savedTime;
    }

    @Override
    public final void setDefaultValue(Object obj) {
        // The default is only stored in this field, where it serves as the getPersistedString
        // fallback in onCreateDialogView. It is not passed to the superclass.
        defaultTime = (String) obj;
    }
}
