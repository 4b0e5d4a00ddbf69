/*
 * Callback that receives the clicked tag view and its index.
 */
package com.obrozo.ziyoufang.view.tag;

import android.view.View;

public interface OnChooseListener {
    void onChoose(View v, int position);
}
