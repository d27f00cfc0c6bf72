/*
 * A Parcelable state that carries TimePreference's time string on top of the base preference
 * state. writeToParcel writes the super state and then the string, and the Parcel constructor
 * reads them back in that same order. The platform uses CREATOR to rebuild instances.
 */
package app.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

public final class TimePreferenceSavedState extends Preference.BaseSavedState {
    public String time;

    public TimePreferenceSavedState(Parcelable superState) {
        super(superState);
    }

    private TimePreferenceSavedState(Parcel source) {
        super(source);
        // This must be read after the super state, mirroring the order in writeToParcel.
        time = source.readString();
    }

    public static final Parcelable.Creator<TimePreferenceSavedState> CREATOR =
            new Parcelable.Creator<TimePreferenceSavedState>() {
                @Override
                public TimePreferenceSavedState createFromParcel(Parcel in) {
                    return new TimePreferenceSavedState(in);
                }

                @Override
                public TimePreferenceSavedState[] newArray(int size) {
                    return new TimePreferenceSavedState[size];
                }
            };

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(time);
    }
}
