/*
 * Rebuilds FilesPriorityParcelable objects from a Parcel through their Parcel constructor and
 * allocates typed arrays of them for unmarshalling.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

public class FilesPriorityCreator implements Parcelable.Creator<FilesPriorityParcelable> {
    @Override
    public FilesPriorityParcelable createFromParcel(Parcel in) {
        return new FilesPriorityParcelable(in);
    }

    @Override
    public FilesPriorityParcelable[] newArray(int size) {
        return new FilesPriorityParcelable[size];
    }
}
