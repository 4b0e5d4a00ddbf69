/*
 * Defines file name constants: extensions with a leading dot, two fixed image file names, and a
 * path fragment that starts with a slash.
 */
package com.obrozo.ziyoufang.utils;

/**
 * @Description: 文件名和根路径定义
 */
public interface FileString {
    public String IOSFILE = ".m4a";
    public String AMRFILE = ".amr";
    public String MP3FILE = ".mp3";
    public String USERHEADERNAME = "user_header_img.png";
    public String USERBACKIMGNAME = "user_background_img.png";
    public String RECORD_PATH = "/record";
    public String STATUS_FILE = ".status";
}
