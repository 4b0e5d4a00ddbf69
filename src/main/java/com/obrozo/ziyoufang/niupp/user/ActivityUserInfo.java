/*
 * Edits the signed-in user's profile: avatar, nickname, sex and signature. onCreate finds the
 * views, loads the shared UserBean from Settings into userInfo and draws it, then builds the three
 * dialogs once. Each edit sends one request whose handle sits in its own slot of runnables, so
 * that edit's cancel button can stop it. On success, the callback changes userInfo in place and
 * calls refresh, which redraws the screen from that bean. The avatar goes through the camera or
 * gallery, and onActivityResult then uploads the chosen file with a progress bar.
 */
package com.obrozo.ziyoufang.niupp.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.FileString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.dialog.DialogEdit;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.net.CustomMultipartEntity;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.SelectView;

import java.util.HashMap;

public class ActivityUserInfo extends BaseActivity
                implements View.OnClickListener, NetString,FileString {

    private SimpleDraweeView userHeader;
    private SelectView nickView;
    private SelectView sexView;
    private TextView signatureTV;
    /**
     * This is taken from Settings.getUserInfo(). The setters called on it after a successful
     * request are what refresh later displays.
     */
    private UserBean userInfo;
    private DialogEdit nicknameEditDialog;
    private DialogEdit signatureEditDialog;
    private DialogSuperChoose sexDialog;
    /**
     * There is one request handle per edit: 0 is sex, 1 is avatar, 2 is nickname and 3 is
     * signature. A new request overwrites the handle left in its slot.
     */
    private Runnable[] runnables = new Runnable[4];

    @Override
    public String getActivityName() {
        return "ActivityNewUserInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_user_info);
        // findView must run first because setView attaches listeners to those fields. setView must
        // come before initDialog, which reads userInfo for the dialogs' starting text.
        findView();
        setView();
        initDialog();
    }

    @Override
    public void onClick(View v) {
        if (ControlLimit.controlTooFast()) {
            return;
        }
        switch (v.getId()) {
            case R.id.header_container:
            case R.id.user_header:
              // The container and the avatar image share this case, so a tap on either one starts
              // the camera-or-gallery choice.
              ActivityUITool.getPhotoByCameraOrGallery(this, "user_header_img.png");
              break;
            case R.id.nickname:
                nicknameEditDialog.show();
                break;
            case R.id.user_sex:
                sexDialog.show();
                break;
            case R.id.signature:
                signatureEditDialog.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null path ends here with no upload. Otherwise, the file size is read first, because
        // the upload's progress listener divides by it.
        String selectedImagePath = ActivityUITool.onActivityResult(requestCode,resultCode,data);
        if (selectedImagePath != null) {
          long size = FileUtils.getInstance().getSize(selectedImagePath);
          uploadImage(size, selectedImagePath);
        }
    }

    private void findView() {
        userHeader = (SimpleDraweeView) findViewById(R.id.user_header);
        nickView = (SelectView) findViewById(R.id.nickname);
        sexView = (SelectView) findViewById(R.id.user_sex);
        signatureTV = (TextView) findViewById(R.id.signature);
    }

    private void setView() {
        userInfo = Settings.getUserInfo();

        setLeftImageVisible(true);
        setBackOnPressLeft();

        setCenterText(getString(R.string.edit_user_info));
        setCenterTextVisible(true);

        findViewById(R.id.header_container).setOnClickListener(this);
        nickView.setOnClickListener(this);
        sexView.setOnClickListener(this);
        signatureTV.setOnClickListener(this);
        userHeader.setOnClickListener(this);
        refresh();
    }

    private void initDialog() {
        // The nickname dialog starts from the current nickname and is built with a third argument
        // of 10, which the signature dialog does not get.
        nicknameEditDialog = new DialogEdit(this, userInfo.getNickname(), 10);
        nicknameEditDialog.setOnButtonClickListener(new DialogEdit.onEditButtonClickListener() {
            @Override
            public void ok(String content) {
                // The dialog closes and the text goes to the server. userInfo changes only if that
                // request succeeds.
                nicknameEditDialog.cancel();
                uploadNickName(content);
            }

            @Override
            public void cancel() {
                nicknameEditDialog.cancel();
            }
        });
        nicknameEditDialog.setTitle(getString(R.string.input_nick));

        signatureEditDialog = new DialogEdit(this, userInfo.getSignature());
        signatureEditDialog.setOnButtonClickListener(new DialogEdit.onEditButtonClickListener() {
            @Override
            public void ok(String content) {
                signatureEditDialog.cancel();
                uploadSignature(content);
            }

            @Override
            public void cancel() {
                signatureEditDialog.cancel();
            }
        });
        signatureEditDialog.setTitle(getString(R.string.input_signature));

        // choice index 0 is male (sex 1), index 1 is female (sex 2)
        sexDialog = new DialogSuperChoose.Builder(this).withButtonTexts(
                        new int[] {R.string.sex_man, R.string.sex_woman}).withOnChooseListener(new DialogSuperChoose.OnChooseListener() {
            @Override
            public void onChoose(int which) {
                updateSex(which + 1);
            }
        }).build();

    }

    private void refresh() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Every field is redrawn from userInfo. Any sex value other than 1 shows the
                // sex_woman text, so 0 and 2 look the same.
                userHeader.setImageURI(Uri.parse(userInfo.getHeaderUrl()));
                nickView.setCenterText(userInfo.getNickname());
                sexView.setCenterText(
                                getString(userInfo.getSex() == 1 ? R.string.sex_man
                                                : R.string.sex_woman));
                signatureTV.setText(userInfo.getSignature());
            }
        };
        // On the main thread the update runs at once. From any other thread it is posted with
        // runOnUiThread, because views may only be changed on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }

    private void updateSex(final int sex) {
      // This progress dialog's cancel button stops whatever handle is in runnables[0] at the
      // moment of the click. The 5000 is passed through to ActivityUITool as given.
      ActivityUITool.appearProgressDialogCancleWith(this, 5000, new DialogProgress.OnCancelClickListener() {
        @Override
        public void onClick(View v) {
          NIUHttpRequest.stop(runnables[0]);
        }
      });
        HashMap<String, String> paramPairs = new HashMap<>();
        // The sex code, 1 or 2 from the chooser, is sent as a decimal string.
        paramPairs.put("sex", sex + "");
        runnables[0] = NIUHttpRequest.post("http://api.app.example/api/user/updateSex", paramPairs,
                        new NIUHttpRequest.RequestListener() {

                     @Override
                     public void requestFail(ErrorInfo errorInfo) {
                         ActivityUITool.disappearProgressDialog();
                         alert(errorInfo);
                     }

                     @Override
                     public void requestSuccess(Object object) {
                         ActivityUITool.disappearProgressDialog();
                         // The new sex is stored in userInfo and shown only after the server
                         // accepts it.
                         userInfo.setSex(sex);
                         refresh();
                         alert(getString(R.string.update_sex_success));
                     }
                });
    }

    private void uploadImage(final long size, final String path) {
      ActivityUITool.appearProgressDialogDetermine(this, getString(R.string.uploading), new DialogProgress.OnCancelClickListener() {
        @Override
        public void onClick(View v) {
          NIUHttpRequest.stop(runnables[1]);
        }
      });
        runnables[1] = NIUHttpRequest.uploadFile("http://api.app.example/api/user/updateHeader", path,
                new CustomMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(int num) {
                       // Progress is num over the file size, taken as a whole percent. For
                       // example, num 512 against a size of 2048 gives 0.25, and therefore 25.
                       float rate = (float)num/(float)size;
                       int current = (int)(rate*100);
                      ActivityUITool.refreshProgress(current);
                    }
                }, new NIUHttpRequest.RequestListener() {

               @Override
               public void requestSuccess(Object object) {
                   userInfo.setHeaderUrl("file://" + path);
                   refresh();
                  ActivityUITool.disappearProgress();
               }

               @Override
               public void requestFail(ErrorInfo errorInfo) {
                  ActivityUITool.disappearProgress();

                   // Only UNKNOWN errors have their message replaced by upload_header_fail. Errors
                   // of other types keep the text they carry.
                   if (errorInfo != null && errorInfo.getType() == ErrorInfo.Type.UNKNOWN) {
                     errorInfo.setErrorInfo(R.string.upload_header_fail);
                   }

                   alert(errorInfo);
               }
             });
    }

    private void uploadNickName(final String nick) {
      ActivityUITool.appearProgressDialogCancleWith(this, 5000, new DialogProgress.OnCancelClickListener() {
        @Override
        public void onClick(View v) {
          NIUHttpRequest.stop(runnables[2]);
        }
      });
        HashMap<String, String> paramPairs = new HashMap<>();
        paramPairs.put("nickname", nick);
        runnables[2] = NIUHttpRequest.post("http://api.app.example/api/user/updateNickname",
                        paramPairs, new NIUHttpRequest.RequestListener() {

                     @Override
                     public void requestFail(ErrorInfo errorInfo) {
                         ActivityUITool.disappearProgress();
                         alert(errorInfo);
                     }

                     @Override
                     public void requestSuccess(Object object) {
                         ActivityUITool.disappearProgress();
                         // The nickname is kept in userInfo only on success, and refresh then
                         // redraws every field.
                         userInfo.setNickname(nick);
                         refresh();
                     }
                });
    }

    private void uploadSignature(final String signature) {
      ActivityUITool.appearProgressDialogCancleWith(this, 5000, new DialogProgress.OnCancelClickListener() {
        @Override
        public void onClick(View v) {
          NIUHttpRequest.stop(runnables[3]);
        }
      });
        HashMap<String, String> paramPairs = new HashMap<>();
        paramPairs.put("signature", signature);
        runnables[3] = NIUHttpRequest.post("http://api.app.example/api/user/updateSignature",
                        paramPairs, new NIUHttpRequest.RequestListener() {

                     @Override
                     public void requestFail(ErrorInfo errorInfo) {
                         ActivityUITool.disappearProgress();
                         alert(errorInfo);
                     }

                     @Override
                     public void requestSuccess(Object object) {
                         ActivityUITool.disappearProgress();
                         // This follows the same pattern as the nickname: store the value on
                         // success, then redraw.
                         userInfo.setSignature(signature);
                         refresh();
                     }
                });
    }

}
