/*
 * Keeps a username-to-header-URL map in the private SharedPreferences file "header_data".
 * saveUserHeader stores the current user's URL taken from Settings, and getUserHeaderLink looks it
 * up later by username.
 */
package com.obrozo.ziyoufang.utils.file;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.other.Settings;

public class UserHeaderUtils {
    private static final String HEADER_DATA = "header_data";

    public static void saveUserHeader(Context context) {
        SelfBean userBean = Settings.getUserInfo();
        if (userBean != null) {
            String header = userBean.getHeaderUrl();
            SharedPreferences sharedPreferences = context.getSharedPreferences(HEADER_DATA, Context.MODE_PRIVATE);
            // apply writes to disk in the background. A later getString on the same preferences
            // still sees the new value at once.
            sharedPreferences.edit().putString(userBean.getUsername(), header).apply();
        }
    }

    /**
     * Returns null for a null or empty username, or when no URL was stored for it.
     */
    public static String getUserHeaderLink(Context context, String username) {
        String link = null;
        if (username != null && !username.isEmpty()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(HEADER_DATA, Context.MODE_PRIVATE);
            link = sharedPreferences.getString(username, null);
        }
        return link;
    }
}
