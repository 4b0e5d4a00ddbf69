/*
 * Extends the user bean with login name, password and access token, and round-trips through JSON:
 * toString writes the user keys plus the three extra keys, and the JSONObject constructor reads
 * them back. setData(SelfBean) merges a newer bean into the stored one field by field, so a reply
 * that lacks some values leaves the old ones in place.
 */
package com.obrozo.ziyoufang.utils.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前登录用户的数据：UserBean 加上登录账号、密码和 accessToken。
 * toString 输出 JSON，Settings 保存它并在下次启动时用 SelfBean(JSONObject) 读回。
 */
public class SelfBean extends UserBean {
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	/**
	 * 登录账号（手机号或用户名）
	 */
	private String username;
	/**
	 * 密码
	 */
	private String password;
	/**
	 * 请求头 x-access-token 的值
	 */
	private String accessToken;

	public SelfBean() {

	}

	/**
	 * Reads the user keys through UserBean plus the token, username and password. Missing keys
	 * give null.
	 */
	public SelfBean(JSONObject obj) {
		super(obj);
		// The null fallback keeps an absent key as null rather than an empty string, and toString
		// then leaves that key out again.
		accessToken = obj.optString(ACCESSTOKEN, null);
		username = obj.optString(USERNAME, null);
		password = obj.optString(PASSWORD, null);
	}

	/**
	 * Merges another bean into this one. Null and empty values are skipped (as UserBean.setData
	 * skips them), so a reply without token or username keeps the stored ones.
	 */
	public void setData(SelfBean selfBean) {
		if (selfBean == null) return;
		for (String key : getJsonKeys()) {
			// Copies through the generic key accessors, so any key added to getJsonKeys is merged
			// here and written by toString with no change to this class.
			setData(key, selfBean.getData(key));
		}
		if (notEmpty(selfBean.accessToken)) accessToken = selfBean.accessToken;
		if (notEmpty(selfBean.username)) username = selfBean.username;
		if (notEmpty(selfBean.password)) password = selfBean.password;
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * JSON with every UserBean key plus accessToken, username and password; null values are left
	 * out.
	 */
	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			for (String key : getJsonKeys()) {
				jo.putOpt(key, getData(key));
			}
			jo.putOpt(ACCESSTOKEN, accessToken);
			jo.putOpt(USERNAME, username);
			jo.putOpt(PASSWORD, password);
		} catch (JSONException e) {
			// put throws only for a non-finite number; in that case the keys written so far are
			// still returned.
			e.printStackTrace();
		}
		return jo.toString();
	}
}
