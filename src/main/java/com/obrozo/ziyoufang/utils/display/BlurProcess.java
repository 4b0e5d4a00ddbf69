/*
 * Contract for blurring a bitmap by a radius and returning the blurred bitmap.
 */
package com.obrozo.ziyoufang.utils.display;

import android.graphics.Bitmap;

interface BlurProcess{
    public Bitmap blur(Bitmap bitmap,float radius);
}
