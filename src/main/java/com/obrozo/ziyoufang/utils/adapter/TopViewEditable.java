/*
 * Lets a caller add or remove a top view on an implementer and ask whether one is added.
 */
package com.obrozo.ziyoufang.utils.adapter;

import android.view.View;

public interface TopViewEditable {
    void addTopView(View view);

    void removeTopView();

    boolean isAddTopView();
}
