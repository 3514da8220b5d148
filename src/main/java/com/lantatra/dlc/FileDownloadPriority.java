/*
 * Pairs a filename with an int download priority and makes the pair Parcelable, so it can be
 * carried inside the priority maps sent to the download service.
 */
package com.lantatra.dlc;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDownloadPriority implements Parcelable {
    private String filename;
    private int priority;

    public static FileDownloadPriority create(String filename, int priority) {
        return new FileDownloadPriority(filename, priority);
    }

    public String getFilename() {
        return filename;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, filename then priority, so
     * changing one side means changing the other.
     */
    FileDownloadPriority(Parcel in) {
        filename = in.readString();
        priority = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeInt(priority);
    }

    public static final Creator<FileDownloadPriority> CREATOR = new FileDownloadPriorityCreator();

    public FileDownloadPriority(String filename, int priority) {
        this.filename = filename;
        this.priority = priority;
    }
}
