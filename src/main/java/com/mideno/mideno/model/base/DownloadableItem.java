/*
 * Base model for items backed by a remote file. Gson fills the file name, URL and update date,
 * while the downloaded flag is local state. The parcel form adds the name, URL and flag after the
 * base model's fields. updatedDate is not parceled, so a rebuilt copy reads 0. Two items are equal
 * when they share a concrete class and an id.
 */
package com.mideno.mideno.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DownloadableItem extends BaseModel implements Parcelable {

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("file_url")
    private String fileUrl;

    @SerializedName("updated_date")
    private long updatedDate;

    private boolean downloaded;

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.downloaded = isDownloaded;
    }


    // //////////////// PARCELABLE //////////////

    public static final Parcelable.Creator<DownloadableItem> CREATOR = new Parcelable.Creator<DownloadableItem>() {

        public DownloadableItem createFromParcel(Parcel source) {
            return new DownloadableItem(source);
        }

        public DownloadableItem[] newArray(int size) {
            return new DownloadableItem[size];
        }
    };


    public DownloadableItem() {
        super();
    }


    public DownloadableItem(Parcel parcel) {
        super(parcel);
        fileName = parcel.readString();
        fileUrl = parcel.readString();
        // The flag travels as an int: 1 reads back as true and any other value as false, and
        // writeToParcel writes 1 or 0 in the same position.
        downloaded = parcel.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(fileName);
        dest.writeString(fileUrl);
        dest.writeInt(downloaded ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {

        // Compare by target canonical names first so that we don't accidentally compare
        // different items (ex. comparing a Gift with a Sticker).
        if (obj != null && getClass().getCanonicalName().equals(obj.getClass().getCanonicalName())) {
            // This item's id must be non-null, since equals is invoked on it.
            return getId().equals(((DownloadableItem) obj).getId());
        }

        return false;
    }
}
