/*
 * Holds process-wide configuration and push setup, reachable through the static getInstance
 * assigned in onCreate. On start it initializes Settings, fetches the first-level category tags
 * and registers the crash handler. It then configures JPush with an alias and tags describing the
 * user and device. Each URL and socket getter prefers the server-supplied UpdateData value when
 * one is set and non-empty or positive, and otherwise falls back to the built-in default.
 * ActivityMain clears that UpdateData on destroy through setOnlineVersion(null).
 */
package com.obrozo.ziyoufang.niupp;

import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.beans.UpdateData;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.CrashHandler;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApplicationNiupp extends Application implements ActivityString {
	private static ApplicationNiupp app;
	/**
	 * Server-supplied overrides for the defaults below. It is volatile so the unsynchronized
	 * getters see the latest reference.
	 */
	private volatile UpdateData OnlineVersion;
	private String socketAddress = "http://socket.app.example";
	private int socketPort = 8888;
	private String htmlShareUrl = "http://www.app.example/npp/player2Mobile1?nppId=%d";
	private String imageShareUrl = "http://www.app.example/npp/player?nppId=%d";
	private String playHtmlUrl = "http://www.app.example/npp/player2Mobile?nppId=%d";
	private String appDownloadUrl = "http://s.site.example/static/image/iosandandroid.png";
	private String aboutUs = "http://www.site.example/login/aboutus";
	private String agreement = "http://www.site.example/login/agreement";
	private String jPushAlias;
	private Set<String> jPushTags;
	private String[] firstTags;
	public static ApplicationNiupp getInstance() {
		return app;
	}
	public void onCreate() {
		super.onCreate();
		// The instance and Settings are set up first because initJPushData reads the stored user
		// through Settings.
		ApplicationNiupp.app = this;
		Settings.initSetting(this);
		initFirstTags();
		CrashHandler.register();
		// Any exception from JPush setup is caught here, so app start continues.
		try {
			initJPush();
		} catch (Exception e) {
		}
	}
	public synchronized UpdateData getOnlineVersion() {

		return OnlineVersion;
	}
	/**
	 * Passing null while a version is held clears that object in place and keeps the reference.
	 * Any other value, or null when none is held, replaces it.
	 */
	public synchronized void setOnlineVersion(UpdateData onlineVersion) {
		if (onlineVersion == null && OnlineVersion != null)
			OnlineVersion.clear();
		else
			OnlineVersion = onlineVersion;

	}
	/**
	 * Every getter below follows this pattern: with no UpdateData the default is used, and an
	 * empty string or a non-positive port from it also falls back to the default. For example, an
	 * UpdateData port of 0 returns 8888.
	 */
	public String getSocketAddress() {
		String address;
		if (OnlineVersion == null)
			address = socketAddress;
		else {
			address = OnlineVersion.getSocketAddress();
			if (address == null || address.isEmpty()) {
				address = socketAddress;
			}
		}
		return address;
	}
	public int getSocketPort() {
		int port;
		if (OnlineVersion == null)
			port = socketPort;
		else {
			port = OnlineVersion.getSocketPort();
			if (port <= 0) {
				port = socketPort;

			}
		}
		return port;
	}
	public String getHtmlShareUrl() {
		String url;
		if (OnlineVersion == null)
			url = htmlShareUrl;
		else {
			url = OnlineVersion.getHtmlShareUrl();
			if (url == null || url.isEmpty()) {
				url = htmlShareUrl;
			}
		}
		return url;
	}
	public String getImageShareUrl() {
		String url;
		if (OnlineVersion == null)
			url = imageShareUrl;
		else {
			url = OnlineVersion.getImageShareUrl();
			if (url == null || url.isEmpty()) {
				url = imageShareUrl;
			}
		}
		return url;
	}
	public String getPlayHtmlUrl() {
		String url;
		if (OnlineVersion == null)
			url = playHtmlUrl;
		else {
			url = OnlineVersion.getPlayHtmlUrl();
			if (url == null || url.isEmpty()) {
				url = playHtmlUrl;
			}
		}
		return url;
	}
	public String getAppDownloadUrl() {
		String url;
		if (OnlineVersion == null)
			url = appDownloadUrl;
		else {
			url = OnlineVersion.getAppDownloadUrl();
			if (url == null || url.isEmpty()) {
				url = appDownloadUrl;
			}
		}
		return url;
	}
	public String getAboutUs() {
		String url;
		if (OnlineVersion == null)
			url = aboutUs;
		else {
			url = OnlineVersion.getAboutUs();
			if (url == null || url.isEmpty()) {
				url = aboutUs;
			}
		}
		return url;
	}
	public String getAgreement() {
		String url;
		if (OnlineVersion == null)
			url = agreement;
		else {
			url = OnlineVersion.getAgreement();
			if (url == null || url.isEmpty()) {
				url = agreement;
			}
		}
		return url;
	}
	public void setFirstTags(String[] firstTags) {
		this.firstTags = firstTags;
	}
	public String[] getFirstTags() {
		return firstTags;
	}
	private void initFirstTags() {
		NIUHttpRequest.get("http://api.app.example/api/npp/firstClassCategory",
				new NIUHttpRequest.RequestListener() {
					@Override
					public void requestSuccess(Object json) {
						// Turns the JSON array text into plain strings: ["a","b"] becomes "a","b",
						// then a_b, then splits into {a, b}. A category containing an underscore
						// would be split into two tags.
						ApplicationNiupp.this.firstTags = json.toString()
								.replace("[", "").replace("]", "")
								.replace("\",\"", "_").replace("\"", "")
								.split("_");
					}
					@Override
					public void requestFail(ErrorInfo errorInfo) {
					}
				});
	}
	private void initJPush() {
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		// The alias and tags must be built before setAliasAndTags sends them.
		initJPushData();
		setStyleBasic();
		JPushInterface.setAliasAndTags(this, jPushAlias, jPushTags);
	}
	private void setStyleBasic() {
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(
				this);
		builder.statusBarDrawable = R.drawable.ic_launcher;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		builder.notificationDefaults = Notification.DEFAULT_SOUND;
		// Registered under builder id 1, with the launcher icon, auto-cancel on tap and the
		// default sound.
		JPushInterface.setPushNotificationBuilder(1, builder);
	}
	private void initJPushData() {
		// A missing user or a non-positive id gives alias 0.
		long uid = 0;
		SelfBean userData = Settings.getUserInfo();
		if (userData != null && userData.getUserId() > 0)
			uid = userData.getUserId();
		jPushAlias = String.valueOf(uid);
		jPushTags = new LinkedHashSet<String>();
		jPushTags.add("Android");
		// Tags have characters stripped. Release 4.4.2 becomes 442, and the model keeps only
		// letters, digits and underscores, so SM-G900 becomes SMG900.
		String release = Build.VERSION.RELEASE.replaceAll("\\.", "");
		jPushTags.add(release);
		String brand = Build.BRAND.replaceAll("\\.", "").replaceAll("_", "")
				.replaceAll("-", "");
		jPushTags.add(brand);
		jPushTags.add(Build.MODEL.replaceAll("[^0-9a-zA-Z_]", ""));
		PackageInfo packageInfo;
		String version = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
			// The versionCode is added as a tag when the package lookup succeeds. A lookup failure
			// is logged and no version tag is added.
			version = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (version != null && !version.isEmpty() && !version.equals("null"))
			jPushTags.add(version);
	}
}
