/*
 * Keeps a list of local file paths and can be written to and rebuilt from a Parcel as a plain
 * string list.
 */
package com.dralarix.urlreader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressWarnings("unused")
class TempFiles implements Parcelable {
    private static final String TAG = "TempFiles";


    ArrayList<String> mTempFiles;

    TempFiles() {
        mTempFiles = new ArrayList<>();
    }

    void add(String localPath) {
        mTempFiles.add(localPath);
        // Every add passes the whole list to GlobalApp.saveParcel under the name
        // "~tempFiles.cache", so each addition costs a full save.
        GlobalApp.saveParcel("~tempFiles.cache", this);
    }

    ArrayList<String> getFiles() {
        return mTempFiles;
    }

    public static final Parcelable.Creator<TempFiles> CREATOR = new Parcelable.Creator<TempFiles>() {
        public TempFiles createFromParcel(Parcel in) {
            return new TempFiles( in );
        }

        public TempFiles[] newArray(int size) {
            return new TempFiles[size];
        }
    };

    private TempFiles(Parcel in) {
        mTempFiles = new ArrayList<>();
        in.readStringList(mTempFiles);
    }

    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeStringList(mTempFiles);
    }

    public int describeContents() { return 0; }
}
