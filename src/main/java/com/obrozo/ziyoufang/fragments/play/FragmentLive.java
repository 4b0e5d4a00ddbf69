/*
 * Plays a live address in the web player: newInstance puts it in the arguments, onCreate copies it
 * into mHtmlUrl, and load hides the progress indicator after the base load.
 */
package com.obrozo.ziyoufang.fragments.play;

import android.os.Bundle;

import com.obrozo.ziyoufang.utils.display.ActivityUITool;

public class FragmentLive extends FragmentPlayWeb {

    private final static String ARG_LIVE = "ARG_LIVE";

    public static FragmentLive newInstance(String liveAddress) {
        FragmentLive fragment = new FragmentLive();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_LIVE, liveAddress);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Because mHtmlUrl is already set here, FragmentPlayWeb neither builds a play URL from
            // the npp nor uses the npp's htmlUrl.
            mHtmlUrl = bundle.getString(ARG_LIVE);
        }
    }

    @Override
    protected void load() {
        super.load();
        ActivityUITool.disappearProgress();
    }
}
