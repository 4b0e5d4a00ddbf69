/*
 * Asks PackageManager whether a fixed package holds the permission a PermissionType stands for;
 * UNKNOWN always gives false without any query.
 */
package com.obrozo.ziyoufang.utils.other;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionCheckUtils {
    private static final String PACKAGE_NAME = "com.obrozo.ziyoufang";

    public static boolean hasPermission(Context context, PermissionType type) {
        boolean flag = false;
        if(type!=PermissionType.UNKNOWN) {
            PackageManager packageManager = context.getPackageManager();
            // The check uses the hard-coded package name rather than the one the context belongs
            // to.
            int permission = packageManager.checkPermission(type.getPermission(), PACKAGE_NAME);
            if(permission == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            }
        }
        return flag;
    }

    public static enum PermissionType {
        UNKNOWN("unknown"),
        RECORD("android.permission.RECORD_AUDIO");

        private String string;

        PermissionType(String s) {
            string = s;
        }

        public String getPermission() {
            return string;
        }
    }
}
