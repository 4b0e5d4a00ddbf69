/*
 * Keeps app-wide settings in static fields: storage paths, screen metrics, the signed-in user's
 * profile, request headers and first-run flags. initSetting stores the Context, opens the
 * "userData" preferences and picks the cache and files directories, then initSettings reloads the
 * saved SelfBean from JSON and fills the header map. Some getters call initSetting lazily with the
 * ApplicationNiupp instance when their field is null, but the first-run methods and putUserInfo
 * expect it to have run already. putUserInfo and clearData keep the stored user, the header token
 * and settingNull in step.
 */
package com.obrozo.ziyoufang.utils.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.beans.SelfBean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Settings {
    private static final String HEADER_ACCESS_TOKEN = "x-access-token";
    private static final String HEADER_DEVICE = "X-Requested-With";

    private static final String USER_PREFERENCE = "userData";
    private static final String USER_INFO_DATA = "userInfoData";

    private static final String PREFERENCE = "preference";
    private static final String IS_FIRST_RUN = "isfirstrun";
    private static final String FIRST_IN_CONTROL = "firstincontrol";
    private static final String FIRST_IN_SOCIALTY = "firstinsocialty";
    private static final String VERSION_NAME = "version";
    public static final float RATIO_16_9 = 1.7777F;
    public static final float RATIO_4_3 = 1.3333F;

    /**
     * Opened once, by initSetting. It holds only the serialized user under USER_INFO_DATA, and
     * clearData wipes it.
     */
    private static SharedPreferences userSharedPreference;
    private static Context context;
    /**
     * True when no usable user or token was loaded, or after clearData. saveUserSettings resets it
     * to false.
     */
    private static boolean settingNull = false;
    private static SelfBean mSelfInfo;
    /**
     * Created once and reused, so a map returned by getHeader reflects later token changes.
     */
    private static Map<String, String> mHeader;
    private static String mDeviceName;
    private static String mVersionName;
    private static String appCache;
    private static String appPath;
    private static boolean listenAulumeChange = false;
    private static boolean highDefinition = true;
    private static boolean keepAwake = true;
    private static Point mScreenPoint;
    private static float density;
    private static int densityDpi;
    /**
     * A value of -1 means the screen has not been measured yet. setScreenParam replaces both
     * values.
     */
    private static float mScreenAbsoluteRatio = -1, mScreenRatio = -1;

    private Settings() {
    }

    /**
     * Can be called repeatedly: the map, preferences and paths are created only when missing. The
     * context is replaced and initSettings reruns on every call, which reloads the user and
     * rewrites the header entries.
     */
    public static void initSetting(Context adContext) {
        if (mHeader == null) {
            mHeader = new HashMap<>();
        }
        context = adContext;
        if (mScreenAbsoluteRatio == -1f) {
            mScreenAbsoluteRatio = -1f;
            mScreenRatio = -1f;
        }
        if (userSharedPreference == null) {
            userSharedPreference = context.getSharedPreferences(USER_PREFERENCE, Context.MODE_PRIVATE);
        }
        // External app-specific directories are used only when external storage is mounted and
        // they are non-null. Otherwise the internal cache and files directories are used.
        if (appCache == null || appPath == null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File tempCacheDir = adContext.getExternalCacheDir();
                if (tempCacheDir != null) {
                    appCache = adContext.getExternalCacheDir().getAbsolutePath();
                }
                tempCacheDir = adContext.getExternalFilesDir(null);
                if (tempCacheDir != null) {
                    appPath = tempCacheDir.getAbsolutePath();
                }
            }
            if (appCache == null || appCache.isEmpty()) {
                appCache = context.getCacheDir().getAbsolutePath();
                Log.e("setting", "cache file is null");
            }
            if (appPath == null || appPath.isEmpty()) {
                appPath = context.getFilesDir().getAbsolutePath();
                Log.e("setting", "path file is null");
            }
        }
        initSettings();
    }

    public static String getPlatform() {
        if (mDeviceName == null) initSetting(ApplicationNiupp.getInstance());
        return mDeviceName;
    }

    /**
     * True on a first run, or when the version stored by runInThisDevice differs from the current
     * one. A missing stored version reads as "", so it counts as changed. Needs initSetting first,
     * because context and mVersionName are read directly.
     */
    public static boolean firstRunInDeviceWithVersion() {
        return isFirstRunInThisDevice() || !mVersionName.equals(context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(VERSION_NAME, ""));
    }

    public static boolean isFirstRunInThisDevice() {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getBoolean(IS_FIRST_RUN, true);
    }

    public static void runInThisDevice() {
        context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(IS_FIRST_RUN, false)
                .putString(VERSION_NAME, mVersionName).apply();
    }

    /**
     * Defaults to true until the matching open...InThisDevice call stores false. These flags live
     * in the "preference" file, which clearData leaves intact.
     */
    public static boolean isFirstOpenControlInThisDevice() {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getBoolean(FIRST_IN_CONTROL, true);
    }

    public static boolean isFirstOpenSocialtyInThisDevice() {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getBoolean(FIRST_IN_SOCIALTY, true);
    }

    public static void openControlInThisDevice() {
        context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(FIRST_IN_CONTROL, false).apply();
    }

    public static void openSocialtyInThisDevice() {
        context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(FIRST_IN_SOCIALTY, false).apply();
    }


    public static String getVersionName() {
        if (mVersionName == null) initSetting(ApplicationNiupp.getInstance());
        return mVersionName;
    }

    /**
     * Measures the display on the first call. getDensity and getDensityDpi stay at 0, and the
     * ratio getters at -1, until this method or setScreenParam has run.
     */
    public static Point getScreenSize() {
        if (mScreenPoint == null) {
            initSetting(ApplicationNiupp.getInstance());
            setScreenParam(context);
        }
        return mScreenPoint;
    }

    public static float getDensity() {
        return density;
    }

    public static int getDensityDpi() {
        return densityDpi;
    }

    public static void setScreenParam(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);
        int cacheWidth = metric.widthPixels;
        int cacheHeight = metric.heightPixels;
        density = metric.density;
        densityDpi = metric.densityDpi;
        mScreenPoint = new Point(cacheWidth, cacheHeight);
        // Height divided by width, so portrait screens give values above 1.
        mScreenAbsoluteRatio = mScreenPoint.y / (float) mScreenPoint.x;
        // Snaps to the nearer preset. 1080x1920 gives 1.7778, so 16:9. 1536x2048 gives 1.3333, so
        // 4:3. Landscape 1920x1080 gives 0.5625, which is also nearer 4:3.
        mScreenRatio = (Math.abs(mScreenAbsoluteRatio - RATIO_4_3) > Math.abs(mScreenAbsoluteRatio - RATIO_16_9)) ? RATIO_16_9 : RATIO_4_3;

    }

    public static boolean hasSetting() {
        return !settingNull;
    }

    public static float getScreenAbsoluteRatio() {
        return mScreenAbsoluteRatio;
    }

    public static float getScreenRatio() {
        return mScreenRatio;
    }

    /**
     * Merges the incoming profile into the held SelfBean via setData, puts any non-empty token
     * into the header, then persists the result.
     */
    public static void putUserInfo(SelfBean selfBean) {
        if (mSelfInfo == null) mSelfInfo = new SelfBean();
        mSelfInfo.setData(selfBean);
        String tempAccess = mSelfInfo.getAccessToken();
        if (tempAccess != null && !tempAccess.isEmpty()) setAccessToken(tempAccess);
        saveUserSettings();
    }

    public static SelfBean getUserInfo() {
        return mSelfInfo;
    }

    public static String getAppPath() {
        if (appPath == null) initSetting(ApplicationNiupp.getInstance());
        return appPath;
    }

    public static String getAppCache() {
        if (appCache == null) initSetting(ApplicationNiupp.getInstance());
        return appCache;
    }

    public static boolean getUseAulumeKey() {
        return listenAulumeChange;
    }


    public static boolean playWithHighDefinition() {
        return highDefinition;
    }

    public static void setPlayWithHighDefinition(boolean playWithHighDefinition) {
        Settings.highDefinition = playWithHighDefinition;
    }

    public static boolean keepAwakeWhenControl() {
        return keepAwake;
    }

    public static void setKeepAwakeWhenControl(boolean keepAwakeWhenControl) {
        Settings.keepAwake = keepAwakeWhenControl;
    }

    /**
     * If the map has entries, only the old token is dropped. If the map is empty, as after
     * clearData, the device header is added back first, holding the device name without the
     * version.
     */
    public static void setAccessToken(String accessToken) {
        if (mHeader.size() != 0) mHeader.remove(HEADER_ACCESS_TOKEN);
        else mHeader.put(HEADER_DEVICE, mDeviceName);
        mHeader.put(HEADER_ACCESS_TOKEN, accessToken);
    }

    public static String getAccessToken() {
        return mSelfInfo != null ? mSelfInfo.getAccessToken() : null;
    }

    /**
     * An empty map triggers reinitialisation from the stored user. After clearData that store is
     * empty, so only the device header returns.
     */
    public static Map<String, String> getHeader() {
        if (mHeader == null || mHeader.isEmpty()) initSetting(ApplicationNiupp.getInstance());
        return mHeader;
    }

    public static void clearData() {
        mSelfInfo = null;
        settingNull = true;
        if (mHeader != null) mHeader.clear();
        if (userSharedPreference != null) userSharedPreference.edit().clear().apply();
    }

    private static void saveUserSettings() {
        settingNull = false;
        // initSettings parses this string as JSON into a SelfBean, so toString must keep producing
        // JSON that the constructor accepts.
        userSharedPreference.edit().putString(USER_INFO_DATA, mSelfInfo.toString()).apply();
    }

    /**
     * A missing entry or a parse failure sets settingNull and leaves mSelfInfo as it was.
     */
    private static void initSettings() {
        String jsonString = userSharedPreference.getString(USER_INFO_DATA, null);
        if (jsonString != null) {
            try {
                JSONObject jo = new JSONObject(jsonString);
                mSelfInfo = new SelfBean(jo);
            } catch (JSONException e) {
                e.printStackTrace();
                settingNull = true;
            }

        } else {
            settingNull = true;
        }

        if (mDeviceName == null) mDeviceName = "Android " + Build.VERSION.RELEASE;

        String access = null;
        if (mSelfInfo != null) access = mSelfInfo.getAccessToken();
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersionName = pkg.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionName = "null";
            e.printStackTrace();
        }
        // Produces a value like "Android 13;2.1.0". It overwrites any device entry that
        // setAccessToken set.
        String deviceAndPackage = mDeviceName + ";" + mVersionName;
        mHeader.put(HEADER_DEVICE, deviceAndPackage);
        // A user without a token still sets settingNull. Any token entry already in the map is not
        // removed.
        if (access != null && !access.isEmpty()) {
            mHeader.put(HEADER_ACCESS_TOKEN, access);
        } else settingNull = true;

    }
}
