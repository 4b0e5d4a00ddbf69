/*
 * Screen opened by an ACTION_VIEW intent to upload the viewed file. It shows the file's name and a
 * PPT or PDF icon, and its progress button sends the file to the upload endpoint. Without an
 * access token it asks the user to log in, starting ActivityLogin for result with request code 1
 * and fromactivity "uploadPpt". A RESULT_OK, whether from login or forwarded from register, clears
 * notLogin and rebuilds the view. Upload progress is turned into a percentage and posted through
 * mHandler as what 1 with the percent in arg1; reaching 100 closes the screen a second later.
 */
package com.obrozo.ziyoufang.niupp.begin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.net.CustomMultipartEntity;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

public class ActivityUploadPpt extends AppCompatActivity implements ActivityString {


    /**
     * Path from the intent data; stays null when the screen was not opened with ACTION_VIEW or the
     * intent carried no data.
     */
    private String filename;
    private Runnable uploadRunnable;
    private Handler mHandler;

    private TextView fileTextView;
    private ImageView imageView;
    private CircularProgressButton uploadButton;

    /**
     * True while no access token was found; the upload button then repeats the login prompt
     * instead of uploading.
     */
    private boolean notLogin = false;

    @Override
    protected void onCreate(Bundle bundle){

        super.onCreate(bundle);
        setContentView(R.layout.activity_upload_ppt);

        findView();

        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                uploadButton.setProgress(msg.arg1);
                // Any arg1 of 100 or more closes the screen after 1000 ms; the failure value -1
                // stays below it, so the screen stays open.
                if (msg.arg1>=100){
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                             finish();
                        }
                    },1000);
                }
            }
        };

        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())){
            Uri uri = intent.getData();
            filename = uri != null ? uri.getPath() : null;
        }
        // Settings is initialised with the application before the token is read.
        Settings.initSetting(getApplication());
        if (Settings.getAccessToken() == null){
            notLogin = true;
            alertLogin();
        }

        setView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one alertLogin starts the login screen with.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            notLogin = false;
            // setView runs again so the upload button gets a fresh listener now that notLogin is
            // false.
            setView();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (mHandler != null) {
            // Only what=1 messages are sent to this handler, so this removes every pending
            // progress update.
            mHandler.removeMessages(1);
        }
        mHandler = null;

        NIUHttpRequest.stop(uploadRunnable);
        uploadRunnable = null;
    }

    private void findView(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolBar(toolbar);

        fileTextView = (TextView) findViewById(R.id.file_name);
        imageView = (ImageView) findViewById(R.id.image);
        uploadButton = (CircularProgressButton) findViewById(R.id.upload_button);
    }

    private void setView(){
        uploadButton.setIndeterminateProgressMode(false);
        // A path without a slash or a dot leaves FileBean empty, so the shown name is null and
        // type is null.
        FileBean fileBean = new FileBean(filename);
        fileTextView.setText(fileBean.getFilename());
        FILE_TYPE type = fileBean.getType();
        // With no recognised type no click listener is attached, so the button does nothing.
        if (type != null){
            switch (type){
                case PPT:
                    imageView.setImageResource(R.drawable.ppt);
                    break;
                case PDF:
                    imageView.setImageResource(R.drawable.pdf);
                    break;
            }
            // The size is read once here and scales every later progress report.
            final long size = FileUtils.getInstance().getSize(filename);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notLogin){
                        alertLogin();
                    }else {
                        uploadButton.setProgress(0);
                        uploadRunnable = NIUHttpRequest.uploadFile("https://api.service.example/api/ppt/uploadPpt", filename,
                                new CustomMultipartEntity.ProgressListener() {
                                    @Override
                                    public void transferred(int num) {
                                        // Example: 512000 bytes sent of 1024000 gives rate 0.5 and
                                        // counts 50; the cast truncates, so 99.9 percent shows as
                                        // 99.
                                        float rate = (float) num / size;
                                        int counts = (int) (100 * rate);
                                        // null: the screen is destroyed, mHandler is gone.
                                        Handler handler = mHandler;
                                        if (handler == null) return;
                                        Message m = handler.obtainMessage(1, counts, 0);
                                        m.sendToTarget();
                                    }
                                }, new NIUHttpRequest.RequestListener() {
                                    @Override
                                    public void requestSuccess(Object json) {
                                        // Success always posts 100 regardless of the last reported
                                        // progress, which also starts the delayed finish.
                                        Handler handler = mHandler;
                                        if (handler == null) return;
                                        Message m = handler.obtainMessage(1, 100, 0);
                                        m.sendToTarget();
                                    }

                                    @Override
                                    public void requestFail(ErrorInfo errorInfo) {
                                        // null: the upload was stopped in onDestroy, mHandler is gone.
                                        Handler handler = mHandler;
                                        // A null errorInfo is ignored entirely, so neither the -1
                                        // progress nor the toast appears.
                                        if (errorInfo == null || handler == null) return;
                                        Message m = handler.obtainMessage(1, -1, 0);
                                        m.sendToTarget();
                                        ActivityUITool.makeToast(ActivityUploadPpt.this, errorInfo.getErrorInfo());
                                    }
                                });
                    }
                }
            });
        }

    }

    private void alertLogin(){
        ActivityUITool.appearNppAlert(this, null, getString(R.string.please_login), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityUploadPpt.this, ActivityLogin.class);
                i.putExtra("fromactivity", "uploadPpt");
                startActivityForResult(i, 1);
            }
        });
    }

    private void setToolBar(Toolbar toolbar){
        toolbar.setTitle("文件预览");
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Elevation is set only on Lollipop (API 21) and later.
        if (actionBar!=null && Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
            actionBar.setElevation(25);
        }
    }

    enum FILE_TYPE{
        PPT("ppt"), PDF("pdf");

        private String suffix;

        FILE_TYPE(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public String toString() {
            return this.suffix;
        }

        /**
         * Matching uses contains on the lowercased suffix, so "PPTX" maps to PPT. PPT is tested
         * before PDF, and any other suffix, an empty one or null gives null.
         */
        public static FILE_TYPE parse(String type){
            if (type != null && !type.isEmpty()){
                if(type.toLowerCase().contains(PPT.toString())){
                    return PPT;
                }else if (type.toLowerCase().contains(PDF.toString())){
                    return PDF;
                }
            }
            return null;
        }
    }

    private class FileBean{
        private String suffix;
        private String filename;

        public FileBean(String path){
            processFilename(path);
        }

        private void processFilename(String filename){
            // Both fields stay null unless the path has a slash and a dot. Example:
            // "/sdcard/docs/talk.pptx" gives suffix "pptx" and filename "talk.pptx".
            if (filename != null && !filename.isEmpty() && filename.contains("/") && filename.contains(".")){
                this.suffix = filename.substring(filename.lastIndexOf(".")+1);
                this.filename = filename.substring(filename.lastIndexOf("/")+1);
                Log.d("xfy","suffix:"+suffix+" filename: "+this.filename);
            }
        }

        public String getFilename(){
            return filename;
        }

        public String getSuffix(){
            return suffix;
        }

        public FILE_TYPE getType(){
            return FILE_TYPE.parse(getSuffix());
        }
    }
}
