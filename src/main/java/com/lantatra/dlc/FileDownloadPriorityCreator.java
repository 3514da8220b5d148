/*
 * Rebuilds FileDownloadPriority objects from a Parcel through their Parcel constructor and
 * allocates typed arrays of them, as Parcelable unmarshalling requires.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadPriorityCreator implements Parcelable.Creator<FileDownloadPriority> {
    @Override
    public FileDownloadPriority createFromParcel(Parcel in) {
        return new FileDownloadPriority(in);
    }

    @Override
    public FileDownloadPriority[] newArray(int size) {
        return new FileDownloadPriority[size];
    }
}
