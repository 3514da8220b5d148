/*
 * Wraps a two-level map, from an outer key to a map of file priorities, so it can be put in a
 * Bundle. Writing emits the outer size, then for each key the key string followed by the inner map
 * wrapped in FilesPriorityParcelable. The Parcel constructor reads the same sequence back into a
 * new HashMap.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FilesPriorityContainerParcelable implements Parcelable {
    private final Map<String, Map<String, FileDownloadPriority>> map;

    public static FilesPriorityContainerParcelable build(Map<String, Map<String, FileDownloadPriority>> map) {
        return new FilesPriorityContainerParcelable(map);    }

    public Map<String, Map<String, FileDownloadPriority>> getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(map.size());
        for (String key : map.keySet()) {
            out.writeString(key);
            out.writeParcelable(FilesPriorityParcelable.build(map.get(key)), 0);
        }    }

    private FilesPriorityContainerParcelable(Map<String, Map<String, FileDownloadPriority>> map) {
        this.map = map;
    }

    FilesPriorityContainerParcelable(Parcel in) {
        map = new HashMap<>();

        int mapSize = in.readInt();

        for (int i = 0; i < mapSize; i++){
            String key = in.readString();
            // The inner map is rebuilt by FilesPriorityParcelable, so its keys are filenames
            // whatever keys were written.
            Map<String, FileDownloadPriority> filesPriority = ((FilesPriorityParcelable)in.readParcelable(FilesPriorityParcelable.class.getClassLoader())).getMap();
            map.put(key, filesPriority);
        }    }

    public static final Creator<FilesPriorityContainerParcelable> CREATOR = new FilesPriorityContainerCreator();
}
