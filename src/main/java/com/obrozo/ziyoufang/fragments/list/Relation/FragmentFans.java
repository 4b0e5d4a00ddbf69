/*
 * Shows the fans of one user. newInstance stores the user id in the fragment arguments, and the
 * shared relation list requests follow/findFans with that id as userId.
 */
package com.obrozo.ziyoufang.fragments.list.Relation;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.NetString;

public class FragmentFans extends RelationFragment implements NetString {
    public static FragmentFans newInstance(long userId) {
        FragmentFans fragmentFans = new FragmentFans();
        fragmentFans.setArgsUserid(userId);
        return fragmentFans;
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.fans);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_relation;
    }

    @Override
    protected String getDataUrl() {
        // With userId 42 this yields "follow/findFans?userId=42".
        return "follow/findFans" + "?userId=" + userId;
    }


}
