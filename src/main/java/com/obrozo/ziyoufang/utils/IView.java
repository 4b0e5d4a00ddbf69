/*
 * Contract for a view that shows itself, releases, and reports errors as text or code, in toast or
 * alert form.
 */
package com.obrozo.ziyoufang.utils;

public interface IView {
    void show();

    void release();

    void onError(String error, ShowErrorType type);

    void onError(int errorCode, ShowErrorType type);

    enum ShowErrorType {
        TOAST, ALERT
    }
}
