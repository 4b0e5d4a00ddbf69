/*
 * Callbacks through which ControlActionUtils reports action results, errors, and socket open and
 * reconnect state to its single registered listener.
 */
package com.obrozo.ziyoufang.utils.control.uitl;

import com.obrozo.ziyoufang.utils.beans.ActionBean;

public interface ControlActionListener {

    void success(ActionBean actionBean);

    void failed(boolean needReConnect, String errInfo);

    void openSocketSuccess();

    void openSocketFailed();

    void reconnecting();

    void reconnectSuccess();

}
