/*
 * Describes one music track and passes it between Android components as a Parcelable. The track is
 * either a local file with path, artist, duration and album id, or a remote file known by a
 * download URL. writeToParcel writes all nine fields and the Parcel constructor reads them back in
 * the same order, so a field added to one must be added to the other at the same place. CREATOR
 * rebuilds instances through that constructor.
 */
package com.media.soltara.slideshow.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Music extends MediaItem implements Parcelable {
    public long id;
    public String title;
    public String path;
    public String artist;
    public String remoteUrl;
    public long duration;
    public long albumId;
    public boolean remote = false;
    public boolean downloading = false; //mặc định là not checked

    /**
     * Local-file constructor: remoteUrl stays null and remote stays false.
     */
    public Music(long id, String title, String path, String artist, long duration, long albumId) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
    }

    /**
     * Builds remoteUrl from fileName and sets remote to true. path, artist, duration and albumId
     * stay unset.
     */
    public Music(int id, String title, String fileName) {
        // The int id widens to the long field.
        this.id = id;
        this.title = title;
        // The URL is a fixed base prefix with fileName appended; fileName is neither encoded nor
        // checked.
        this.remoteUrl = "https://storage.googleapis.com/sample-bucket/sample.user/pe_mvm_audios/" + fileName;
        remote = true;
    }

    /**
     * artist and remoteUrl stay null and albumId stays 0.
     */
    public Music(long id, String title, String path, long duration) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.path);
        dest.writeString(this.artist);
        dest.writeString(this.remoteUrl);
        dest.writeLong(this.duration);
        dest.writeLong(this.albumId);
        // Each flag takes one byte, 1 for true; reading treats any nonzero byte as true.
        dest.writeByte((byte) (this.remote ? 1 : 0));
        dest.writeByte((byte) (this.downloading ? 1 : 0));
    }

    protected Music(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.path = in.readString();
        this.artist = in.readString();
        this.remoteUrl = in.readString();
        this.duration = in.readLong();
        this.albumId = in.readLong();
        this.remote = in.readByte() != 0;
        this.downloading = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Music> CREATOR = new Parcelable.Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel source) {
            return new Music(source);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
