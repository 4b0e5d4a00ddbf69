/*
 * Lets the signed-in user change their password. Save runs checkAndUpdate, which reads the three
 * fields into oldPass and newPass and checks them locally. Only when every check passes does it
 * call updateOnline, which posts both values and keeps the returned handle in changePswRunnable so
 * onDestroy can pass it to NIUHttpRequest.stop. On success, an alert whose button closes the
 * activity is shown, and the new password is written into the stored user info.
 */
package com.obrozo.ziyoufang.niupp.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.CommonCode;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.HashMap;

public class ActivityChangePassword extends BaseActivity implements NetString, CommonCode, View.OnClickListener {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    /**
     * Holds the handle returned by NIUHttpRequest.post. It stays null until a save passes
     * validation.
     */
    private Runnable changePswRunnable;

    /**
     * These are fields rather than locals because the success callback still reads newPass after
     * the request returns.
     */
    private String oldPass;
    private String newPass;

    @Override
    public String getActivityName() {
        return "ActivityChangePassword";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);

        setLeftImageVisible(true);
        setLeftOnClickListener(this);

        setCenterText(getString(R.string.setting_change_password));
        oldPassword = (EditText) findViewById(R.id.old_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        confirmPassword = (EditText) findViewById(R.id.confirm_new_password);

        findViewById(R.id.save_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NIUHttpRequest.stop(changePswRunnable);
    }

    private void updateOnline() {
        HashMap<String, String> paramPairs = new HashMap<>();
        paramPairs.put("originalPassword", oldPass);
        paramPairs.put("newPassword", newPass);

        changePswRunnable = NIUHttpRequest.post("https://api.app.example/api/user/updatePassword",
                        paramPairs, new NIUHttpRequest.RequestListener() {

                     @Override
                     public void requestFail(ErrorInfo errorInfo) {
                       // A failure is shown through the base class alert with the ErrorInfo as
                       // given, and the three fields keep their contents for another try.
                       alert(errorInfo);
                     }

                     @Override
                     public void requestSuccess(Object object) {
                          ActivityUITool.appearNppAlert(ActivityChangePassword.this, null,
                                          getString(R.string.change_psw_success), null, new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                         ActivityUITool.disappearNppAlert();
                                         finish();
                                       }
                                  });
                          // The stored user info changes only in the success callback, so a failed
                          // request never touches the saved password.
                          Settings.getUserInfo().setPassword(newPass);
                     }
                });
    }

    private void checkAndUpdate() {
        oldPass = oldPassword.getText().toString();
        newPass = newPassword.getText().toString();
        String confirmPass = confirmPassword.getText().toString();
        // The checks run in a fixed order, and the first one that fails shows its alert and stops:
        // the length against PASSWORD_NUMS, then the confirmation match, then a non-empty old
        // password. For example, a long enough new password whose confirmation differs by one
        // character gets the mismatch alert even when the old field is empty.
        if (newPass.length() < PASSWORD_NUMS) {
            makeAlertTooShort();
            return;
        }
        if (!confirmPass.equals(newPass)) {
            makeAlert();
            return;
        }
        if (oldPass.isEmpty()) {
            makeAlertNoOld();
            return;
        }
        updateOnline();
    }

    private void makeAlert() {
        alert(R.string.confirm_password_valid);
    }

    private void makeAlertNoOld() {
        alert(R.string.alert_null_password);
    }

    private void makeAlertTooShort() {
        alert(R.string.password_not_valid);
    }

    @Override
    public void onClick(View v) {
        // The back arrow and Cancel both leave through onBackPressed. Only Save starts the checks.
        switch (v.getId()) {
            case R.id.action_bar_left_image:
                onBackPressed();
                break;
            case R.id.save_button:
                checkAndUpdate();
                break;
            case R.id.cancel_button:
                onBackPressed();
                break;
        }
    }
}
