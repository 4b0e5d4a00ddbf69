/*
 * Login screen. Each edit to the user name field triggers a new avatar lookup. All buttons go
 * through one click handler. The login button posts the account and password, stores the returned
 * user data in Settings, and then either returns RESULT_OK to its caller or opens the main screen.
 * onCreate decides which of those two endings applies from the fromactivity extra. The same extra,
 * together with FLAG_ACTIVITY_FORWARD_RESULT, is passed on to the register and forgot-password
 * screens so they can answer the original caller instead.
 */
package com.obrozo.ziyoufang.niupp.begin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ActivityMain;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.SelfBean;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.file.UserHeaderUtils;
import com.obrozo.ziyoufang.utils.net.CheckUpdateUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityLogin extends BaseActivity implements NetString, View.OnClickListener {

    private EditText userNameTV;
    private EditText userPswTV;
    private SimpleDraweeView userHeader;
    /**
     * Records which of the two password input types togleShowPass last applied; false means the
     * field still masks the text.
     */
    private boolean showPass = false;

    /**
     * Set only when the screen was opened with fromactivity "uploadPpt"; then a successful login
     * ends with setResult(RESULT_OK) and finish instead of opening the main screen.
     */
    private boolean finishWithResult = false;

    /**
     * Handle returned by NIUHttpRequest.post for the latest login request, overwritten on each
     * attempt and handed to NIUHttpRequest.stop in onDestroy.
     */
    private Runnable runnable;

    @Override
    public String getActivityName() {
        return "ActivityLogin";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView inflates the layout, because the avatar
        // view is a SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_login);
        findView();
        setView();

        Intent intent = getIntent();
        // A missing extra compares unequal to the literal, so only the exact value "uploadPpt"
        // switches to result mode.
        if (intent != null && "uploadPpt".equals(intent.getStringExtra("fromactivity"))){
            finishWithResult = true;
        }

        CheckUpdateUtils.checkAndUpdate(this);
    }

    private void findView() {
        userNameTV = (EditText) findViewById(R.id.user_name);
        userPswTV = (EditText) findViewById(R.id.password);
        userHeader = (SimpleDraweeView) findViewById(R.id.user_header);
    }

    private void setView() {
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);

        userNameTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                String name = text.toString();
                // Runs after every single edit, so the avatar is looked up again for each partial
                // name as the user types.
                showUserHeader(name);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A click that ControlLimit.controlTooFast() rejects is dropped before any button logic
        // runs.
        if (ControlLimit.controlTooFast()) return;

        switch (v.getId()){
            case R.id.login_button:
                login();
                break;
            case R.id.register_button:
                Intent r = new Intent(this, ActivityRegister.class);
                // FLAG_ACTIVITY_FORWARD_RESULT hands this screen's result target to the register
                // screen, so its RESULT_OK reaches whoever started login for result, not this
                // screen.
                r.putExtra("fromactivity", getIntent().getStringExtra("fromactivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(r);
                break;
            case R.id.forget_password:
                Intent f = new Intent(this, ActivityForgetPassword.class);
                // Same forwarding of the extra and result target for the forgot-password screen.
                f.putExtra("fromactivity", getIntent().getStringExtra("fromactivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(f);
                break;
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        NIUHttpRequest.stop(runnable);
        runnable = null;
    }

    private void login() {
        final String username = userNameTV.getText().toString();
        String userPsw = userPswTV.getText().toString();

        // The network check comes before the progress dialog, so an offline attempt only shows the
        // alert and leaves no dialog to dismiss.
        if (!NIUHttpRequest.isNetworkAvailable(this)) {
            ActivityUITool.appearNppAlert(this, null, getString(R.string.terrible_network),null);
            return;
        }

        ActivityUITool.appearProgressDialog(this);

        HashMap<String, String> paramPairs = new HashMap<>();

        paramPairs.put("account", username);        //用户名
        paramPairs.put("password", userPsw);        //密码

        // The listener dismisses the progress dialog on both success and failure; a response that
        // is not a JSONObject is reported as wrong data and nothing is stored.
        runnable = NIUHttpRequest.post("https://api.service.example/api/login", paramPairs,
                                        new NIUHttpRequest.RequestListener() {
                                    @Override
                                    public void requestSuccess(Object json) {
                                        if (json instanceof JSONObject) {
                                            JSONObject jo = (JSONObject) json;
                                            SelfBean selfInfo = new SelfBean(jo);
                                            // The name captured as final before the request is
                                            // what gets saved as the username.
                                            selfInfo.setUsername(username);
                                            Settings.putUserInfo(selfInfo);
                                            if (finishWithResult) {
                                                setResult(Activity.RESULT_OK);
                                                finish();
                                            }else {
                                                ActivityUITool.startMainActivity(ActivityLogin.this, ActivityMain.TAB_TYPE.CONTROLER);
                                            }
                                        } else {
                                            alert(R.string.wrong_data);
                                        }

                                        ActivityUITool.disappearProgressDialog();
                                    }

                                    @Override
                                    public void requestFail(ErrorInfo errorInfo) {
                                        ActivityUITool.disappearProgressDialog();
                                        alert(errorInfo);
                                    }
                                });
    }

    private void showUserHeader(String username){
        String path = UserHeaderUtils.getUserHeaderLink(this, username);
        Log.d("xfy","showUserHeader: "+path);
        // A null link leaves whatever image the view already shows.
        if (path != null){
            userHeader.setImageURI(Uri.parse(path));
        }
    }

    private void togleShowPass()
    {
        int inputType;
        // Example: with showPass false the first call applies the visible-password variation and
        // sets showPass true; the next call restores text class plus password masking.
        if(!showPass) {
            inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT;
        }

        userPswTV.setInputType(inputType);

        showPass = !showPass;
    }


}
