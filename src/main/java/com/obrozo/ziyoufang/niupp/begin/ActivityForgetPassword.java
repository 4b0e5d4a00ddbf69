/*
 * Password-reset screen that works in two network steps. The send-code button posts the phone
 * number; on success the send time is recorded on the SmsReceiver, and on failure an alert is
 * shown and the button controller re-enables the button. The find button checks the new password
 * and then the code, and only then posts code, phone and password. A successful reset saves the
 * returned user info, broadcasts to close the login screen, and then either returns RESULT_OK to
 * its caller or opens the main screen on the user tab. Both requests are kept in runnables so
 * onDestroy can stop them.
 */
package com.obrozo.ziyoufang.niupp.begin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.niupp.SmsReceiver;
import com.obrozo.ziyoufang.utils.CommonCode;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.GetIdCodeButtonController;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityForgetPassword extends BaseActivity implements View.OnClickListener, NetString, CommonCode {

    /**
     * Request parameter names; "phoneNumber" is also written literally in findPasswordOnline.
     */
    private static final String SEND_ID_KEY = "phoneNumber";
    private static final String ID_CODE = "code";
    private EditText phoneNumText, idCodeText, newPasswordText, confirmPasswordText;
    private TextView sendIdCodeButton;

    private GetIdCodeButtonController controller;

    private SmsReceiver receiver;

    /**
     * Slot 0 holds the send-code request and slot 1 the reset request; a new request overwrites
     * its slot, and onDestroy stops both.
     */
    private Runnable[] runnables = new Runnable[2];

    /**
     * Set when a code is requested, so the reset sends the number the code went to even if the
     * field was edited later.
     */
    private String phoneNum;

    /**
     * True only when the intent's "fromactivity" extra is "uploadPpt"; the reset then ends with
     * setResult instead of opening the main screen.
     */
    private boolean finishWithResult = false;

    @Override
    public String getActivityName() {
        return "ActivityForgetPassword";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_forget_password);
        findView();
        setView();
        controller = new GetIdCodeButtonController(this, sendIdCodeButton, phoneNumText, this);
        Intent intent = getIntent();
        if (intent != null && ("uploadPpt").equals(intent.getStringExtra("fromactivity"))) {
            finishWithResult = true;
        }
        // Created after findView because it is given idCodeText; it is unregistered in onDestroy.
        receiver = new SmsReceiver(this, idCodeText);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_id_code_button:
                sendIdCode();
                break;
            case R.id.find_button:
                findPassword();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // BaseActivity's onDestroy only unregisters its own finish receiver, so this SMS receiver
        // is unregistered separately here.
        unregisterReceiver(receiver);
        for (Runnable runnable : runnables) {
            NIUHttpRequest.stop(runnable);
        }
        runnables = null;
    }

    private void findView() {
        phoneNumText = (EditText) findViewById(R.id.user_name);
        idCodeText = (EditText) findViewById(R.id.id_code);
        newPasswordText = (EditText) findViewById(R.id.password);
        confirmPasswordText = (EditText) findViewById(R.id.password_confirm);
        sendIdCodeButton = (TextView) findViewById(R.id.send_id_code_button);
    }

    private void setView() {
        findViewById(R.id.find_button).setOnClickListener(this);
        setLeftImageVisible(true);
        setBackOnPressLeft();
        setCenterTextVisible(true);
        setCenterText(getString(R.string.forget_password));
    }

    private String checkPassword() {
        String newPasswrod = newPasswordText.getText().toString();
        String comfirmPassword = confirmPasswordText.getText().toString();
        // Returns null after showing an alert when the password is empty, shorter than
        // PASSWORD_NUMS or different from the confirmation.
        if (newPasswrod.isEmpty() || newPasswrod.length() < PASSWORD_NUMS) {
            alert(R.string.password_not_valid);
            newPasswrod = null;
        } else if (!comfirmPassword.equals(newPasswrod)) {
            alert(R.string.confirm_password_valid);
            newPasswrod = null;
        }
        return newPasswrod;
    }

    private String checkIdCode() {
        String idCode = idCodeText.getText().toString();
        // Only the length is checked: "12345" has 5 characters and is rejected, while any 6 or
        // more characters pass.
        if (idCode.length() < 6) {
            alert(R.string.id_code_valid);
            idCode = null;
        }
        return idCode;
    }

    private void findPasswordOnline(final String password, String idCode) {
        ActivityUITool.appearProgressDialog(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put(ID_CODE, idCode);
        // Falls back to the field only when no code was requested on this screen.
        if (phoneNum == null) {
            phoneNum = phoneNumText.getText().toString();
        }
        params.put("phoneNumber", phoneNum);
        params.put("newPassword", password);
        runnables[1] = NIUHttpRequest.post("https://api.service.example/api/login/validateVCAndUpdatePasswordForForgetPassword",
                params, new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                        // A success reply that is not a JSONObject is reported as wrong data.
                        if (json instanceof JSONObject) {
                            JSONObject jo = (JSONObject) json;
                            SelfBean selfBean = new SelfBean(jo);
                            selfBean.setPassword(password);
                            selfBean.setUsername(phoneNum);
                            Settings.putUserInfo(selfBean);

                            // 关闭登录页面
                            Intent intent = new Intent("finish_action");
                            // Received by BaseActivity's receiver in the screen whose
                            // getActivityName() is "ActivityLogin", which finishes it.
                            intent.putExtra("class", "ActivityLogin");
                            sendBroadcast(intent);

                            if (finishWithResult) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ActivityUITool.startMainActivity(ActivityForgetPassword.this, ActivityMain.TAB_TYPE.USER);
                            }
                        } else {
                            alert(getString(R.string.wrong_data));
                        }
                        // The progress dialog opened in findPasswordOnline is closed on every
                        // path, both success and failure.
                        ActivityUITool.disappearProgressDialog();
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        alert(errorInfo);
                        ActivityUITool.disappearProgressDialog();
                    }
                });
    }

    /**
     * Password checks run first, so the code is validated only after the password passes; either
     * failure stops before any request.
     */
    private void findPassword() {
        String password = checkPassword();
        if (password == null) {
            return;
        }

        String idCode = checkIdCode();
        if (idCode == null) {
            return;
        }

        findPasswordOnline(password, idCode);
    }

    private void sendIdCode() {
        phoneNum = phoneNumText.getText().toString();
        Map<String, String> param = new HashMap<String, String>();
        param.put(SEND_ID_KEY, phoneNum);
        runnables[0] = NIUHttpRequest.post("https://api.service.example/api/login/sendVerificationCodeForForgetPassword", param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                if (receiver != null) {
                    // Null-checked because onCreate creates the receiver only after the controller
                    // is set up.
                    receiver.setSendTime(System.currentTimeMillis());
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
                // Lets the user request a code again after a failed send.
                controller.setButtonEnable();
            }
        });
    }

}
