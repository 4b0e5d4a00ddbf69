/*
 * Describes a control that can be taken over and released, reporting release events to a listener
 * set through the setter.
 */
package com.obrozo.ziyoufang.utils;

/**
 * 控件接口
 */
public interface IControler {

    public interface ReleaseListener {

        void onEnd(int releasePos);

        void onRelease();
    }

    /**
     * 控制该控件可用
     */
    void takeControl();

    /**
     * 释放该控件的某些功能
     */
    void release();

    void setOnReleaseListener(ReleaseListener l);
}
