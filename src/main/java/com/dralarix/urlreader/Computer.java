/*
 * Holds one scanned host and keeps the shared scan list in GlobalApp.mComputers. The list methods
 * add, get and clear lock on Computer.class, so callers that use them do not interleave with the
 * ping threads. The class is Parcelable so a host can be passed in an intent or saved state.
 * writeToParcel and the private Parcel constructor handle the same five fields in the same order.
 */
package com.dralarix.urlreader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One computer found by the network scan. The scan list itself is GlobalApp.mComputers, which the
 * static methods guard, as the ping threads add to it at the same time.
 */
class Computer implements Parcelable {
    /**
     * Fields default to empty strings; add calls mIp.equals, so mIp must not be null.
     */
    String mIp = "";
    String mName = "";
    String mGroup = "";
    String mMac = "";
    boolean mSelected = false;

    Computer() {
    }

    /**
     * A computer with the IP of one already listed replaces it, so a rescan lists each address once.
     */
    static void add(Computer computer) {
        synchronized (Computer.class) {
            for (int i = 0; i < GlobalApp.mComputers.size(); i++) {
                if (GlobalApp.mComputers.get(i).mIp.equals(computer.mIp)) {
                    // Replacing in place keeps the host at its position in the list.
                    GlobalApp.mComputers.set(i, computer);
                    return;
                }
            }
            GlobalApp.mComputers.add(computer);
        }
    }

    /**
     * Returns a new list holding the computers found so far.
     */
    static ArrayList<Computer> get() {
        synchronized (Computer.class) {
            // A copy, so callers can iterate it while scans keep adding.
            return new ArrayList<>(GlobalApp.mComputers);
        }
    }

    static void clear() {
        synchronized (Computer.class) {
            GlobalApp.mComputers.clear();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match Computer(Parcel).
        out.writeString(mIp);
        out.writeString(mName);
        out.writeString(mGroup);
        out.writeString(mMac);
        // The boolean goes as one byte, 1 or 0, and is read back as true for any nonzero byte.
        out.writeByte((byte) (mSelected ? 1 : 0));
    }

    private Computer(Parcel in) {
        mIp = in.readString();
        mName = in.readString();
        mGroup = in.readString();
        mMac = in.readString();
        mSelected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Computer> CREATOR = new Parcelable.Creator<Computer>() {
        @Override
        public Computer createFromParcel(Parcel in) {
            return new Computer(in);
        }

        @Override
        public Computer[] newArray(int size) {
            return new Computer[size];
        }
    };
}
