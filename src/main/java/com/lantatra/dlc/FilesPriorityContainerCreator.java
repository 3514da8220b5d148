/*
 * Rebuilds FilesPriorityContainerParcelable objects from a Parcel through their Parcel constructor
 * and allocates typed arrays of them for Parcelable unmarshalling.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

public class FilesPriorityContainerCreator implements Parcelable.Creator<FilesPriorityContainerParcelable> {
    @Override
    public FilesPriorityContainerParcelable createFromParcel(Parcel in) {
        return new FilesPriorityContainerParcelable(in);
    }

    @Override
    public FilesPriorityContainerParcelable[] newArray(int size) {
        return new FilesPriorityContainerParcelable[size];
    }
}
