/*
 * Carries one file's paths, name, type, modification time, size and copied count as a Parcelable
 * between screens.
 */
package com.dralarix.urlreader;

import android.os.Parcel;
import android.os.Parcelable;

class FileInfo implements Parcelable {
	/**
	 * newPath is not set by the constructor and stays null until assigned.
	 */
	String path, name, newPath, type;
	long lastModified, size, copied;

	FileInfo() {
		path="";
		name="";
		type="";
		lastModified=0;
		size=0;
		copied = 0;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in this order and the Parcel constructor must read them back in
        // exactly the same order.
        out.writeString(path);
        out.writeString(newPath);
        out.writeString(name);
        out.writeString(type);
        out.writeLong(lastModified);
        out.writeLong(size);
        out.writeLong(copied);
    }

	private FileInfo(Parcel in) {
        path=in.readString();
        newPath=in.readString();
        name=in.readString();
        type=in.readString();
        lastModified=in.readLong();
        size=in.readLong();
        copied=in.readLong();
    }
    
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }
        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
