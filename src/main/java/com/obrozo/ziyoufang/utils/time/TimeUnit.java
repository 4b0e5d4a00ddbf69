/*
 * Lists time units, each carrying a display label; toString returns that label, and TimeBean
 * appends it after its number.
 */
package com.obrozo.ziyoufang.utils.time;

public enum TimeUnit {
    Second("秒"), Minute("分钟"), Hour("小时"),
    Day("天"),
    Week("星期"),
    Month("月"),
    Year("年"),
    ERROR("error")
    ;

    private String unit;

    TimeUnit(String s) {
        unit = s;
    }

    @Override
    public String toString() {
        return unit;
    }

}
