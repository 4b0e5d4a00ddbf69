/*
 * Declares a data holder: store one object, then read it whole or by string key.
 */
package com.obrozo.ziyoufang.utils.recommend.Model;

public interface RecommendModel {
    void putData(Object data);
    Object getData();
    Object getData(String key);

}
