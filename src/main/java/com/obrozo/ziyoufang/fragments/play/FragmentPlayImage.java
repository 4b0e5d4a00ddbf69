/*
 * Image player whose pause, resume and reload do nothing, so its behavior comes from FragmentPlay
 * alone.
 */
package com.obrozo.ziyoufang.fragments.play;

public class FragmentPlayImage extends FragmentPlay {

    @Override
    public void pausePlay() {

    }

    @Override
    public void resumePlay() {

    }

    @Override
    public void reload() {

    }
}
