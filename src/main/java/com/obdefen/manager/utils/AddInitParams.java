/*
 * Parcelable holder of the one URL string. writeToParcel and the private Parcel constructor must
 * write and read fields in the same order, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.obdefen.manager.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Start parameters of WebActivity, passed as the "init_params" extra: the URL to open.
 */
public final class AddInitParams implements Parcelable {
    public String url;

    public AddInitParams() {
    }

    private AddInitParams(Parcel in) {
        // readString gives back null if null was written, so url can be null here.
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AddInitParams> CREATOR = new Creator<AddInitParams>() {
        @Override
        public AddInitParams createFromParcel(Parcel in) {
            return new AddInitParams(in);
        }

        @Override
        public AddInitParams[] newArray(int size) {
            return new AddInitParams[size];
        }
    };
}
