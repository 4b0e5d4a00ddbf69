/*
 * Holds one album's id and title, read with optLong and optString so that missing keys give 0 and
 * an empty string. getData lets generic BaseBeans code read the two fields by the shared key
 * constants. The Parcelable part writes the fields to a Parcel and rebuilds the bean from it,
 * reading them in the same order they were written.
 */
package com.obrozo.ziyoufang.utils.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 专辑，由服务器的专辑 JSON 或列表行 {title, albumId, thumb} 构建。
 */
public class AlbumBean extends BaseBeans implements Parcelable {

    private long albumId;
    private String title;

    public AlbumBean(JSONObject jo) {
        albumId = jo.optLong(ALBUM_ID);
        title = jo.optString(TITLE);
    }

    public static String getBeanKey() {
        return "AlbumBean";
    }

    @Override
    public Object getData(String key) {
        // Keys other than ALBUM_ID and TITLE give null, and the id comes back boxed as a Long.
        return key.equals(ALBUM_ID) ? albumId : key.equals(TITLE) ? title : null;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeLong(this.albumId);
        dest.writeString(this.title);
    }

    protected AlbumBean(Parcel in) {
        this.albumId = in.readLong();
        this.title = in.readString();
    }

    public static final Parcelable.Creator<AlbumBean> CREATOR = new Parcelable.Creator<AlbumBean>() {
        @Override
        public AlbumBean createFromParcel(Parcel source) {
            return new AlbumBean(source);
        }

        @Override
        public AlbumBean[] newArray(int size) {
            return new AlbumBean[size];
        }
    };
}
