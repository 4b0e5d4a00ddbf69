/*
 * Holds a time value as display text plus a TimeUnit, and prints the two joined together. The
 * numeric constructors call init, which picks the largest unit that fits and truncates the value
 * toward zero. The two-argument constructor stores its text and unit as given.
 */
package com.obrozo.ziyoufang.utils.time;

public class TimeBean {
    private String mTime;
    private TimeUnit mUnit;

    public TimeBean(String time, TimeUnit unit) {
        mTime = time;
        mUnit = unit;
    }


    public TimeBean(long mill) {
        // Milliseconds are cut to whole seconds, so 1999 ms becomes 1 second.
        init((int) (mill / 1000));
    }

    public TimeBean(int second) {
        init(second);
    }

    private void init(int second) {
        if (second < 0) {
            mUnit = TimeUnit.ERROR;
            return;
        }
        if (second < 60) {
            mTime = second + "";
            mUnit = TimeUnit.Second;
            return;
        }

        // For example, 150 seconds gives 2 Minute.
        if (second < 3600) {
            mTime = second / 60 + "";
            mUnit = TimeUnit.Minute;
            return;
        }

        if (second < 3600 * 24) {
            mTime = second / 3600 + "";
            mUnit = TimeUnit.Hour;
            return;
        }

        int day = second / (3600 * 24);

        if (day < 30) {
            mTime = day + "";
            mUnit = TimeUnit.Day;
            return;
        }
        // Months count as 30 days and years as 365: 100 days gives 3 Month, and 400 days gives 1
        // Year.
        if (day < 365) {
            mTime = day / 30 + "";
            mUnit = TimeUnit.Month;
            return;
        }
        mTime = day / 365 + "";
        mUnit = TimeUnit.Year;

    }

    @Override
    public String toString() {
        return mTime + mUnit.toString();
    }

}
