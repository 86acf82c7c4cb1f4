/*
 * Converts Parcelables to and from byte arrays through a pooled Parcel, which is recycled in
 * finally on both paths.
 */
package com.dralarix.urlreader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes for the cache files, and bytes back into the object.
 */
class MarshallParcelable {

    static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            // The bytes are in the platform's Parcel format, which only this class's unmarshall,
            // with the matching creator, reads back.
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Bytes past the end of the object are ignored.
     */
    static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // the creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
