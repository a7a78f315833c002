/*
 * Holds one background image choice with a local path, a drawable resource id and a download URL,
 * and passes it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the same five fields in the same order, and CREATOR rebuilds instances
 * through that constructor, so a field added to one must be added to the other at the same
 * position.
 */
package com.media.soltara.slideshow.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BackgroundImage extends MediaItem implements Parcelable {
    public String imageName;
    public String path;
    public String url;
    public boolean downloading;
    public int drawableId;

    public BackgroundImage(String imageName, String path, int drawableId) {
        this.imageName = imageName;
        this.path = path;
        // url is derived only here by appending imageName to a fixed base, so later changes to
        // imageName leave it unchanged.
        this.url = "https://images.wallpaperscraft.com/image/" + imageName;
        this.drawableId = drawableId;
        this.downloading = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imageName);
        dest.writeString(this.path);
        dest.writeString(this.url);
        // The flag takes one byte, 1 for true; reading treats any nonzero byte as true.
        dest.writeByte((byte) (this.downloading ? 1 : 0));
        dest.writeInt(this.drawableId);
    }

    protected BackgroundImage(Parcel in) {
        this.imageName = in.readString();
        this.path = in.readString();
        this.url = in.readString();
        this.downloading = in.readByte() != 0;
        this.drawableId = in.readInt();
    }

    public static final Parcelable.Creator<BackgroundImage> CREATOR =
            new Parcelable.Creator<BackgroundImage>() {
                @Override
                public BackgroundImage createFromParcel(Parcel source) {
                    return new BackgroundImage(source);
                }

                @Override
                public BackgroundImage[] newArray(int size) {
                    return new BackgroundImage[size];
                }
            };
}
