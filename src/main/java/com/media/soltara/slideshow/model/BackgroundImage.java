package com.media.soltara.slideshow.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Background picture entry. The url is built from imageName once, at construction, and is parceled
 * as its own field.
 */
public class BackgroundImage extends MediaItem implements Parcelable {
    public String imageName;
    public String title;
    public String url;
    public boolean selected;
    public int order;

    public BackgroundImage(String imageName, String title, int order) {
        this.imageName = imageName;
        this.title = title;
        this.url = "https://images.wallpaperscraft.com/image/" + imageName;
        this.order = order;
        this.selected = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in exactly the order the Parcel constructor reads them. Adding a
        // field means changing both places at the same position.
        dest.writeString(this.imageName);
        dest.writeString(this.title);
        dest.writeString(this.url);
        // A boolean goes out as one byte. Any non-zero byte reads back as true.
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeInt(this.order);
    }

    protected BackgroundImage(Parcel in) {
        this.imageName = in.readString();
        this.title = in.readString();
        this.url = in.readString();
        this.selected = in.readByte() != 0;
        this.order = in.readInt();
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
