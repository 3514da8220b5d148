/*
 * Parcels a map of FileDownloadPriority values by writing the entry count and then each value as a
 * nested Parcelable, leaving out the map keys.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FilesPriorityParcelable implements Parcelable {
    private final Map<String, FileDownloadPriority> map;

    public static FilesPriorityParcelable build(Map<String, FileDownloadPriority> map) {
        return new FilesPriorityParcelable(map);    }

    public Map<String, FileDownloadPriority> getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getMap().size());
        for (FileDownloadPriority fileDownloadPriority : getMap().values()) {
            out.writeParcelable(fileDownloadPriority, 0);
        }    }

    private FilesPriorityParcelable(Map<String, FileDownloadPriority> map) {
        this.map = map;
    }

    FilesPriorityParcelable(Parcel in) {
        // A fresh HashMap is built on the read side, so the result never shares the sender's map.
        map = new HashMap<>();

        int mapSize = in.readInt();

        for (int i = 0; i < mapSize; i++){
            FileDownloadPriority fileDownloadPriority = in.readParcelable(FileDownloadPriority.class.getClassLoader());
            // Keys are rebuilt from each entry's filename, so a map keyed by anything else comes
            // back with different keys, and two entries sharing a filename collapse into one.
            getMap().put(fileDownloadPriority.getFilename(), fileDownloadPriority);
        }    }

    public static final Creator<FilesPriorityParcelable> CREATOR = new FilesPriorityCreator();
}
