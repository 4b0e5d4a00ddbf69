/*
 * Holds one user's profile and counters in memory and moves them between three forms. The forms
 * are a JSON object read by the JSONObject constructor, string-keyed access through getData and
 * setData using the names from getJsonKeys, and an Android Parcel written by writeToParcel and
 * read back by the Parcel constructor. Two instances are equal when their user ids match, whatever
 * the other fields hold. The account field is carried only by the Parcel form, toString and its
 * own getter and setter.
 */
package com.obrozo.ziyoufang.utils.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 存于内存的用户数据。
 */
@SuppressWarnings("all")
public class UserBean extends BaseBeans implements Parcelable {

	/**
	 * 用户id
	 */
	private long UserId;
	/**
	 * 性别
	 */
	private int sex;
	/**
	 * 背景的路径（大图）
	 */
	private String backgroundUrl;
	/**
	 * 头像缩略图
	 */
	private String headerUrl;
	/**
	 * 昵称
	 */
	private String nickname;
	/**
	 * 描述
	 */
	private String description;
	/**
	 * 签名档
	 */
	private String signature;
	/**
	 * 关注人数
	 */
	private int followNum;
	/**
	 * 被关注人数
	 */
	private int followedNum;
	/**
	 * 发布文件的个数
	 */
	private int nppNum;
	/**
	 * 收藏文件的个数
	 */
	private int favoriteNum;
	/**
	 * 是否被我关注
	 */
	private boolean following;
	/**
	 * 用户的登陆账号
	 */
	private String account;

	public UserBean(){

	}

	/**
	 * Returns the fixed text UserBean, independent of any instance.
	 */
	public static String getBeanKey(){
		return "UserBean";
	}

	/**
	 * obj must not be null. Missing keys fall back to the opt defaults: 0 for numbers, false for
	 * following and an empty string for text, while account is not read here and stays null.
	 */
	public UserBean(JSONObject obj){
		UserId=obj.optLong("userId");
		sex=obj.optInt("sex");
		followNum=obj.optInt("followNum");
		followedNum=obj.optInt("followedNum");
		nppNum=obj.optInt("nppNum");
		favoriteNum=obj.optInt("favoriteNum");
		following=obj.optBoolean("following");
		// Both image links pass through the inherited addHttp helper before being stored.
		backgroundUrl=addHttp(obj.optString("backgroundUrl"));
		headerUrl=addHttp(obj.optString("headerUrl"));
		nickname=obj.optString("nickname");
		description=obj.optString("description");
		signature=obj.optString("signature");
	}

	/**
	 * Returns a boxed value for one of the twelve keys in getJsonKeys: Long for userId, Integer
	 * for sex and the counters, Boolean for following and String for the text fields. Any other
	 * name, account included, gives null, and target must not be null.
	 */
	@Override
	public Object getData(String target) {
		return target.equals("userId")? getUserId() :target.equals("sex")? getSex() :target.equals("followNum")? getFollowNum() :
				target.equals("followedNum")? getFollowedNum() :target.equals("backgroundUrl")? getBackgroundUrl() :
						target.equals("headerUrl")? getHeaderUrl() :target.equals("nickname")? getNickname() :
								target.equals("description")? getDescription() :target.equals("signature")? getSignature() :
										target.equals("nppNum")? getNppNum() :target.equals("favoriteNum")? getFavoriteNum() :
												target.equals("following")? isFollowing() :null;
	}

	/**
	 * Null values are ignored. Number keys parse value.toString(), and a value that fails to
	 * parse, such as 12a for followNum, leaves the field unchanged without any error. Empty text
	 * is ignored for the string keys, and unknown keys and account change nothing.
	 */
	public void setData(String target,Object value) {
		if(value==null) return;
		if(target.equals("userId")){
			String temp=value.toString();
			try {
				setUserId(Long.parseLong(temp));
			}catch(Exception e){}
		}else if(target.equals("sex")){
			String temp=value.toString();
			try {
				setSex(Integer.parseInt(temp));
			}catch(Exception e){}
		}else if(target.equals("followNum")){
			String temp=value.toString();
			try {
				setFollowNum(Integer.parseInt(temp));
			}catch(Exception e){}
		}else if(target.equals("followedNum")){
			String temp=value.toString();
			try {
				setFollowedNum(Integer.parseInt(temp));
			}catch(Exception e){}
		}else if(target.equals("backgroundUrl")){
			String temp=value.toString();
			if(temp.isEmpty()) return;
			setBackgroundUrl(temp);
		}else if(target.equals("headerUrl")){
			// Unlike backgroundUrl above, this path goes through setHeaderUrl, which applies
			// addHttp to the stored value.
			String temp=value.toString();
			if(temp.isEmpty()) return;
			setHeaderUrl(temp);
		}else if(target.equals("nickname")){
			String temp=value.toString();
			if(temp.isEmpty()) return;
			setNickname(temp);
		}else if(target.equals("description")){
			String temp=value.toString();
			if(temp.isEmpty()) return;
			setDescription(temp);
		}else if(target.equals("signature")){
			String temp=value.toString();
			if(temp.isEmpty()) return;
			setSignature(temp);
		}else if(target.equals("nppNum")){
			String temp=value.toString();
			try {
				setNppNum(Integer.parseInt(temp));
			}catch(Exception e){}
		}else if(target.equals("favoriteNum")){
			String temp=value.toString();
			try {
				setFavoriteNum(Integer.parseInt(temp));
			}catch(Exception e){}
		}else if(target.equals("following")){
			// Only a real Boolean is accepted, so the text true or a number leaves following
			// unchanged.
			if(value instanceof Boolean){
				setFollowing((boolean)value);
			}
		}
	}

