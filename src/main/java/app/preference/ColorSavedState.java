/*
 * Saved-state parcel that carries a ColorPreference's working colour on top of the framework's
 * preference state.
 */
package app.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

public final class ColorSavedState extends Preference.BaseSavedState {

    public int value;

    public ColorSavedState(Parcelable superState) {
        super(superState);
    }

    public ColorSavedState(Parcel source) {
        super(source);
        // Reads the int after the superclass fields, matching the order in writeToParcel; changing
        // one side without the other breaks restore.
        value = source.readInt();
    }

    /**
     * Required by Parcelable so the framework can rebuild this state from a parcel.
     */
    public static final Parcelable.Creator<ColorSavedState> CREATOR =
            new Parcelable.Creator<ColorSavedState>() {
                @Override
                public ColorSavedState createFromParcel(Parcel in) {
                    return new ColorSavedState(in);
                }

                @Override
                public ColorSavedState[] newArray(int size) {
                    return new ColorSavedState[size];
                }
            };

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(value);
    }
}
