/*
 * Handles app updates. checkVersion downloads a version descriptor and stores it on the
 * ApplicationNiupp singleton. checkUpdata compares the local version name against it, and
 * alertDownload shows dialogs that open the APK address. checkVersion has to have stored data
 * before checkUpdata can return true. release stops a pending request through the shared static
 * runnable.
 */
package com.obrozo.ziyoufang.utils.net;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.beans.UpdateData;
import com.obrozo.ziyoufang.utils.dialog.DialogNormal;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CheckUpdateUtils {
    /**
     * Endpoint whose response body is parsed into UpdateData.
     */
    private static final String S3Url = "https://updates.example/download/android_version_v2";

    /**
     * Handed to an ACTION_VIEW intent, so the system chooses which installed app opens the
     * download.
     */
    private static final String ApkUrl = "https://updates.example/download/app.apk";
    /**
     * Handle returned by NIUHttpRequest.get for the latest request; each checkVersion call
     * overwrites it.
     */
    private static Runnable runnable;

    /**
     * 连接s3，更新线上版本
     */
    public static void checkVersion() {
        runnable = NIUHttpRequest.get(S3Url, new NIUHttpRequest.GetDataListener() {
            @Override
            public void requestSuccess(long entityLength, InputStream content) {
                try {
                    ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                    int i;
                    // Reads one byte at a time until read returns -1 at the end of the stream,
                    // buffering the whole body.
                    while ((i = content.read()) != -1) {
                        swapStream.write(i);
                    }
                    // If reading or parsing throws, this is skipped and any earlier stored version
                    // stays in place; requestFail also leaves it unchanged.
                    ApplicationNiupp.getInstance().setOnlineVersion(new UpdateData(swapStream.toString()));
                    swapStream.close();
                } catch (Exception e) {
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
            }
        });
    }

    /**
     * 检查是否要升级
     *
     * @return true 要升级
     */
    public static boolean checkUpdata() {
        String thisVersion = Settings.getVersionName();
        if (thisVersion == null || thisVersion.isEmpty()) {
            return false;
        }
        String[] versions = thisVersion.split("\\.");
        // The local version name needs at least three dot-separated parts, e.g. "1.2.3", or no
        // update is reported.
        if (versions == null || versions.length < 3) {
            return false;
        }

        UpdateData updateData = ApplicationNiupp.getInstance().getOnlineVersion();
        // Update only when online data exists, is valid and is flagged for notification.
        if (updateData != null) {
            if (!updateData.isRightData()) {
                return false;
            }
            if (!updateData.isNotify()) {
                return false;
            }
        } else {
            return false;
        }

        int[] onVersions = ApplicationNiupp.getInstance().getOnlineVersion().getVersions();
        if (onVersions == null || onVersions.length < 3) {
            return false;
        }
        if (versions.length != onVersions.length) {
            return false;
        }
        try {
            // Compares major, minor and patch in order, and the first difference decides; local
            // "1.2.9" against online [1,3,0] returns true at the second part.
            for (int i = 0; i < 3; i++) {
                int onVersion = onVersions[i];
                int localVersion = Integer.parseInt(versions[i]);
                if (onVersion > localVersion) {
                    return true;
                } else if (onVersion < localVersion) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        // The first three parts are equal, so no update.
        return false;
    }

    /**
     * 弹框告诉用户要升级
     */
    public static void alertDownload(final Activity activity) {
        UpdateData data = ApplicationNiupp.getInstance().getOnlineVersion();
        if (data == null) {
            return;
        }
        final boolean forceUpdate = data.isForceUpdate();
        String updateInfo = data.getUpdateInfo();


        ActivityUITool.appearNppDialog(activity,
                activity.getString(R.string.new_version_available),
                updateInfo,
                null,
                activity.getString(R.string.cancle),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doUpdate(activity);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel does something only for a forced update, where it replaces this
                        // dialog with the non-cancelable one.
                        if (forceUpdate) {
                            ActivityUITool.disappearNppDialog();
                            showForceUpdateDialog(activity);
                        }
                    }
                });

    }

    /**
     * 检查是否有更新，有的话提示
     */
    public static void checkAndUpdate(final Activity activity) {
        if (checkUpdata()) {
            alertDownload(activity);
        }
    }

    public static void release() {
        // Stops only a request that is still held, then clears the handle so a later call does
        // nothing.
        if (runnable != null) {
            NIUHttpRequest.stop(runnable);
        }
        runnable = null;
    }

    private static void doUpdate(Activity activity) {
        Uri uri = Uri.parse(ApkUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }


    private static void showForceUpdateDialog(final Activity activity) {
        // Read again from the singleton; reached only through alertDownload, which already checked
        // it is non-null.
        final UpdateData data = ApplicationNiupp.getInstance().getOnlineVersion();
        DialogNormal dialog = new DialogNormal()
                .withCancelable(false)
                .withAnimator(Effectstype.Fadein)
                .withMessage(data.getForceUpdateInfo())
                .withOkButtonText(activity.getString(R.string.do_update))
                .withOkButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doUpdate(activity);
                    }
                })
                .withCancleButtonText(activity.getString(R.string.do_not_update))
                .withCancleButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refusing closes the activity only when the online data asks for it;
                        // otherwise the refusal listener does nothing.
                        if (data.isCloseWhenNotUpdate()) {
                            activity.finish();
                        }
                    }
                });
        dialog.show(activity);
    }
}
