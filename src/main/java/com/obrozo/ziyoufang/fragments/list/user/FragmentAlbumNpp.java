/*
 * Lists the npps of one album, requested from npp/getNppByAlbumId with the album's id, and uses
 * the album's title as its name. Both the album and the owning user come in through newInstance's
 * arguments, and every npp built from the reply is given that user. updateDataOnResume returns
 * true here, unlike the collect and uploaded-work lists.
 */
package com.obrozo.ziyoufang.fragments.list.user;

import android.os.Bundle;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.utils.beans.AlbumBean;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.beans.UserBean;

import java.util.HashMap;

import org.json.JSONObject;

public class FragmentAlbumNpp extends NppFragment {

    private AlbumBean albumBean;
    private UserBean userBean;

    /**
     * Keys and view ids pair by index. like_num is filled twice, from isLike at position 0 and
     * from likeNum at the end.
     */
    private int[] to = {R.id.like_num, R.id.more_button, R.id.comment_num, R.id.share_num, R.id.user_signature, R.id
            .user_name, R.id.upload_time, R.id.audio_length, R.id.play_num, R.id.title, R.id.description, R.id.thumb, R
            .id.like_num};
    private String[] from = {"isLike", "MORE", "commentNum", "shareNum", "signature",
            "nickname", "uploadTime", "audioLength", "playNum", "title",
            "description", "thumbSmall", "likeNum"};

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
        // Positions 0, 1 and 2 are the like, more and comment columns.
        return new int[]{0, 1, 2};
    }

    public static FragmentAlbumNpp newInstance(AlbumBean albumBean, UserBean userBean) {
        FragmentAlbumNpp fragment = new FragmentAlbumNpp();
        Bundle bundle = new Bundle();
        bundle.putParcelable(UserBean.getBeanKey(), userBean);
        bundle.putParcelable(AlbumBean.getBeanKey(), albumBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        Bundle b = getArguments();
        if (b != null) {
            albumBean = b.getParcelable(AlbumBean.getBeanKey());
            userBean = b.getParcelable(UserBean.getBeanKey());
        }
    }

    @Override
    protected void beforeGetData(HashMap<String, String> params) {
        super.beforeGetData(params);
        // Without an album, no albumId parameter is sent.
        if (albumBean != null) {
            params.put("albumId", "" + albumBean.getAlbumId());
        }
    }

    @Override
    protected NppBean handleDataInPosition(int i, JSONObject jo, boolean refresh) {
        NppBean npp = new NppBean(jo);
        // When a user argument was given, it replaces the user on every npp of this list.
        if (userBean != null) {
            npp.setUser(userBean);
        }
        return npp;
    }

    @Override
    protected int itemResourceId() {
        return R.layout.list_items_npp;
    }

    @Override
    public String getFragmentName() {
        // Returns null when no album was passed in.
        if (albumBean != null) {
            return albumBean.getTitle();
        }
        return null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_album_npp;
    }


    @Override
    protected boolean updateDataOnResume() {
        return true;
    }

    @Override
    protected String getDataUrl() {
        return "npp/getNppByAlbumId";
    }
}
