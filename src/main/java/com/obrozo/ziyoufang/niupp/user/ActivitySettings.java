/*
 * Hosts the settings screen. One onClick handles every row and button, while the keep-awake switch
 * and the version label are wired directly in onCreate. The rows open the change-password screen,
 * a feedback dialog that posts to the server, an about page in a web view dialog, or an image
 * dialog for sharing the app download URL. Logout ends the session, clears stored data, closes the
 * main activity and starts login.
 */
package com.obrozo.ziyoufang.niupp.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.dialog.DialogEdit;
import com.obrozo.ziyoufang.utils.dialog.DialogImageView;
import com.obrozo.ziyoufang.utils.dialog.DialogWebView;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.SelectView;
import com.obrozo.ziyoufang.view.swipe.SlideSwitch;

import java.util.HashMap;
import java.util.Map;

public class ActivitySettings extends BaseActivity implements NetString, View.OnClickListener {

     @Override
     public String getActivityName() {
       return "ActivitySettings";
     }

     @Override
     protected void onCreate(Bundle onSaveInstance) {
          super.onCreate(onSaveInstance);
          setContentView(R.layout.activity_settings);
          setLeftImageVisible(true);
          setLeftOnClickListener(this);
          setCenterText(getString(R.string.user_setting));
          findViewById(R.id.logout_button).setOnClickListener(this);
          findViewById(R.id.change_password)
                          .setOnClickListener(this);
          findViewById(R.id.feed_back)
                          .setOnClickListener(this);
          findViewById(R.id.about_us)
                          .setOnClickListener(this);
          findViewById(R.id.share_app).setOnClickListener(this);

          // The switch starts from the stored keep-awake setting, and every toggle is written
          // straight back through Settings, so there is no separate save step.
          SlideSwitch slideSwitch = (SlideSwitch)findViewById(R.id.lock_switch);
          slideSwitch.setState(Settings.keepAwakeWhenControl());
          slideSwitch.setSlideListener(new SlideSwitch.SlideListener() {
               @Override
               public void stateChange(boolean state) {
                    Settings.setKeepAwakeWhenControl(state);
               }
          });

          SelectView versionView = (SelectView)findViewById(R.id.version);
          versionView.setCenterText(Settings.getVersionName());
     }

     @Override
     public void onClick(View view) {
          // A click is dropped whenever ControlLimit.controlTooFast() returns true, before any
          // case below runs.
          if (ControlLimit.controlTooFast()) {
            return;
          }
          switch (view.getId()) {
               // The left image and the left text of the action bar both go back.
               case R.id.action_bar_left_image :
               case R.id.action_bar_left_text:
                    onBackPressed();
                    break;
               case R.id.change_password: {
                 Intent i = new Intent(this, ActivityChangePassword.class);
                 startActivity(i);
                 break;
               }
               case R.id.feed_back :
                    feedBack();
                    break;
               case R.id.about_us:
                 openWebView(ApplicationNiupp.getInstance().getAboutUs());
                 break;
               case R.id.share_app:
                    shareApp();
                    break;
               case R.id.logout_button:
                 // The order matters: the session is logged out and stored data is cleared before
                 // login starts. The static ActivityMain.mainActivity is finished if it is still
                 // alive, then set to null so the static field no longer refers to it.
                 NIUHttpRequest.logout();
                 Settings.clearData();
                 if (ActivityMain.mainActivity != null && !ActivityMain.mainActivity.isFinishing()) {
                      ActivityMain.mainActivity.finish();
                 }
                 ActivityMain.mainActivity = null;
                 ActivityUITool.startLogin(this);
                 break;
          }
     }

     private void feedBack() {
          // The dialog is final so its own listener can dismiss the same instance.
          final DialogEdit editDialog = new DialogEdit(this);
          editDialog.setOnButtonClickListener(new DialogEdit.onEditButtonClickListener() {
               @Override
               public void ok(String content) {
                    // The dialog is dismissed before the request is sent. A new dialog is built on
                    // every feedBack call, so the typed text survives only in the params map.
                    editDialog.dismiss();

                    // Besides the text, each report carries the fixed type USER_FEEDBACK plus the
                    // platform and version name from Settings.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("content", content);
                    params.put("type", "USER_FEEDBACK");
                    params.put("platform", Settings.getPlatform());
                    params.put("version", Settings.getVersionName());

                    NIUHttpRequest.post("http://api.app.example/api/user/feedback", params,
                                    new NIUHttpRequest.RequestListener() {
                         @Override
                         public void requestFail(ErrorInfo errorInfo) {
                           alert(errorInfo);
                         }

                         @Override
                         public void requestSuccess(Object object) {
                           // The reply object is not read, and any success shows the same thanks
                           // message.
                           alert(getString(R.string.call_back_success));
                         }
                    });
               }

               @Override
               public void cancel() {
                    editDialog.dismiss();
               }
          });
          editDialog.setTitle(getString(R.string.please_tucao));
          editDialog.show();
     }

     /**
      * A fresh DialogWebView is created on every call and shown with no fragment tag.
      */
     private void openWebView(String url) {
          DialogWebView dialogWebView = new DialogWebView();
          dialogWebView.withUrl(url).show(getFragmentManager(), null);
     }

     private void shareApp() {
          // The shared content is the download URL from the application instance, shown by
          // DialogImageView.
          DialogImageView dialogImageView = new DialogImageView();
          dialogImageView.withUrl(ApplicationNiupp.getInstance().getAppDownloadUrl())
                          .show(getFragmentManager(), null);
     }
}
