/*
 * Lists npp entries from the getAbortNpp endpoint and keeps only those whose id matches the base
 * name of a local audio file. beforeGetData collects those audio names and decides whether a
 * refresh must still look for the npp tracked by NppStatus. handleDataInPosition filters each row
 * and clears that need once the tracked npp shows up. afterGetData then fetches the tracked npp on
 * its own and adds it to the list. The more button opens a publish/delete dialog: publishing
 * starts ActivityUploadNpp and refreshes on RESULT_OK, while deleting posts to the server and
 * removes the row.
 */
package com.obrozo.ziyoufang.fragments.list.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.niupp.control.ActivityUploadNpp;
import com.obrozo.ziyoufang.utils.CommonCode;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.npp.NppStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FragmentNotUpload extends NppFragment implements CommonCode {

    /**
     * Keys pair index by index with the view ids in to; "MORE" at index 0 binds the more_button
     * view.
     */
    private String[] from = new String[]{"MORE", "uploadTime", "audioLength", "title", "description", "thumbSmall"};
    private int[] to = new int[]{R.id.more_button, R.id.upload_time, R.id.audio_length, R.id.title, R.id.description, R.id.thumb};


    @Override
    protected String[] getFrom() {
        return from;
    }

    @Override
    protected int[] getTo() {
        return to;
    }

    @Override
    protected int[] getButtonPosition() {
        // Index 0 into from/to, the MORE key bound to more_button.
        return new int[]{0};
    }

    @Override
    protected int itemResourceId() {
        return R.layout.list_item_not_upload;
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.tab_my_not_upload);
    }

    @Override
    protected boolean updateDataOnResume() {
        // Returns false, so resuming does not reload the list through this hook; onActivityResult
        // triggers the refresh after a publish instead.
        return false;
    }

    @Override
    protected String getDataUrl() {
        return "npp/getAbortNpp";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_my_npp;
    }

    /**
     * 仅显示跟自己相关的Npp
     */
    private ArrayList<String> audioName;
    private NppStatus nppStatus;
    private boolean needGetNpp;

    @Override
    protected void beforeGetData(HashMap<String, String> param) {
        super.beforeGetData(param);
        // Only a refresh looks for the recorded npp again; handleDataInPosition clears the flag
        // when the list already holds it.
        needGetNpp = page == 1 && !getAll;
        // When the list is non-null, audioName is rebuilt and nppStatus is set in the same step,
        // so both are null or both set; a null list leaves the earlier values in place.
        FileUtils.getInstance().getAudioList(new FileUtils.AudioListListener() {
            @Override
            public void getAudioList(List<String> audios) {
                if (audios != null) {
                    audioName = new ArrayList<>();
                    for (String audio : audios) {
                        // Keeps the text before the first dot, e.g. "123.aac" and "123.part.mp3"
                        // both give "123", matching the nppId string compared later; a name
                        // without a dot stays whole.
                        audioName.add(audio.split("\\.")[0]);
                    }
                    nppStatus = NppStatus.getInstance();
                }
            }
        });
    }

    /**
     * A row tap only shows the upload_to_watch hint; actions go through the more dialog.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            alert(R.string.upload_to_watch);
        }
    };

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return onItemClickListener;
    }

    @Override
    protected NppBean handleDataInPosition(int position, JSONObject json, boolean refresh) {
        // Null comes back both when audioName has not been filled yet and when the entry's id has
        // no matching audio file.
        NppBean npp = null;
        if (audioName != null) {
            npp = new NppBean(json);
            if (audioName.contains(npp.getNppId() + "")) {
                // nppStatus is non-null here because it is assigned together with audioName.
                if ((npp.getNppId() + "").equals(nppStatus.getNppId())) {
                    needGetNpp = false;
                }
            } else {
                npp = null;
            }
        }
        return npp;
    }

    @Override
    protected void afterGetData() {
        // Fetches the tracked npp only when its status is FINISH, this load was a refresh, and no
        // row matched its id.
        if (nppStatus != null && nppStatus.getStatus() == NppStatus.Status.FINISH && needGetNpp) {
            getNppData();
        }
    }

    private void getNppData() {
        // The id goes in as a query parameter; only a JSONObject response is used.
        NIUHttpRequest.get("http://api.app.example/api/npp?nppId=" + nppStatus.getNppId(), new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                if (json instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) json;
                    NppBean nppBean = new NppBean(jsonObject);
                    // Same audio-file check as handleDataInPosition, so an npp without a local
                    // audio file is not added.
                    if (audioName.contains(nppBean.getNppId() + "")) {
                        // A length of zero or less from the server is replaced by
                        // nppStatus.getTime().
                        if (nppBean.getAudioLength() <= 0) {
                            nppBean.setAudioLength(nppStatus.getTime());
                        }
                        // The fetched npp goes to addData as a one-item list.
                        ArrayList<NppBean> temp = new ArrayList<>();
                        temp.add(0, nppBean);
                        addData(temp, false);
                    }
                }
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {

            }
        });
    }

    @Override
    protected void showMoreDialog(final NppBean nppBean, final int position) {
        // Button order sets the index: 0 is publish and any other index is delete.
        DialogSuperChoose dialog = new DialogSuperChoose.Builder(parentActivity).
                withButtonTexts(new String[]{getString(R.string.publish), getString(R.string.delete)}).
                withOnChooseListener(new DialogSuperChoose.OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        if (index == 0) {
                            publish(nppBean, position);
                        } else {
                            delete(nppBean, position);
                        }
                    }
                }).build();
        dialog.show();
    }

    private void publish(NppBean npp, int position) {
        // The bean travels under NppBean.getBeanKey() so the upload activity can read it.
        Intent intent = new Intent(parentActivity, ActivityUploadNpp.class).
                putExtra(NppBean.getBeanKey(), npp);
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, NOT_UPLOAD_TO_UPLOAD);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NOT_UPLOAD_TO_UPLOAD) {
            switch (resultCode) {
                // The list refreshes only on RESULT_OK, and other results are ignored.
                case Activity.RESULT_OK:
                    refreshView.autoRefresh();
                    break;
            }
        }
    }

    private void delete(NppBean npp, final int position) {
        // The progress dialog opens before the request and is closed in both callbacks.
        ActivityUITool.appearProgressDialog(parentActivity);
        Map<String, String> param = new HashMap<>();
        param.put("nppId", npp.getNppId() + "");
        NIUHttpRequest.post("http://api.app.example/api/npp/delete", param, new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                // Removes the row at the position captured when the dialog was opened.
                removeData(position);
                alert(getString(R.string.delete_success));
                ActivityUITool.disappearProgressDialog();
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                alert(errorInfo);
                ActivityUITool.disappearProgressDialog();
            }
        });
    }
}
