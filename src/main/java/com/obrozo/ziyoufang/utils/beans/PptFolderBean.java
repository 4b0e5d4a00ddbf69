/*
 * Holds one folder record: its creation time, folder id, user id and name. The fields are filled
 * from a flat JSON object through setData or one by one through the setters, and the Parcelable
 * methods copy all four.
 */
package com.obrozo.ziyoufang.utils.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PptFolderBean extends BaseBeans implements Parcelable {

    private long createTime;
    private long directoryId;
    private int userId;
    private String directoryName;

    public PptFolderBean() {

    }

    public PptFolderBean(JSONObject jo) {
        setData(jo);
    }

    /**
     * Can be called again on an existing bean to overwrite all four fields; the org.json opt
     * methods turn missing keys into 0 or an empty string.
     */
    public void setData(JSONObject jo) {
        createTime = jo.optLong("createTime");
        directoryId = jo.optLong("directoryId");
        userId = jo.optInt("userId");
        directoryName = jo.optString("directoryName");
    }

    @Override
    public Object getData(String key) {
        return null;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "PptFolderBean{" +
                "createTime=" + createTime +
                ", directoryId=" + directoryId +
                ", userId=" + userId +
                ", directoryName='" + directoryName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads back the same sequence: two longs, then the int userId,
        // then the name.
        dest.writeLong(this.createTime);
        dest.writeLong(this.directoryId);
        dest.writeInt(this.userId);
        dest.writeString(this.directoryName);
    }

    protected PptFolderBean(Parcel in) {
        this.createTime = in.readLong();
        this.directoryId = in.readLong();
        this.userId = in.readInt();
        this.directoryName = in.readString();
    }

    public static final Parcelable.Creator<PptFolderBean> CREATOR = new Parcelable.Creator<PptFolderBean>() {
        @Override
        public PptFolderBean createFromParcel(Parcel source) {
            return new PptFolderBean(source);
        }

        @Override
        public PptFolderBean[] newArray(int size) {
            return new PptFolderBean[size];
        }
    };
}
