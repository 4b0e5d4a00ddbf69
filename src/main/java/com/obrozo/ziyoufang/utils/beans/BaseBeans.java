/*
 * Abstract base for beans that expose their fields by key through getData, with a helper that adds
 * a scheme to link strings.
 */
package com.obrozo.ziyoufang.utils.beans;

import com.obrozo.ziyoufang.utils.ActivityString;

import org.json.JSONObject;

/**
 * Bean的抽象基类
 */
public abstract class BaseBeans implements ActivityString, Cloneable {
    protected final static String NULL ="null";

    public BaseBeans() {
    }

    public BaseBeans(JSONObject json) {
    }

    /**
     * 添加http头方法
     *
     * @param s 原始链接
     * @return 处理后的链接，无效链接返回null
     */
    protected String addHttp(String s) {
        if (s != null && !s.isEmpty() && !s.equals(NULL)) {
            // Only a string without "http:" that starts with "//s" gets the prefix; any other
            // valid string is returned unchanged.
            if (!s.contains("http:"))
                if (s.startsWith("//s")) s = "http:" + s;
            return s;
        }

        return null;
    }


    public abstract Object getData(String keyword);

}
