/*
 * The connection side of ControlActionUtils: open, query and close the socket, and choose whether
 * remote actions reach the listener.
 */
package com.obrozo.ziyoufang.utils.control.uitl;

public interface ControlNetworkInterface {
    /**
     * 打开服务器连接
     */
    void openSocket();

    boolean isConnecting();

    void setNeedResponse(boolean needResponse);

    boolean reconnect();

    void closeSocket();
}
