package app.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

public final class TimePreferenceSavedState extends Preference.BaseSavedState {
    public String time;

    public TimePreferenceSavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The time is written after the superclass fields, so any reader must read in the same
        // order.
        super.writeToParcel(dest, flags);
        dest.writeString(time);
    }
}
