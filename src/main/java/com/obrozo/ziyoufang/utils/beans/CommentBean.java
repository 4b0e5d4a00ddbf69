/*
 * Holds one comment parsed from a JSON object and keeps the author's data in a UserBean built from
 * the same object. The author accessors delegate to that UserBean, and the setters create an empty
 * one first if none exists. getData looks fields up by key and passes unknown keys on to the
 * UserBean.
 */
package com.obrozo.ziyoufang.utils.beans;

import org.json.JSONObject;

public class CommentBean extends BaseBeans{
    private int nppId;
    private int commentId;
    private String content;
    private String atNickname;
    private long createTime;
    private long commentAt;
    private UserBean userBean;

    @Override
    public Object getData(String data) {
        return data.equals("nppId")?getNppId():data.equals("commentId")?getCommentId():data.equals("content")?getContent():
                data.equals("atNickname")?getAtNickname():data.equals("createTime")?getCreateTime():data.equals("commentAt")?getCommentAt():
                        userBean !=null? userBean.getData(data):null;
    }


    public CommentBean() {
        super();
    }

    public CommentBean(JSONObject json) {
        super(json);
        userBean = new UserBean(json);
        nppId = json.optInt("nppId");
        commentId = json.optInt("commentId");
        // A missing content reads as an empty string, while a missing atNickname stays null.
        content = json.optString("content");
        atNickname = json.optString("atNickname",null);
        createTime = json.optLong("createTime");
        commentAt = json.optLong("commentAt");
    }

    public int getNppId() {
        return nppId;
    }

    public void setNppId(int nppId) {
        this.nppId = nppId;
    }

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAtNickname() {
        return atNickname;
    }

    public void setAtNickname(String atNickname) {
        this.atNickname = atNickname;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCommentAt() {
        return commentAt;
    }

    public void setCommentAt(long commentAt) {
        this.commentAt = commentAt;
    }

    public long getUserId() {
        // These getters return 0 or null while no UserBean is set, as after the no-argument
        // constructor or setUserBean(null).
        return userBean != null ? userBean.getUserId() :0;
    }

    public void setUserId(long userId) {
        if (userBean ==null) userBean = new UserBean();
        userBean.setUserId(userId);
    }

    public String getHeaderUrl() {
        return userBean != null ? userBean.getHeaderUrl() :null;
    }

    public void setHeaderUrl(String headerUrl) {
        if (userBean ==null) userBean  = new UserBean();
        this.userBean.setHeaderUrl(headerUrl);
    }

    public String getNickname() {
        return userBean != null ? userBean.getNickname() : null;
    }

    public void setNickname(String nickname) {
        if (userBean ==null) userBean  = new UserBean();
        this.userBean.setNickname(nickname);
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }
}
