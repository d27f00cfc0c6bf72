/*
 * Carries one string through a preference's saved instance state, so it can be restored after the
 * view or activity is recreated, by appending it after the parent state in the parcel.
 */
package app.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

public final class SavedTextState extends Preference.BaseSavedState {
    public String text;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent state because the parcel constructor reads it back in that same
        // order.
        dest.writeString(this.text);
    }

    public SavedTextState(Parcelable superState) {
        super(superState);
    }

    public SavedTextState(Parcel source) {
        super(source);
        text = source.readString();
    }

    /**
     * The framework uses this creator to rebuild the state from a parcel.
     */
    public static final Parcelable.Creator<SavedTextState> CREATOR =
            new Parcelable.Creator<SavedTextState>() {
                @Override
                public SavedTextState createFromParcel(Parcel in) {
                    return new SavedTextState(in);
                }

                @Override
                public SavedTextState[] newArray(int size) {
                    return new SavedTextState[size];
                }
            };
}
