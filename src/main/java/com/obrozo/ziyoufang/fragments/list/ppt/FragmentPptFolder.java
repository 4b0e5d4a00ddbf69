/*
 * Shows the presentations of one folder, or of the top level, and lets the user open them, rename
 * them or drop them. newInstance packs the folder, the parent folder's name and a main-folder flag
 * into the arguments. onCreate reads them back, and setOtherView shows a back bar only for
 * subfolders. Each JSON item becomes a map row through inflateMapByPptBean, the folder id goes
 * into the request as directoryId, and long clicks hand the row to PptEditUtil, whose edit and
 * remove callbacks change listItem on the UI thread. Back taps go to the OnBackListener set with
 * withOnBackListener.
 */
package com.obrozo.ziyoufang.fragments.list.ppt;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ListFragment;
import com.obrozo.ziyoufang.utils.OnBackClickInterface;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.beans.PptFolderBean;
import com.obrozo.ziyoufang.utils.control.OnAlertListener;
import com.obrozo.ziyoufang.utils.control.OnBackListener;
import com.obrozo.ziyoufang.utils.control.OnEditListener;
import com.obrozo.ziyoufang.utils.control.PptClickListener;
import com.obrozo.ziyoufang.utils.control.PptEditUtil;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.listUtils.ItemButtonClickListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FragmentPptFolder extends ListFragment implements View.OnClickListener, OnBackClickInterface {
    private static final String ARG_MAIN = "ARG_MAIN";
    private static final String ARG_FOLDER = "ARG_FOLDER";
    private static final String ARG_LAST = "ARG_LAST";
    /**
     * Defaults to true, but when arguments exist onCreate overwrites it. It is then true only when
     * newInstance got a null parent name.
     */
    private boolean mainFolder = true;
    private PptFolderBean folderInfo;
    private String lastFolderName;
    private View actionBar, backButton;
    private TextView leftText, centerText;
    /**
     * Builds an object for the pressed row and hands it, with its position, to PptEditUtil; the
     * callbacks later edit or remove that same position. It returns true, so the long press is
     * consumed.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            final OnEditListener onEditListener = new OnEditListener() {
                @Override
                public void onEdit(String name, int position) {
                    editData(position, name);
                }

                @Override
                public void onRemove(int position) {
                    removeData(position);
                }
            };
            OnAlertListener onAlertListener = new OnAlertListener() {
                @Override
                public void onAlert(Object o) {
                    alert(o);
                }
            };

            if (Boolean.TRUE.equals(item.get("FOLDER"))) {  //ppt文件夹
                // Folder rows are rebuilt as a PptFolderBean from pptId and filename. Other rows
                // become a PptBean built from the whole row map.
                PptEditUtil.edit(parentActivity, generateFolder(item),
                        position, onEditListener, onAlertListener);
            } else {
                PptEditUtil.edit(parentActivity, new PptBean(new JSONObject(item)),
                        position, onEditListener, onAlertListener);
            }
            return true;
        }
    };
    /**
     * Does nothing; getButtonPosition gives no in-row button positions.
     */
    private ItemButtonClickListener itemButtonClickListener = new ItemButtonClickListener() {
        @Override
        public void onClick(View v, Map<String, ?> data, int position) {
        }
    };

    /**
     * Set through withOnBackListener. While it is null, back taps do nothing.
     */
    protected OnBackListener onBackListener;

    public static FragmentPptFolder newInstance(PptFolderBean folder, String last) {
        FragmentPptFolder fragmentPptFolder = new FragmentPptFolder();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_FOLDER, folder);
        // For a top-level folder ARG_MAIN is set true. Otherwise it is left out, and getBoolean
        // yields false in onCreate.
        if (last == null) {
            bundle.putBoolean(ARG_MAIN, true);
        }
        bundle.putString(ARG_LAST, last);
        fragmentPptFolder.setArguments(bundle);
        return fragmentPptFolder;
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public FragmentPptFolder withOnBackListener(OnBackListener l) {
        this.onBackListener = l;
        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            folderInfo = bundle.getParcelable(ARG_FOLDER);
            lastFolderName = bundle.getString(ARG_LAST);
            mainFolder = bundle.getBoolean(ARG_MAIN);
        }
    }

    @Override
    protected void findOtherView(View view) {
        actionBar = view.findViewById(R.id.action_bar);
        backButton = view.findViewById(R.id.action_bar_left_image);
        leftText = (TextView) view.findViewById(R.id.action_bar_left_text);
        centerText = (TextView) view.findViewById(R.id.action_bar_center_text);
    }

    @Override
    protected void setOtherView(View view) {
        super.setOtherView(view);
        // A subfolder shows the action bar with a back image, the parent folder's name on the left
        // and this folder's name in the centre. Both left views lead back.
        if (!mainFolder) {
            actionBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            leftText.setVisibility(View.VISIBLE);
            centerText.setVisibility(View.VISIBLE);
            leftText.setText(lastFolderName);
            centerText.setText(folderInfo != null ? folderInfo.getDirectoryName() : null);
            backButton.setOnClickListener(this);
            leftText.setOnClickListener(this);
        } else {
            actionBar.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            leftText.setVisibility(View.GONE);
            centerText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that ControlLimit.controlTooFast() flags are dropped before any action.
        if (ControlLimit.controlTooFast()) {
            return;
        }
        switch (v.getId()) {
            case R.id.action_bar_left_image:
            case R.id.action_bar_left_text:
                onBackPressed();
                break;
        }
    }

    @Override
    protected String getDataUrl() {
        return "ppt";
    }

    @Override
    protected String[] getFrom() {
        return new String[]{"THUMB", "filename"};
    }

    @Override
    protected int[] getTo() {
        return new int[]{R.id.ppt_thumb, R.id.ppt_title};
    }

    @Override
    protected int[] getButtonPosition() {
        return null;
    }

    @Override
    protected ItemButtonClickListener getItemButtonClickListener() {
        return itemButtonClickListener;
    }

    @Override
    protected int listItemResId() {
        return R.layout.grid_items_ppts;
    }

    @Override
    protected void beforeGetData(HashMap<String, String> values) {
        super.beforeGetData(values);
        // The top level has no folder, so no directoryId is sent. A subfolder's request carries
        // its id, e.g. directoryId "7".
        if (folderInfo != null) {
            values.put("directoryId", "" + folderInfo.getDirectoryId());
        }
    }

    @Override
    protected HashMap<String, Object> handleDataInPosition(int position, JSONObject data, boolean show) {
        // position and show are not used; each row depends only on its JSON item.
        PptBean pptBean = new PptBean(data);
        HashMap<String, Object> map = new HashMap<String, Object>();
        inflateMapByPptBean(map, pptBean);
        return map;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // A new PptClickListener is made on each call, with null passed to withNppStatus.
        return new PptClickListener(parentActivity, new OnAlertListener() {
            @Override
            public void onAlert(Object o) {
                alert(o);
            }
        }).withNppStatus(null);
    }

    @Override
    protected AdapterView.OnItemLongClickListener getItemLongClickListener() {
        return onItemLongClickListener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_folder;
    }

    protected void removeData(final int p) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // p must still be a valid index when this runs on the UI thread, or
                // ArrayList.remove throws.
                listItem.remove(p);
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected void editData(final int p, final String text) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the shown filename changes; pptId and the other stored keys stay as they
                // were.
                listItem.get(p).put("filename", text);
                adapter.notifyDataSetChanged();
            }
        });
    }


    private void onBackPressed() {
        if (onBackListener != null) {
            onBackListener.onBackPressed();
        }
    }

    @Override
    public boolean onBackClick() {
        onBackPressed();
        // Reports the back press as handled even when no listener is set.
        return true;
    }

    protected PptFolderBean generateFolder(HashMap<String, Object> data) {
        PptFolderBean pptFolderBean = new PptFolderBean();
        // Needs pptId stored as a Long and filename non-null. Otherwise it throws
        // ClassCastException or NullPointerException.
        pptFolderBean.setDirectoryId((long) data.get("pptId"));
        pptFolderBean.setDirectoryName(data.get("filename").toString());
        return pptFolderBean;
    }

    /**
     * pptId, pageAmount, htmlUrl and the thumb keys are not shown. They are kept under PptBean's own
     * keys so a PptBean can be rebuilt from the row on click and long click.
     */
    private void inflateMapByPptBean(HashMap<String, Object> map, PptBean bean) {
        map.put("pptId", bean.getPptId());
        map.put("filename", bean.getFilename());
        if (bean.getThumb(PptBean.SMALL_QUALITY) == null) {
            // With no first thumbnail, "THUMB" holds a drawable resource id instead of a URL.
            map.put("THUMB", R.drawable.audit);
        } else {
            map.put("THUMB", bean.getThumb(PptBean.SMALL_QUALITY));
        }
        map.put("pageAmount", bean.getPageAmount());
        map.put("htmlUrl", bean.getHtmlUrl());
        // Holds the same small thumbnail as "THUMB" but stays null where "THUMB" holds the
        // placeholder resource.
        map.put("thumb", bean.getThumb(PptBean.SMALL_QUALITY));
        map.put("thumbMedium", bean.getThumb(PptBean.MEDIUM_QUALITY));
        map.put("thumbLarge", bean.getThumb(PptBean.LARGE_QUALITY));
    }
}
