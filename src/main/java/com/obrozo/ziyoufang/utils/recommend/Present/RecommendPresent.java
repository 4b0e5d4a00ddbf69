/*
 * Declares one refresh method, which HeaderPresent implements through BaseRecommendPresent.
 */
package com.obrozo.ziyoufang.utils.recommend.Present;

public interface RecommendPresent {
    void refresh();
}
