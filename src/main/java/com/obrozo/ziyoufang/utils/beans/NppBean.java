/*
 * Holds one playable presentation item built from a single flat JSON object. The item's own
 * counters, flags and texts are read here, and the same object is handed to PptBean and UserBean
 * for slide and user data. Slide-related getters and setters forward to the nested PptBean, and
 * the user id goes to the nested UserBean; the setters create either bean on first write, and the
 * getters return 0 or null while it is absent. getData gives keyed lookup over all three beans,
 * getStatus decides whether the item has enough audio and slide data, and the Parcelable methods
 * carry the whole tree, nested beans included.
 */
package com.obrozo.ziyoufang.utils.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NppBean extends BaseBeans implements Parcelable {
    private int nppId;
    private int likeNum;
    private int audioLength;

    private int commentNum;
    private int playNum;
    private int shareNum;
    private boolean isLike;
    private boolean isFavorite;
    private String title;
    private String description;
    private String firstClassCategory;
    private String privateKey;
    private String actionList;
    private PptBean ppt;
    private UserBean user;
    /**
     * After JSON parsing it holds two entries, each passed through addHttp: index 0 from the
     * audioUrl field and index 1 from audioUrlMp3. It can be null after unparcelling a null list
     * or after setAudioUrl(null).
     */
    private List<String> audioUrl;

    public static String getBeanKey() {
        return "NppBean";
    }

    /**
     * Every field is read from the same flat object, so the nested beans pick their own keys out
     * of jo rather than out of a sub-object. The org.json opt methods turn missing numbers and
     * booleans into 0 and false, and missing strings into empty strings.
     */
    public NppBean(JSONObject jo) {
        ppt = new PptBean(jo);
        user = new UserBean(jo);
        nppId = jo.optInt("nppId");
        likeNum = jo.optInt("likeNum");
        audioLength = jo.optInt("audioLength");
        commentNum = jo.optInt("commentNum");
        playNum = jo.optInt("playNum");
        shareNum = jo.optInt("shareNum");
        isLike = jo.optBoolean("isLike");
        isFavorite = jo.optBoolean("isFavorite");
        title = jo.optString("title");
        description = jo.optString("description");
        firstClassCategory = jo.optString("firstClassCategory");
        privateKey = jo.optString("privateKey");
        actionList = jo.optString("actionList");
        audioUrl = new ArrayList<>();
        audioUrl.add(addHttp(jo.optString("audioUrl")));
        audioUrl.add(addHttp(jo.optString("audioUrlMp3")));
    }

    /**
     * Leaves ppt and user null; the forwarding setters below create them on demand, and the
     * forwarding getters return 0 or null until then.
     */
    public NppBean() {

    }

    @Override
    public Object getData(String key) {
        // This bean's own keys are checked first, so they win over any nested key of the same
        // name. For example, userId is resolved through getUserId and the UserBean, so the
        // PptBean's own userId is never reached by this key. key must be non-null, because equals
        // is called on it, and numbers and booleans come back boxed.
        Object res = null;
        if (key.equals("nppId"))
            res = getNppId();
        else if (key.equals("likeNum"))
            res = getLikeNum();
        else if (key.equals("audioLength"))
            res = getAudioLength();
        else if (key.equals("commentNum"))
            res = getCommentNum();
        else if (key.equals("playNum"))
            res = getPlayNum();
        else if (key.equals("userId"))
            res = getUserId();
        else if (key.equals("isLike"))
            res = isLike();
        else if (key.equals("isFavorite"))
            res = isFavorite();
        else if (key.equals("title"))
            res = getTitle();
        else if (key.equals("description"))
            res = getDescription();
        else if (key.equals("firstClassCategory"))
            res = getFirstClassCategory();
        else if (key.equals("privateKey"))
            res = getPrivateKey();
        else if (key.equals("actionList"))
            res = getActionList();
        else if (key.equals("audioUrl"))
            res = getAudioUrl();
        else if (key.equals("shareNum"))
            res = getShareNum();
        else {
            // Unknown keys fall through to the PptBean and, only if that yields null, to the
            // UserBean; if both are absent or neither knows the key, the result is null.
            res = ppt != null ? ppt.getData(key) : null;
            if (res == null) {
                res = user != null ? user.getData(key) : null;
            }
        }
        return res;
    }

    public String getFilename() {
        return ppt != null ? ppt.getFilename() : null;
    }

    /**
     * Like the other slide setters, this builds an empty PptBean when none exists, so a bean made
     * with the no-arg constructor can be filled field by field.
     */
    public void setFilename(String filename) {
        if (ppt == null)
            ppt = new PptBean();
        ppt.setFilename(filename);
    }

    public int getPptId() {
        return ppt != null ? ppt.getPptId() : 0;
    }

    public void setPptId(int pptId) {
        if (ppt == null)
            ppt = new PptBean();
        ppt.setPptId(pptId);
    }

    public int getNppId() {
        return nppId;
    }

    public void setNppId(int nppId) {
        this.nppId = nppId;
    }

    public int getPageAmount() {
        return ppt != null ? ppt.getPageAmount() : 0;
    }

    public void setPageAmount(int pageAmount) {
        if (ppt == null)
            ppt = new PptBean();
        ppt.setPageAmount(pageAmount);
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public int getShareNum() {
        return shareNum;
    }

    public void setShareNum(int shareNum) {
        this.shareNum = shareNum;
    }

    public long getUploadTime() {
        return ppt != null ? ppt.getUploadTime() : 0;
    }

    public void setUploadTime(long uploadTime) {
        if (ppt == null)
            ppt = new PptBean();
        ppt.setUploadTime(uploadTime);
    }

    /**
     * Returns 0 rather than failing when no UserBean is attached; setUserId creates one lazily,
     * the same way the slide setters create a PptBean.
     */
    public long getUserId() {
        return user != null ? user.getUserId() : 0;
    }

    public void setUserId(long userId) {
        if (user == null)
            user = new UserBean();
        user.setUserId(userId);
    }

    public boolean isLike() {
        return isLike;
    }

    public void setIsLike(boolean isLike) {
        this.isLike = isLike;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtmlUrl() {
        return ppt != null ? ppt.getHtmlUrl() : null;
    }

    public void setHtmlUrl(String htmlUrl) {
        if (ppt == null)
            ppt = new PptBean();
        ppt.setHtmlUrl(htmlUrl);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFirstClassCategory() {
        return firstClassCategory;
    }

    public void setFirstClassCategory(String firstClassCategory) {
        this.firstClassCategory = firstClassCategory;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public List<String> getThumb() {
        return ppt != null ? ppt.getThumb() : null;
    }

    /**
     * 优化地返回图片
     */
    public String optThumb(int quality) {
        // Delegates to PptBean.optThumb, which falls back to a lower-quality thumbnail when the
        // requested one is empty.
        return ppt != null ? ppt.optThumb(quality) : null;
    }

    public String getThumb(int quality) {
        return ppt != null ? ppt.getThumb(quality) : null;
    }


    public String getFormatThumb(int quality) {
        return ppt != null ? ppt.getFormatThumb(quality) : null;
    }

    public String getThumbSuffix(int q) {
        return ppt != null ? ppt.getThumbSuffix(q) : null;
    }

    public String getThumbPrefix(int q) {
        return ppt != null ? ppt.getThumbPrefix(q) : null;
    }

    public void setThumb(List<String> thumb) {
        if (ppt == null)
            ppt = new PptBean();
        ppt.setThumb(thumb);
    }

    public List<String> getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(List<String> audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getPlayNum() {
        return playNum;
    }

    public void setPlayNum(int playNum) {
        this.playNum = playNum;
    }

    public String getActionList() {
        return actionList;
    }

    public void setActionList(String actionList) {
        this.actionList = actionList;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public PptBean getPpt() {
        return ppt;
    }

    public void setPpt(PptBean ppt) {
        this.ppt = ppt;
    }

    /**
     * The item counts as ready only when all of these hold: a PptBean exists, either actionList or
     * the html URL is non-null, audioLength is non-zero, the audio list is non-null and has a
     * non-empty entry, the thumb list is non-null and has a non-empty entry, and the page count is
     * non-zero.
     */
    public boolean getStatus() {
        return ppt != null &&
                (actionList != null || ppt.getHtmlUrl() != null) &&
                audioLength != 0 && audioUrl != null
                && ppt.getThumb() != null && ppt.getPageAmount() != 0
                && checkAudioUrl() && checkThumb();
    }

    /**
     * Returns true as soon as one entry is non-null and non-empty. A null list, an empty list, or
     * a list like [null, ""] gives false.
     */
    public boolean checkAudioUrl() {
        if (audioUrl == null || audioUrl.isEmpty())
            return false;
        else {
            for (int i = 0; i < audioUrl.size(); i++) {
                String t = audioUrl.get(i);
                if (t == null || t.isEmpty())
                    ;
                else
                    return true;
            }
        }
        return false;
    }


    public boolean checkThumb() {
        return ppt != null && ppt.checkThumb();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NppBean)) return false;

        NppBean nppBean = (NppBean) o;

        // Identity rests on nppId alone, so two beans with the same id are equal even if every
        // other field differs. hashCode returns that same id to stay consistent, which means hash
        // sets and maps hold at most one bean per id.
        return getNppId() == nppBean.getNppId();

    }

    @Override
    public int hashCode() {
        return getNppId();
    }

    @Override
    public String toString() {
        return "NppBean{" +
                "actionList='" + actionList + '\'' +
                ", nppId=" + nppId +
                ", likeNum=" + likeNum +
                ", audioLength=" + audioLength +
                ", commentNum=" + commentNum +
                ", playNum=" + playNum +
                ", shareNum=" + shareNum +
                ", isLike=" + isLike +
                ", isFavorite=" + isFavorite +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", firstClassCategory='" + firstClassCategory + '\'' +
                ", privateKey='" + privateKey + '\'' +
                ", audioUrl=" + audioUrl +
                ", ppt=" + ppt +
                ", user=" + user +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field. The
        // nested beans go last through their own writeToParcel, so a new field must be added at
        // the same position in both methods.
        dest.writeInt(this.nppId);
        dest.writeInt(this.likeNum);
        dest.writeInt(this.audioLength);
        dest.writeInt(this.commentNum);
        dest.writeInt(this.playNum);
        dest.writeInt(this.shareNum);
        dest.writeByte(this.isLike ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFavorite ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.firstClassCategory);
        dest.writeString(this.privateKey);
        dest.writeString(this.actionList);
        dest.writeStringList(this.audioUrl);
        dest.writeParcelable(this.ppt, 0);
        dest.writeParcelable(this.user, 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the class loaders let the nested
     * PptBean and UserBean be rebuilt from their own CREATOR fields.
     */
    protected NppBean(Parcel in) {
        this.nppId = in.readInt();
        this.likeNum = in.readInt();
        this.audioLength = in.readInt();
        this.commentNum = in.readInt();
        this.playNum = in.readInt();
        this.shareNum = in.readInt();
        this.isLike = in.readByte() != 0;
        this.isFavorite = in.readByte() != 0;
        this.title = in.readString();
        this.description = in.readString();
        this.firstClassCategory = in.readString();
        this.privateKey = in.readString();
        this.actionList = in.readString();
        this.audioUrl = in.createStringArrayList();
        this.ppt = in.readParcelable(PptBean.class.getClassLoader());
        this.user = in.readParcelable(UserBean.class.getClassLoader());
    }

    /**
     * Needed by the Android Parcelable contract; createFromParcel defers to the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<NppBean> CREATOR = new Parcelable.Creator<NppBean>() {
        @Override
        public NppBean createFromParcel(Parcel source) {
            return new NppBean(source);
        }

        @Override
        public NppBean[] newArray(int size) {
            return new NppBean[size];
        }
    };
}
