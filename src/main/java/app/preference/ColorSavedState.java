package app.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * Carries the unconfirmed colour through instance state; value is written after the superclass
 * data, so reading must follow that order.
 */
public final class ColorSavedState extends Preference.BaseSavedState {

    public int value;

    public ColorSavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(value);
    }
}
