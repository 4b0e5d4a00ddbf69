/*
 * Splash screen. If launched from the launcher while its task already has other activities, it
 * finishes at once. Otherwise, after 2000 ms it opens the guide on the first run of this version
 * on the device, the main screen when settings exist, or the login screen. It also records screen
 * parameters, starts WrapperUtils downloads and checks for a newer version.
 */
package com.obrozo.ziyoufang.niupp.begin;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.js.WrapperUtils;
import com.obrozo.ziyoufang.utils.net.CheckUpdateUtils;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName: ActivityLoad
 * @Description: 加载界面
 */
public class ActivityLoad extends BaseActivity {

    /**
     * Set to the latest instance that passes the relaunch check in onCreate.
     */
    public static ActivityLoad mActivity;

    @Override
    public String getActivityName() {
        return "ActivityLoad";
    }

    @Override
    protected void onCreate(Bundle onSaveInstance) {
        super.onCreate(onSaveInstance);
        // 任务已存在时从桌面再次启动，直接结束
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            // A launcher start carries ACTION_MAIN and CATEGORY_LAUNCHER; other intents that reach
            // a non-root instance continue normally.
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        mActivity = this;
        Fresco.initialize(this);
        setContentView(R.layout.activity_load);
        // 延时后打开下一个页面
        if (Settings.firstRunInDeviceWithVersion()) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread 2000 ms after scheduling, then starts the
                    // next screen and finishes this one.
                    openGuideActivity();
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 2000L);
        } else if (Settings.hasSetting()) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    openMainActivity();
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 2000L);
        } else {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    openLoginActivity();
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 2000L);
        }
        Settings.setScreenParam(this);
        WrapperUtils.getInstance().downloadAll();
        // 检测版本更新
        CheckUpdateUtils.checkVersion();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        finish();
    }

    private void openLoginActivity() {
        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        finish();
    }

    private void openGuideActivity() {
        Intent intent = new Intent(this, ActivityGuide.class);
        // Tells the guide it came from here, so its last page can open the login screen when no
        // settings exist.
        intent.putExtra("parent_name", getActivityName());
        startActivity(intent);
        finish();
    }
}
