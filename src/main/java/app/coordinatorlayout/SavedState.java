/*
 * Parcelable saved state that adds a sparse map of int keys to Parcelable values after the
 * superclass state. Writing stores the count, then all keys, then all values by position, and
 * reading consumes them in that same order.
 */
package app.coordinatorlayout;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import app.parcel.ParcelCreator;
import app.parcel.ParcelableState;

public final class SavedState extends ParcelableState {

    public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreator(5);
    public SparseArray sparseStates;

    public SavedState(Parcel source, ClassLoader nullBundle) {
        super(source, nullBundle);
        int pin = source.readInt();
        int[] pins = new int[pin];
        source.readIntArray(pins);
        Parcelable[] parcelables = source.readParcelableArray(nullBundle);
        // Keys and values are paired by index, so key i is matched with parcelable i.
        this.sparseStates = new SparseArray<>(pin);
        for (int i = 0; i < pin; i++) {
            this.sparseStates.append(pins[i], parcelables[i]);
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        SparseArray array = this.sparseStates;
        // A null map is written as zero entries, so it is read back as an empty map, not null.
        int size = array != null ? array.size() : 0;
        dest.writeInt(size);
        int[] pins = new int[size];
        Parcelable[] parcelables = new Parcelable[size];
        for (int i = 0; i < size; i++) {
            pins[i] = this.sparseStates.keyAt(i);
            parcelables[i] = (Parcelable) this.sparseStates.valueAt(i);
        }
        dest.writeIntArray(pins);
        dest.writeParcelableArray(parcelables, flags);
    }

    /**
     * This constructor leaves sparseStates null until a caller fills it.
     */
    public SavedState(Parcelable nativeParcel) {
        super(nativeParcel);
    }
}
