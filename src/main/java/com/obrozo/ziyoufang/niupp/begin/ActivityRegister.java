/*
 * Registration screen. The user requests an SMS verification code for a phone number, then enters
 * a password, its confirmation and the code. The register button checks these locally before
 * posting them. On success, the returned user data plus the phone number and password are stored
 * in Settings and a chosen avatar is uploaded. A finish_action broadcast naming ActivityLogin is
 * then sent. The screen either returns RESULT_OK or opens the main screen, depending on the
 * fromactivity extra forwarded from login. The avatar comes back through onActivityResult as a
 * file path and is displayed via uiHandler. Both request handles are stopped in onDestroy.
 */
package com.obrozo.ziyoufang.niupp.begin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.niupp.SmsReceiver;
import com.obrozo.ziyoufang.utils.CommonCode;
import com.obrozo.ziyoufang.utils.FileString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.dialog.DialogWebView;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.net.CustomMultipartEntity;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.GetIdCodeButtonController;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityRegister extends BaseActivity implements NetString, FileString, CommonCode, View.OnClickListener {

    private static final String ID_CODE = "code";
    /**
     * Message code uiHandler uses to show the picked avatar; onDestroy removes pending messages
     * with this code.
     */
    private static final int CHANGE_CAMERA_BUTTON_BACK = 34;

    private EditText phoneNumTv;
    private EditText passwordTv;
    private EditText confirmPswTv;
    private EditText identifyEdit;
    private TextView getIdCodeBtn;
    private SimpleDraweeView cameraButton;

    private SmsReceiver receiver;

    private GetIdCodeButtonController controller;

    /**
     * Set by sendIdCode to the number the code was sent to; registerOnline reads the input field
     * only while this is still null.
     */
    private String phoneNum;
    /**
     * Local file path of the picked avatar, or null when none is held; uiHandler shows it and
     * registerOnline uploads it.
     */
    private String userHeaderUrl;

    private Runnable sendCodeRunnable;
    private Runnable registerRunnable;

    private boolean finishWithResult = false;

    /**
     * Phone number key shared by the send-code request and the register request.
     */
    private static final String SEND_ID_KEY = "phoneNumber";

    private final Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case CHANGE_CAMERA_BUTTON_BACK:
                    cameraButton.setImageURI(Uri.parse("file://"+userHeaderUrl));
                    break;
            }
        }
    };

    @Override
    public String getActivityName() {
        return "ActivityRegister";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fresco.initialize(this);
        setContentView(R.layout.activity_register);
        Settings.setAccessToken("");

        findView();
        setView();

        // Created after findView because it is given the code button and the phone field, which
        // must already be looked up.
        controller = new GetIdCodeButtonController(this,getIdCodeBtn,phoneNumTv,this);

        Intent intent = getIntent();
        // Same result-mode rule as the login screen; the extra arrives here because login forwards
        // it.
        if (intent != null && "uploadPpt".equals(intent.getStringExtra("fromactivity"))){
            finishWithResult = true;
        }
        registerSmsReceiver();
    }


    @Override
    public void onClick(View v) {
        if (ControlLimit.controlTooFast()) return;

        switch (v.getId()) {
            case R.id.user_header:
                // The picked image comes back through onActivityResult.
                ActivityUITool.getPhotoByCameraOrGallery(this, "user_header_img.png");
                break;
            case R.id.send_id_code_button:
                sendIdCode();
                break;
            case R.id.register_button:
                register();
                break;
            case R.id.agreement:
                DialogWebView dialogWebView = new DialogWebView().withUrl(ApplicationNiupp.getInstance().getAgreement());
                dialogWebView.show(getFragmentManager(), null);
                break;
        }
    }

    private void findView() {
        getIdCodeBtn = (TextView) findViewById(R.id.send_id_code_button);
        cameraButton = (SimpleDraweeView) findViewById(R.id.user_header);
        identifyEdit = (EditText) findViewById(R.id.id_code);
        phoneNumTv = (EditText) findViewById(R.id.user_name);
        passwordTv = (EditText) findViewById(R.id.password);
        confirmPswTv = (EditText) findViewById(R.id.password_confirm);

    }

    private void setView() {
        findViewById(R.id.agreement).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        setLeftImageVisible(true);
        setBackOnPressLeft();
        setCenterTextVisible(true);
        setCenterText(getString(R.string.register));
    }

    private void registerSmsReceiver() {
        //Register broadcast receiver to receive ID code from server.
        receiver = new SmsReceiver(this, identifyEdit);
    }

    private String checkPassword(){
        String password = passwordTv.getText().toString();
        String confirm = confirmPswTv.getText().toString();
        // An empty password or one shorter than PASSWORD_NUMS is rejected before the confirmation
        // is compared, so at most one alert shows; null tells register() to stop.
        if (password.isEmpty() || password.length() < PASSWORD_NUMS){
            alert(R.string.password_not_valid);
            password = null;
        }else if (!confirm.equals(password)){
            alert(R.string.confirm_password_valid);
            password = null;
        }
        return password;
    }

    private String checkIdCode(){
        String idCode = identifyEdit.getText().toString();
        // Fewer than six characters is rejected. For example, "12345" gives an alert and null,
        // while any code of six or more characters is returned unchanged.
        if (idCode.length()<6){
            alert(R.string.id_code_valid);
            idCode = null;
        }
        return idCode;
    }

    private void registerOnline(final String password, String idCode){
        ActivityUITool.appearProgressDialog(this, "请稍后...");

        Map<String, String> params = new HashMap<>();
        params.put(ID_CODE, idCode);
        // If a code was requested, phoneNum already holds that number, so later edits to the field
        // don't change which number registers; otherwise the field's current text is used.
        if (phoneNum == null){phoneNum = phoneNumTv.getText().toString();}
        params.put(SEND_ID_KEY, phoneNum);
        params.put("newPassword", password);

        registerRunnable = NIUHttpRequest.post("https://api.service.example/api/register/validateVCAndUpdatePasswordForRegister", params, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                if (json instanceof JSONObject) {
                    JSONObject jo = (JSONObject) json;
                    SelfBean selfBean = new SelfBean(jo);
                    selfBean.setUsername(phoneNum);
                    selfBean.setPassword(password);
                    Settings.putUserInfo(selfBean);
                    // The avatar upload is started without waiting for it; its outcome only
                    // surfaces as an alert on failure.
                    if (userHeaderUrl != null){
                        uploadImage("user/updateHeader", userHeaderUrl);
                    }
                    Intent intent = new Intent("finish_action");
                    intent.putExtra("class","ActivityLogin");
                    sendBroadcast(intent);
                    // In result mode the RESULT_OK goes to the screen whose result target login
                    // forwarded, not to login.
                    if (finishWithResult){
                        setResult(Activity.RESULT_OK);
                        finish();
                    }else {
                        ActivityUITool.startMainActivity(ActivityRegister.this, ActivityMain.TAB_TYPE.CONTROLER);
                    }
                } else {
                    alert(getString(R.string.wrong_data));
                }
                ActivityUITool.disappearProgressDialog();
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
                ActivityUITool.disappearProgressDialog();
            }
        });
    }

    private void register() {
        // Checks run password first, then code, and the request is sent only when both return
        // non-null.
        String password = checkPassword();
        if (password != null){
            String idCode = checkIdCode();
            if (idCode != null) {
                registerOnline(password, idCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each return overwrites the stored path; a null return clears it, so no avatar will be
        // uploaded, while the image already shown stays.
        userHeaderUrl = ActivityUITool.onActivityResult(requestCode, resultCode, data);
        if (userHeaderUrl != null) {
            uiHandler.sendEmptyMessage(CHANGE_CAMERA_BUTTON_BACK);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        NIUHttpRequest.stop(sendCodeRunnable);
        NIUHttpRequest.stop(registerRunnable);
        sendCodeRunnable = null;
        registerRunnable = null;
        // Drops a pending avatar-display message so it cannot touch the view after destruction.
        uiHandler.removeMessages(CHANGE_CAMERA_BUTTON_BACK);
        unregisterReceiver(receiver);
    }

    private void sendIdCode() {
        // Stored before the request so registerOnline later uses the number the code went to.
        phoneNum = phoneNumTv.getText().toString();

        Map<String, String> param = new HashMap<>();
        param.put(SEND_ID_KEY, phoneNum);

        sendCodeRunnable = NIUHttpRequest.post("https://api.service.example/api/register/sendVerificationCodeForRegister", param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                if (receiver != null){
                    // The send time reaches the SmsReceiver only after the server accepted the
                    // request.
                    receiver.setSendTime(System.currentTimeMillis());
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
                // On failure the controller re-enables the code button so the user can ask again.
                controller.setButtonEnable();
            }
        });
    }

    private void uploadImage(String update_url, String filePath) {
        // A null or empty path means there is nothing to upload.
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        // The update path is appended to the API base; progress reports are ignored here.
        NIUHttpRequest.uploadFileInThread("https://api.service.example/api/" +update_url, filePath, new CustomMultipartEntity.ProgressListener() {
            @Override
            public void transferred(int num) {
            }
        }, new NIUHttpRequest.RequestListener() {
                    @Override
                    public void requestSuccess(Object json) {
                    }

                    @Override
                    public void requestFail(ErrorInfo errorInfo) {
                        alert(errorInfo);
                    }
                });
    }
}
