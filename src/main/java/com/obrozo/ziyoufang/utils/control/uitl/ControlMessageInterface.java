/*
 * The action side of ControlActionUtils: send or record an ActionBean, choose socket and/or
 * local-file routing, and register callbacks.
 */
package com.obrozo.ziyoufang.utils.control.uitl;

import com.obrozo.ziyoufang.utils.beans.ActionBean;

public interface ControlMessageInterface {

    void doAction(ActionBean action, boolean throughSocket, boolean saveDataOnLocal);

    void doAction(ActionBean action);

    void setThroughSocket(boolean need);

    void setSaveDataOnLocal(boolean need);

    void setControlActionListener(ControlActionListener listener);
}
