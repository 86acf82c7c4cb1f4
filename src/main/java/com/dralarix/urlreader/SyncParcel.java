/*
 * Holds one sync entry (local path, network path, filter, selected and subfolder flags) and can
 * also serve as a container whose mSyncParcels holds the entries, as GlobalApp.mSyncParcel is
 * used. writeToParcel and the private Parcel constructor must keep the same order: nested list,
 * three strings, two flag bytes.
 */
package com.dralarix.urlreader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class SyncParcel implements Parcelable {
    String mLocalPath;
    String mNetPath;
    String mFilter;
    ArrayList<SyncParcel> mSyncParcels;
    /**
     * Boxed flags are unboxed when written, so they must not be null; both constructors set them.
     */
    Boolean mSelected;
    Boolean mSubfolders;

    SyncParcel(String localPath, String networkPath, String filter) {
        mLocalPath = localPath;
        mNetPath = networkPath;
        mFilter = filter;
        mSyncParcels = new ArrayList<>();
        mSelected = false;
        mSubfolders = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mSyncParcels);
        dest.writeString(mLocalPath);
        dest.writeString(mNetPath);
        dest.writeString(mFilter);
        dest.writeByte((byte)(mSelected ? 1 : 0));
        dest.writeByte((byte)(mSubfolders ? 1 : 0));
    }

    private SyncParcel(Parcel in) {
        mSyncParcels = new ArrayList<>();
        // Reads nested entries through CREATOR, mirroring writeTypedList, so lists nest to any
        // depth.
        in.readTypedList(mSyncParcels, CREATOR);
        mLocalPath = in.readString();
        mNetPath = in.readString();
        mFilter = in.readString();
        mSelected = in.readByte() != 0;
        mSubfolders = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SyncParcel> CREATOR = new Parcelable.Creator<SyncParcel>() {
        @Override
        public SyncParcel createFromParcel(Parcel in) {
            return new SyncParcel(in);
        }

        @Override
        public SyncParcel[] newArray(int size) {
            return new SyncParcel[size];
        }
    };
}
