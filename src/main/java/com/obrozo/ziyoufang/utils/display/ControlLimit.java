/*
 * Static, process-wide throttles. controlTooFast and controlTooFastOnScroll each keep their own
 * timestamp of the last accepted call and return true for any call inside the given window.
 * offsetTime returns the milliseconds elapsed since its previous call.
 */
package com.obrozo.ziyoufang.utils.display;

import com.obrozo.ziyoufang.utils.CommonCode;

/**
 * 一段时间内操作限制
 */
public final class ControlLimit implements CommonCode {
    private static long lastTimeControl = 0;

    private static long lastTime = 0;

    private static long lastScrollTime = 0;

    /**
     * 操作是否速度太快 500毫秒之内
     */
    public static boolean controlTooFast() {
        return controlTooFast(500l);
    }

    /**
     * 操作是否太快
     */
    public static boolean controlTooFast(long time) {
        boolean retVal = false;
        // The first call only records the time and returns false. A rejected call leaves the
        // timestamp alone, so the window is measured from the last accepted call. Example:
        // accepted at 1000 ms, a call at 1300 returns true, and a call at 1600 returns false and
        // moves the timestamp to 1600.
        if (lastTimeControl == 0) {
            lastTimeControl = System.currentTimeMillis();
        } else {
            long temp = System.currentTimeMillis() - lastTimeControl;
            if (temp < time) {
                retVal = true;
            } else {
                lastTimeControl = System.currentTimeMillis();
            }
        }
        return retVal;
    }

    public static boolean controlTooFastOnScroll() {
        return controlTooFastOnScroll(500l);
    }

    /**
     * 操作是否太快 用于滚动方法用
     */
    public static boolean controlTooFastOnScroll(long time) {
        boolean retVal = false;
        // Uses the same rules as controlTooFast, with a separate timestamp, so scrolling and
        // clicks do not throttle each other.
        if (lastScrollTime == 0) {
            lastScrollTime = System.currentTimeMillis();
        } else {
            long temp = System.currentTimeMillis() - lastScrollTime;
            if (temp < time) {
                retVal = true;
            } else {
                lastScrollTime = System.currentTimeMillis();
            }
        }
        return retVal;
    }

    public static int offsetTime() {
        // Each call resets lastTime, so the next call measures from this one.
        int retVal = (int) (System.currentTimeMillis() - lastTime);
        lastTime = System.currentTimeMillis();

        return retVal;
    }
}
