/*
 * Holds one uploaded slide deck: ids, page count, user id, upload time, an html URL, a thumbnail
 * list and a raw status string. The JSON constructor fills these from a flat object and then
 * strips a known document extension from the file name. The thumbnail helpers index the list by
 * the quality constants: 0 for small, 1 for medium, 2 for large. getData serves NppBean's fallback
 * key lookup, and the Parcelable methods copy every field, status included.
 */
package com.obrozo.ziyoufang.utils.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PptBean extends BaseBeans implements Parcelable {
    private String filename;
    private int pptId;
    private int pageAmount;
    private long userId;
    private long uploadTime;
    private String htmlUrl;
    /**
     * Index 0 is the small thumbnail (JSON field thumb), 1 the medium and 2 the large, matching
     * SMALL_QUALITY, MEDIUM_QUALITY and LARGE_QUALITY.
     */
    private List<String> thumb;
    private String status;

    /**
     * checkFilename matches these case-sensitively and stops at the first one that fits.
     */
    private static final String[] FilenameSuffix = {"pptx", "ppt", "pdf"};

    public static String getBeanKey() {
        return "PptBean";
    }

    public static final int SMALL_QUALITY = 0;
    public static final int MEDIUM_QUALITY = 1;
    public static final int LARGE_QUALITY = 2;

    public PptBean() {

    }

    public PptBean(JSONObject jo) {
        pptId = jo.optInt("pptId");
        pageAmount = jo.optInt("pageAmount");
        userId = jo.optLong("userId");
        uploadTime = jo.optLong("uploadTime");
        htmlUrl = addHttp(jo.optString("htmlUrl"));
        filename = jo.optString("filename");
        status = jo.optString("status");
        thumb = new ArrayList<>();
        thumb.add(addHttp(jo.optString("thumb")));
        thumb.add(addHttp(jo.optString("thumbMedium")));
        thumb.add(addHttp(jo.optString("thumbLarge")));
        // Runs last so it works on the filename just read; optString never yields null, so
        // filename is non-null here.
        checkFilename();
    }

    @Override
    public Object getData(String key) {
        return key.equals("pptId") ? getPptId() :
                key.equals("pageAmount") ? getPageAmount() :
                        key.equals("userId") ? getUserId() :
                                key.equals("uploadTime") ? getUploadTime() :
                                        key.equals("htmlUrl") ? getHtmlUrl() :
                                                key.equals("filename") ? getFilename() :
                                                        key.equals("thumb") ? getThumb() :
                                                                key.equals("thumbSmall") ? getThumb(SMALL_QUALITY) :
                                                                        key.equals("thumbMedium") ? getThumb(MEDIUM_QUALITY) :
                                                                                key.equals("thumbLarge") ? getThumb(LARGE_QUALITY) :
                                                                                        null;
    }

    public void setPptId(int pptId) {
        this.pptId = pptId;
    }

    public void setHtmlUrl(String htmlUrl) {
        // Unlike the other setters, this passes the URL through addHttp, the same way the JSON
        // constructor stores it.
        this.htmlUrl = addHttp(htmlUrl);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setPageAmount(int pageAmount) {
        this.pageAmount = pageAmount;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setThumb(List<String> thumb) {
        this.thumb = thumb;
    }

    public int getPptId() {
        return pptId;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public long getUserId() {
        return userId;
    }

    public int getPageAmount() {
        return pageAmount;
    }

    public String getFilename() {
        return filename;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public List<String> getThumb() {
        return thumb;
    }

    public STATUS getStatus() {
        // status must be exactly SUCCESS, FAIL or UPLOADED. Any other text, including the empty
        // string stored when the JSON lacks the field, makes valueOf throw
        // IllegalArgumentException, and a null status throws NullPointerException.
        return STATUS.valueOf(status);
    }

    /**
     * 优化地返回图片
     */
    public String optThumb(int quality) {
        if (thumb == null)
            return null;
        int size = thumb.size();

        // Turns the quality into a count of entries to search, and a quality beyond the list is
        // clamped to the whole list. For example, with [small, "", ""], quality 2 searches indices
        // 2, 1 and 0 and returns small, while quality 0 searches only index 0.
        if (size > 0)
            return size <= quality ? optThumbInternal(size) : optThumbInternal(quality + 1);
        else
            return null;
    }

    private String optThumbInternal(int quality) {
        String t = null;
        // Walks downward from index quality-1, so the best non-empty entry at or below the request
        // wins. If every entry is null or empty, index 0's value is returned as it is; a count of
        // 0 returns null.
        for (int i = quality - 1; i >= 0; i--) {
            t = thumb.get(i);
            if (t != null && !t.isEmpty())
                break;
        }
        return t;
    }

    public String getThumb(int quality) {
        // An exact lookup with no fallback: it returns null when the list is null or too short,
        // and returns an empty entry unchanged.
        return thumb != null && thumb.size() > quality ? thumb.get(quality) : null;
    }

    /**
     * Builds a pattern with a %d placeholder just before the part that starts at the last dot;
     * returns null when the entry is missing, null or has no dot.
     */
    public String getFormatThumb(int quality) {
        String s = null;
        if (thumb != null && thumb.size() > quality) {
            String mt = thumb.get(quality);
            if (mt != null && mt.contains(".")) {
                String head = mt.substring(0, mt.lastIndexOf(".") - 1);
                String end = mt.substring(mt.lastIndexOf("."));
                s = head + "%d" + end;
            }
        }
        return s;
    }


    public String getThumbSuffix(int quality) {
        String s = null;
        if (thumb != null && thumb.size() > quality) {
            String mt = thumb.get(quality);
            if (mt != null && mt.contains(".")) {
                // Keeps everything from the last dot on, dot included, so an entry ending in
                // ".jpg" yields ".jpg".
                s = mt.substring(mt.lastIndexOf("."));
            }
        }
        return s;
    }

    public String getThumbPrefix(int quality) {
        String s = null;
        if (thumb != null && thumb.size() > quality) {
            String mt = thumb.get(quality);
            if (mt != null && mt.contains(".")) {
                s = mt.substring(0, mt.lastIndexOf(".") - 1);
            }
        }
        return s;
    }


    /**
     * True once any entry is non-null and non-empty; a null or empty list, or one holding only
     * blanks, gives false.
     */
    public boolean checkThumb() {
        if (thumb == null || thumb.isEmpty())
            return false;
        else {
            for (int i = 0; i < thumb.size(); i++) {
                String t = thumb.get(i);
                if (t == null || t.isEmpty())
                    ;
                else
                    return true;
            }
        }
        return false;
    }

    // Strips a known document extension (and its dot) from the file name
    private void checkFilename() {
        int i;
        int l = filename.length();
        for (String s : FilenameSuffix) {
            if (filename.endsWith("." + s)) {
                // Cuts off the suffix and its dot. For "deck.pptx", l is 9 and i = 9 - 4 - 1 = 4,
                // which leaves "deck". Other extensions and upper-case names such as "DECK.PDF"
                // are left unchanged.
                i = l - s.length() - 1;
                filename = filename.substring(0, i);
                break;
            }
        }
    }

    @Override
    public String toString() {
        return "PptBean{" +
                "filename='" + filename + '\'' +
                ", pptId=" + pptId +
                ", pageAmount=" + pageAmount +
                ", userId=" + userId +
                ", uploadTime=" + uploadTime +
                ", htmlUrl='" + htmlUrl + '\'' +
                ", thumb=" + thumb +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeInt(this.pptId);
        dest.writeInt(this.pageAmount);
        dest.writeLong(this.userId);
        dest.writeLong(this.uploadTime);
        dest.writeString(this.htmlUrl);
        dest.writeString(this.filename);
        dest.writeStringList(this.thumb);
        // status goes last, after the thumbnail list, which is where the Parcel constructor reads
        // it.
        dest.writeString(this.status);
    }

    protected PptBean(Parcel in) {
        this.pptId = in.readInt();
        this.pageAmount = in.readInt();
        this.userId = in.readLong();
        this.uploadTime = in.readLong();
        this.htmlUrl = in.readString();
        this.filename = in.readString();
        this.thumb = in.createStringArrayList();
        this.status = in.readString();
    }

    public static final Parcelable.Creator<PptBean> CREATOR = new Parcelable.Creator<PptBean>() {
        @Override
        public PptBean createFromParcel(Parcel source) {
            return new PptBean(source);
        }

        @Override
        public PptBean[] newArray(int size) {
            return new PptBean[size];
        }
    };

    /**
     * These constant names are the only status strings getStatus accepts.
     */
    public enum STATUS {
        SUCCESS,
        FAIL,
        UPLOADED;
    }
}
