/*
 * Holds a name and value pair that can travel in Bundles and Intents as a Parcelable.
 */
package com.dralarix.urlreader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A name and value pair, such as an SD card's label and its mount path.
 */
class KeyValueParcel implements Parcelable {
    private String mName;
    private String mValue;

    KeyValueParcel(String name, String value) {
        mName = name;
        mValue = value;
    }

    String getName() {
        return mName;
    }

    String getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Name is written before value, and the Parcel constructor must read them in this same
        // order. Either one may be null, because writeString accepts null.
        out.writeString(mName);
        out.writeString(mValue);
    }

    private KeyValueParcel(Parcel in) {
        mName = in.readString();
        mValue = in.readString();
    }

    /**
     * The Parcel framework looks up this static CREATOR field by name to rebuild instances and
     * arrays.
     */
    public static final Parcelable.Creator<KeyValueParcel> CREATOR = new Parcelable.Creator<KeyValueParcel>() {
        @Override
        public KeyValueParcel createFromParcel(Parcel in) {
            return new KeyValueParcel(in);
        }

        @Override
        public KeyValueParcel[] newArray(int size) {
            return new KeyValueParcel[size];
        }
    };
}
