/*
 * Receives a play time that is already formatted as text for display.
 */
package com.obrozo.ziyoufang.utils;

public interface TimeView {

    void showTime(String playTime);
}
