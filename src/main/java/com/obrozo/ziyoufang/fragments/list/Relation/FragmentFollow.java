/*
 * Shows the users that one user follows, using the shared relation list. It differs from the fans
 * list only in its title string and its follow/findFollow path. The parent also checks that path
 * to mark every row as followed on the signed-in user's own list.
 */
package com.obrozo.ziyoufang.fragments.list.Relation;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.NetString;

public class FragmentFollow extends RelationFragment implements NetString{
    public static FragmentFollow newInstance(long userId) {
        FragmentFollow fragmentFollow = new FragmentFollow();
        fragmentFollow.setArgsUserid(userId);
        return fragmentFollow;
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.follow);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_relation;
    }

    @Override
    protected String getDataUrl() {
        return "follow/findFollow" + "?userId=" +userId;
    }
}
