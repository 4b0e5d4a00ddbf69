/*
 * Shows a user's albums as a paged list, each row holding the album title and a thumbnail taken
 * from the first npp stored under that album's id in the reply's nppsMap. Both page loads and
 * refreshes turn the albums array into row maps through the four-argument handleDataInPosition.
 * The fields lastHas, getAll and hasAdd, shared with ListFragment, decide which rows of a reply
 * are new. Tapping a row opens ActivityAlbumNpp for that album. The row's more button offers edit
 * and delete, and each change is sent to the server and then applied to the shown list on the UI
 * thread.
 */
package com.obrozo.ziyoufang.fragments.list.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.ListFragment;
import com.obrozo.ziyoufang.niupp.user.ActivityAlbumNpp;
import com.obrozo.ziyoufang.utils.beans.AlbumBean;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.UserBean;
import com.obrozo.ziyoufang.utils.dialog.DialogEdit;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.listUtils.ItemButtonClickListener;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAlbum extends ListFragment {
    /**
     * The user whose albums are listed. It is set from the arguments in onCreate or, if none was
     * passed, from Settings.getUserInfo() on the first data request, and it is passed on to
     * ActivityAlbumNpp.
     */
    private UserBean userBean;

    /**
     * Row keys and the view ids they fill are paired by index, so MORE_BUTTON drives more_button,
     * title drives album and thumb drives icon. Both arrays must keep the same length and order.
     */
    private String[] myFrom = new String[]{"MORE_BUTTON", "title", "thumb"};
    private int[] myTo = new int[]{R.id.more_button, R.id.album, R.id.icon};

    public static FragmentAlbum newInstance(UserBean userBean) {
        FragmentAlbum fragment = new FragmentAlbum();
        Bundle bundle = new Bundle();
        bundle.putParcelable(UserBean.getBeanKey(), userBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        Bundle b = getArguments();
        if (b != null) {
            userBean = b.getParcelable(UserBean.getBeanKey());
        }
    }

    @Override
    protected String getDataUrl() {
        return "npp/getAlbumWithNppByUserId";
    }

    @Override
    protected String[] getFrom() {
        return myFrom;
    }

    @Override
    protected int[] getTo() {
        return myTo;
    }

    @Override
    protected int[] getButtonPosition() {
        // Index 0 names the first from/to pair, the MORE_BUTTON column, as the row's button.
        return new int[]{0};
    }

    @Override
    protected void beforeGetData(HashMap<String, String> params) {
        super.beforeGetData(params);
        // Without a user argument the list falls back to Settings.getUserInfo(). The result stays
        // in the field, so a later album tap passes that same user on.
        if (userBean == null) {
            userBean = Settings.getUserInfo();
        }
        params.put("userId", "" + userBean.getUserId());
    }

    @Override
    protected ItemButtonClickListener getItemButtonClickListener() {
        return itemButtonClickListener;
    }

    @Override
    protected int listItemResId() {
        return R.layout.list_item_album;
    }

    @Override
    protected HashMap<String, Object> handleDataInPosition(int i, JSONObject jo, boolean refresh) {
        return null;
    }

    /**
     * Builds one row map with title and albumId always, and thumb only when nppsMap has a
     * non-empty array under the album id as text, e.g. key "12" for album 12. albumId is kept in
     * the map because deleting, renaming and opening the album all read it back from the row.
     */
    protected HashMap<String, Object> handleDataInPosition(int i, AlbumBean album, JSONObject nppMaps, boolean refresh) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("title", album.getTitle());
        map.put("albumId", album.getAlbumId());
        if (nppMaps != null) {
            JSONArray albumNpp = nppMaps.optJSONArray("" + album.getAlbumId());
            if (albumNpp != null && albumNpp.length() > 0) {
                // the first npp of the album provides the album thumbnail
                NppBean nppBean = new NppBean(albumNpp.optJSONObject(0));
                map.put("thumb", nppBean.getThumb(0));
            }
        }
        return map;
    }

    @Override
    protected void handleDataOnLoad(Object data) {
        // Data that is not a JSONObject only raises the wrong-data alert, and a JSONObject without
        // an albums array changes nothing.
        if (data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            JSONArray albums = jo.optJSONArray("albums");
            JSONObject nppMaps = jo.optJSONObject("nppsMap");
            if (albums != null) {
                int len = albums.length();
                // An empty page marks the list complete and adds no rows.
                if (len == 0) {
                    getAll = true;
                    return;
                }
                if (len < getLimit()) {
                    getAll = true;
                }

                // hasAdd is set only when the reply is longer than the lastHas rows already taken
                // from a short page. Example with lastHas 4: a reply of 6 albums adds indices 4
                // and 5 and leaves lastHas at 6. A reply of 4 albums leaves hasAdd false, so the
                // loop skips every index and an empty list is added.
                if (lastHas < len) {
                    hasAdd = true;
                }

                ArrayList<HashMap<String, Object>> tempListItems = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    // only items beyond those already shown are added
                    if (!hasAdd || i < lastHas) {
                        continue;
                    }

                    AlbumBean albumBean = new AlbumBean(albums.optJSONObject(i));
                    HashMap<String, Object> map = handleDataInPosition(i, albumBean, nppMaps, false);
                    if (map != null)
                        tempListItems.add(map);
                }
                // New rows go to addData with false, whereas a refresh passes true with the whole
                // reply. hasAdd is then reset so the next reply is judged afresh.
                addData(-1, tempListItems, false);
                hasAdd = false;
                // A short page is remembered by its length. After a full page lastHas is 0 and
                // getAll is cleared, so the next page is asked for and taken whole.
                if (len < getLimit()) {
                    lastHas = len;
                } else {
                    lastHas = 0;
                    getAll = false;
                }
            }
        } else {
            alert(getString(R.string.wrong_data));
        }
    }

    @Override
    protected boolean handleDataOnRefresh(PtrFrameLayout frame, Object data) {
        // Unlike a page load, a refresh builds rows from every album in the reply and does not
        // skip the first lastHas.
        if (data instanceof JSONObject) {
            JSONObject jo = (JSONObject) data;
            JSONArray albums = jo.optJSONArray("albums");
            JSONObject nppMaps = jo.optJSONObject("nppsMap");
            // A missing or empty albums array clears the list, and these are the only cases that
            // return true.
            if (albums == null) {
                clearAllDataAndNotify(frame);
                return true;
            }

            int len = albums.length();
            if (len == 0) {
                clearAllDataAndNotify(frame);
                return true;
            } else if (len < getLimit()) {
                lastHas = len;
                getAll = true;
            }

            ArrayList<HashMap<String, Object>> tempListItems = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                AlbumBean albumBean = new AlbumBean(albums.optJSONObject(i));
                HashMap<String, Object> map = handleDataInPosition(i, albumBean, nppMaps, false);
                if (map != null)
                    tempListItems.add(map);
            }
            addData(-1, tempListItems, true);
        } else {
            alert(getString(R.string.wrong_data));
        }
        return false;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    @Override
    protected AdapterView.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_album;
    }

    private final ItemButtonClickListener itemButtonClickListener = new ItemButtonClickListener() {
        @Override
        public void onClick(View v, Map<String, ?> data, int position) {
            showMoreDialog(data, position);
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps that ControlLimit reports as too fast are dropped, so quick repeats do not open
            // the album several times.
            if (ControlLimit.controlTooFast()) {
                return;
            }
            // The row map holds title, albumId and possibly thumb. It is turned into a JSONObject
            // so that AlbumBean can be built with its JSON constructor.
            Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
            JSONObject jo = new JSONObject(map);
            AlbumBean albumBean = new AlbumBean(jo);
            Intent intent = new Intent(parentActivity, ActivityAlbumNpp.class);
            intent.putExtra(AlbumBean.getBeanKey(), albumBean);
            // The extras carry the album, this list's name as parent_name, and the user, which may
            // be the Settings fallback.
            intent.putExtra("parent_name", getFragmentName());
            intent.putExtra(UserBean.getBeanKey(), userBean);
            parentActivity.startActivity(intent);
        }
    };

    protected void showMoreDialog(Map<String, ?> data, int position) {
        DialogSuperChoose dialog = new DialogSuperChoose.Builder(parentActivity)
                .withButtonTexts(new String[]{getString(R.string.edit), getString(R.string.delete)})
                .withOnChooseListener(new DialogSuperChoose.OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        // Button 0 is Edit, and any other index, here only Delete, removes the
                        // album.
                        if (index == 0) {
                            editAlbum(data, position);
                        } else {
                            deleteAlbum(data, position);
                        }

                    }
                }).build();
        dialog.show();
    }

    private void deleteAlbum(Map<String, ?> data, int position) {
        // A missing albumId, or one that is not a number, ends the method silently with no request
        // and no progress dialog.
        long id = 0;
        try {
            id = Long.parseLong(data.get("albumId").toString());
        } catch (Exception e) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("albumId", "" + id);
        // post returns a Runnable, which is kept so that the progress dialog's cancel button can
        // pass it to NIUHttpRequest.stop.
        Runnable runnable = NIUHttpRequest.post("http://api.sample.example/api/npp/deleteAlbum", param,
                new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                // The row is removed on the UI thread by the position captured when the menu
                // opened, so this relies on the list not having changed in between.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listItem.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                });
                ActivityUITool.disappearProgress();
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                ActivityUITool.disappearProgress();
                alert(errorInfo);
            }
        });
        // Cancelling this dialog stops the request through the Runnable above, and both callbacks
        // close it with disappearProgress.
        ActivityUITool.appearProgressDialog(parentActivity, null, true, 5000, new DialogProgress
                .OnCancelClickListener() {
            @Override
            public void onClick(View v) {
                NIUHttpRequest.stop(runnable);
            }
        });
    }

    /**
     * Opens an edit dialog filled with the row's current title. OK closes it and sends the new
     * text, and Cancel only closes it.
     */
    private void editAlbum(final Map<String, ?> data, final int position) {
        String album = data.get("title").toString();
        final DialogEdit edit = new DialogEdit(parentActivity, album);
        edit.setTitle(getString(R.string.edit_album));
        edit.setOnButtonClickListener(new DialogEdit.onEditButtonClickListener() {
            @Override
            public void ok(String text) {
                edit.dismiss();
                editAlbumOnline(data, position, text);
            }

            @Override
            public void cancel() {
                edit.dismiss();
            }
        });
        edit.show();
    }

    /**
     * Reads albumId the same way as deleteAlbum and returns quietly if it cannot be parsed.
     */
    private void editAlbumOnline(Map<String, ?> data, final int position, final String album) {
        long id = 0;
        try {
            id = Long.parseLong(data.get("albumId").toString());
        } catch (Exception e) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("title", album);
        param.put("albumId", "" + id);
        Runnable runnable = NIUHttpRequest.post("http://api.sample.example/api/npp/updateAlbumTitle", param,
                new NIUHttpRequest.RequestListener() {
            @Override
            public void requestSuccess(Object json) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new title is written into the shown row map only after the server
                        // accepts it, so a failed request leaves the old title on screen and shows
                        // an alert.
                        listItem.get(position).put("title", album);
                        adapter.notifyDataSetChanged();
                    }
                });
                ActivityUITool.disappearProgress();
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                ActivityUITool.disappearProgress();
                alert(errorInfo);
            }
        });
        ActivityUITool.appearProgressDialog(parentActivity, null, true, 5000, new DialogProgress
                .OnCancelClickListener() {
            @Override
            public void onClick(View v) {
                NIUHttpRequest.stop(runnable);
            }
        });
    }
}
