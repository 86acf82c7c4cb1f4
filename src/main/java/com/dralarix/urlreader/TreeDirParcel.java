/*
 * Node of a directory tree that can cross a Parcel: a name, child nodes, two display flags and an
 * optional DirParcel. Writing a node writes its whole subtree, since the child list is written
 * with writeTypedList and read back through the same CREATOR.
 */
package com.dralarix.urlreader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TreeDirParcel implements Parcelable {

    private String mName;
    private ArrayList<TreeDirParcel> mDirs;
    private boolean mArrowVisible;
    private boolean mPopulated;
    private DirParcel mDirParcel;

    TreeDirParcel(String name) {
        mName = name;
        mDirs = new ArrayList<>();
        mArrowVisible = false;
        mPopulated = false;
        mDirParcel = null;
    }

    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString(mName);
        dest.writeTypedList(mDirs);
        // Booleans travel as single bytes; any non-zero byte reads back as true.
        dest.writeByte((byte) (mArrowVisible ? 1 : 0));
        dest.writeByte((byte) (mPopulated ? 1 : 0));
        dest.writeParcelable(mDirParcel,0);
    }

    /**
     * Fields must be read in the exact order writeToParcel writes them; changing one side alone
     * breaks every field after it.
     */
    private TreeDirParcel (Parcel in) {
        mDirs = new ArrayList<>();
        mName = in.readString();
        in.readTypedList(mDirs, CREATOR);
        mArrowVisible = in.readByte() != 0;
        mPopulated = in.readByte() != 0;
        // The class loader of TreeDirParcel is used to find DirParcel's class; a null written by
        // writeParcelable reads back as null.
        mDirParcel = in.readParcelable(TreeDirParcel.class.getClassLoader());
    }

    public int describeContents() { return 0; }

    public static final Creator<TreeDirParcel> CREATOR = new Creator<TreeDirParcel>() {

        public TreeDirParcel createFromParcel(Parcel source) {
            return new TreeDirParcel(source);
        }


        public TreeDirParcel[] newArray(int size) {
            return new TreeDirParcel[size];
        }
    };

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public ArrayList<TreeDirParcel> getDirs() {
        return mDirs;
    }

    public void setDirs(ArrayList<TreeDirParcel> dirs) {
        this.mDirs = dirs;
    }

    public boolean isArrowVisible() {
        return mArrowVisible;
    }

    /**
     * Setter despite its name; it and isPopulated(boolean) are overloads of the getters.
     */
    public void isArrowVisible(boolean arrowVisible) {
        this.mArrowVisible = arrowVisible;
    }

    public boolean isPopulated() {
        return mPopulated;
    }

    public void isPopulated(boolean populated) {
        this.mPopulated = populated;
    }

    public DirParcel getDirParcel() {
        return mDirParcel;
    }

    public void setDirParcel(DirParcel dirParcel) {
        this.mDirParcel = dirParcel;
    }
}