	/**
	 * Lists the keys shared by the JSON constructor, getData and setData, in a new array on each
	 * call.
	 */
	public static String[] getJsonKeys(){
		String result[]={"userId","sex","followNum","followedNum","nppNum","favoriteNum","following","backgroundUrl","headerUrl","nickname","description","signature"};
		return result;
	}

	public long getUserId() {
		return UserId;
	}

	public void setUserId(long userId) {
		UserId = userId;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl=backgroundUrl;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = addHttp(headerUrl);
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getFollowNum() {
		return followNum;
	}

	public void setFollowNum(int followNum) {
		this.followNum = followNum;
	}

	public int getFollowedNum() {
		return followedNum;
	}

	public void setFollowedNum(int followedNum) {
		this.followedNum = followedNum;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getFavoriteNum() {
		return favoriteNum;
	}

	public void setFavoriteNum(int favoriteNum) {
		this.favoriteNum = favoriteNum;
	}

	public int getNppNum() {
		return nppNum;
	}

	public void setNppNum(int nppNum) {
		this.nppNum = nppNum;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	/**
	 * Identity is the user id alone, so two beans with the same id but different nicknames are
	 * equal, and hashCode uses the same id to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof UserBean)) return false;
		UserBean userBean = (UserBean) o;
		return getUserId()==userBean.getUserId();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its halves: for id 2^32+5 the halves are 1
		// and 5, giving 4.
		return (int) (getUserId() ^ (getUserId() >>> 32));
	}

	@Override
	public String toString() {
		return "userId=" + UserId +
				",account=" + account +
				",sex=" + sex +
				",followNum=" + followNum +
				",followedNum=" + followedNum +
                ",nppNum=" +nppNum+
                ",favoriteNum=" + favoriteNum +
                ",following=" + following +
				",backgroundUrl='" + backgroundUrl + '\'' +
				",headerUrl='" + headerUrl + '\'' +
				",nickname='" + nickname + '\'' +
				",description='" + description + '\'' +
				",signature='" + signature +"'";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in the Parcel constructor exactly, since
	 * Parcel values carry no names; a new field has to go in at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.UserId);
		dest.writeInt(this.sex);
		dest.writeInt(this.followNum);
		dest.writeInt(this.followedNum);
        dest.writeInt(this.nppNum);
        dest.writeInt(this.favoriteNum);
		// following travels as an int, 1 for true and 0 for false, and the reader treats only 1 as
		// true.
		dest.writeInt(this.following ? 1 : 0);
		dest.writeString(this.backgroundUrl);
		dest.writeString(this.headerUrl);
		dest.writeString(this.nickname);
		dest.writeString(this.description);
		dest.writeString(this.signature);
  		dest.writeString(this.account);
	}

	protected UserBean(Parcel in) {
		this.UserId = in.readLong();
		this.sex = in.readInt();
		this.followNum = in.readInt();
		this.followedNum = in.readInt();
        this.nppNum = in.readInt();
        this.favoriteNum = in.readInt();
		this.following = in.readInt() == 1;
		this.backgroundUrl = in.readString();
		this.headerUrl = in.readString();
		this.nickname = in.readString();
		this.description = in.readString();
		this.signature = in.readString();
 		this.account=in.readString();
	}

	/**
	 * Used by Android to rebuild beans from a Parcel through the protected constructor and to make
	 * typed arrays of them.
	 */
	public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
		@Override
		public UserBean createFromParcel(Parcel source) {
			return new UserBean(source);
		}

		@Override
		public UserBean[] newArray(int size) {
			return new UserBean[size];
		}
	};
}
