package app.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * Saved state that appends one int after the parent's parcel data.
 */
public final class IntSavedState
        extends Preference.BaseSavedState {

    //  constructor wrapping the superclass state
    public IntSavedState(Parcelable superState) {
        //  call parents
        super(superState);
    }

    //  constructor reading state back from a Parcel
    public IntSavedState(Parcel source) {
        super(source);
        savedValue = source.readInt();
    }

    //  creator used to rebuild the state from a Parcel
    public static final Parcelable.Creator<IntSavedState> CREATOR =
            new Parcelable.Creator<IntSavedState>() {
                @Override
                public IntSavedState createFromParcel(Parcel in) {
                    return new IntSavedState(in);
                }

                @Override
                public IntSavedState[] newArray(int size) {
                    return new IntSavedState[size];
                }
            };

    //  saved value
    public int savedValue;

    //  method called to write object data to a Parcel
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // call parents
        super.writeToParcel(dest, flags);

        //  write values
        dest.writeInt(savedValue);
    }
}
