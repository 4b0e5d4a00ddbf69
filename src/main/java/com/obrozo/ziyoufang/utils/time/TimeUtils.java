/*
 * Formats durations and timestamps. Durations are split into two-digit fields by integer division,
 * and timestamps go through a new SimpleDateFormat on each call, using the device locale and time
 * zone.
 */
package com.obrozo.ziyoufang.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeUtils {
    private static final String DEFAULT_PATTERN = "MM-dd HH:mm";

    /**
     * 秒 -> "时:分:秒"，每段两位，例如 330 -> "00:05:30"
     */
    public static String format(long second) {
        // Hours do not wrap at 24, so 90000 seconds gives 25:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", second / 3600, second / 60 % 60, second % 60);
    }

    /**
     * 毫秒（录音长度）-> "分" + separator + "秒"，每段两位，小时计入分钟，例如 (330000, ":") -> "05:30"
     */
    public static String format(long ms, String separator) {
        long second = ms / 1000;
        return String.format(Locale.US, "%02d%s%02d", second / 60, separator, second % 60);
    }

    /**
     * 毫秒（文本）-> "MM-dd HH:mm"
     */
    public static String changeMS2Time(String ms) {
        // Throws NumberFormatException when the text is not a whole number.
        return changeMS2Time(Long.parseLong(ms));
    }

    /**
     * 毫秒 -> "MM-dd HH:mm"
     */
    public static String changeMS2Time(long ms) {
        return changeMS2Time(ms, DEFAULT_PATTERN);
    }

    /**
     * 毫秒 -> 按 pattern 格式化的本地时间
     */
    public static String changeMS2Time(long ms, String pattern) {
        // Making a new formatter on each call avoids sharing SimpleDateFormat, which is not
        // thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }
}
