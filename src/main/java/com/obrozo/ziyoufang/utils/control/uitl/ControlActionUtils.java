/*
 * Sends control actions (type, page and time for an npp id) to a Socket.IO server, appends them to
 * a local record file, or both, and passes matching remote actions back to one listener. doAction
 * drops an action equal to the last one, then routes it to doActionWithSocket and/or
 * saveActionOnLocal according to two mode flags. The socket opens lazily: if no client exists, the
 * send is stored as task and openSocket is called. On connect, the client emits JOIN with the user
 * id and access token, and the server's JOIN reply reports success and runs task. Local saving
 * queues the fragments "[", the items and "]" on a single-thread executor, with saveTimes and
 * startRecord tracking where the list stands. closeSocket and release reset this state; the socket
 * client is static, while everything else lives on the singleton.
 */
package com.obrozo.ziyoufang.utils.control.uitl;

import android.util.Log;

import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.beans.ActionBean;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.utils.time.TimerDownUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControlActionUtils implements ControlMessageInterface, ControlNetworkInterface, ActivityString {

    private static final boolean DEBUG = false;

    /**
     * Event name used both to emit the join request on connect and to receive the server's join
     * reply.
     */
    private static final String JOIN = "join";
    /**
     * Incoming event that carries remote actions; it is filtered and forwarded by the RESPONSE
     * handler in openSocket.
     */
    private static final String RESPONSE = "receive-APP";
    /**
     * Outgoing event for this app's actions; incoming events on the same name are only logged.
     */
    private static final String SEND_CHANNEL = "room";

    /**
     * Static, so it is held apart from the singleton; closeSocket() nulls it, and a null client
     * makes doActionWithSocket queue the send and open a socket instead of sending.
     */
    private static Socket socketClient;
    private static ControlActionUtils instance;

    /**
     * Filters incoming remote actions and names the local record file; release() sets it back to
     * 0.
     */
    private int mNppId;
    /**
     * Routing flags read by doAction(ActionBean); they persist between calls, so the
     * three-argument doAction also changes them for every later call.
     */
    private boolean mThroughSocket;
    private boolean mSaveDataOnLocal;
    /**
     * Held until release(), so the queued action is still there to run on the JOIN reply.
     */
    private Runnable task;

    /**
     * Single listener; closeSocket() clears it, so it must be set again after the socket is
     * reopened.
     */
    private ControlActionListener actionListener;

    /**
     * Count of fragments queued for the record file; a value of 1 means only "[" has been written,
     * so the next item gets no leading comma.
     */
    private int saveTimes = 0;
    /**
     * Set by a NEW save or by an accepted remote action. While true and a "[" has been written, a
     * later NEW writes no second "["; only closeSocket() resets it, with saveTimes.
     */
    private boolean startRecord = false;
    /**
     * Created from the first action that arrives, then updated with each action that is passed on,
     * so a repeat of the previous action can be detected.
     */
    private ActionBean lastAction;

    /**
     * When false, accepted remote actions are not forwarded to the listener; setThroughSocket()
     * sets it to false.
     */
    private boolean mNeedResponse = true;

    /**
     * Created on the first local save; its single thread keeps fragment writes in submission
     * order.
     */
    private ExecutorService saveOnLocalThread;

    private ControlActionUtils() {
    }

    /**
     * Double-checked lazy creation; after release() sets instance to null, the next call builds a
     * fresh object with default fields.
     */
    public static ControlActionUtils getInstance() {
        if (instance == null) {
            synchronized (ControlActionUtils.class) {
                if (instance == null) {
                    instance = new ControlActionUtils();
                }
            }
        }
        return instance;
    }

    @Override
    public void doAction(ActionBean action, boolean throughSocket, boolean saveDataOnLocal) {
        mThroughSocket = throughSocket;
        mSaveDataOnLocal = saveDataOnLocal;
        doAction(action);
    }

    @Override
    public void doAction(ActionBean actionBean) {
        // The first action creates lastAction; after that, an action for which lastAction.equals
        // returns true is dropped here, so nothing is sent or saved twice in a row.
        if(lastAction == null){
            lastAction = new ActionBean(actionBean);
        }else if (lastAction.equals(actionBean)) {
            return;
        }
        lastAction.setActionBean(actionBean);
        // Both routes may run for the same action, the socket send first.
        if (mThroughSocket) {
            doActionWithSocket(actionBean);
        }
        if (mSaveDataOnLocal) {
            saveActionOnLocal(actionBean);
        }
    }

    @Override
    public void setThroughSocket(boolean throughSocket) {
        mThroughSocket = throughSocket;
        // Changing the socket mode also stops received remote actions from reaching the listener;
        // call setNeedResponse(true) afterwards to turn forwarding back on.
        setNeedResponse(false);
    }

    @Override
    public void setSaveDataOnLocal(boolean saveDataOnLocal) {
        mSaveDataOnLocal = saveDataOnLocal;
    }

    @Override
    public void setControlActionListener(ControlActionListener listener) {
        actionListener = listener;
    }


    @Override
    public void openSocket() {
        // Skipped while a client is connected, so calling it again has no effect once the
        // connection is up.
        if (!isConnecting()) {
            String socketAddress = ApplicationNiupp.getInstance().getSocketAddress();
            int socketPort = ApplicationNiupp.getInstance().getSocketPort();
            try {
                socketClient = IO.socket(socketAddress + ':' + socketPort);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                socketClient = null;
            }
            // A malformed URI leaves socketClient null, which reports openSocketFailed instead of
            // connecting.
            if (socketClient == null) {
                if (actionListener != null) {
                    actionListener.openSocketFailed();
                }
            } else {
                socketClient.on("connect", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // Joins with the stored user id and access token each time the
                                // connect event arrives; success is signalled by the server's JOIN
                                // reply, not by this event.
                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("userId", Settings.getUserInfo().getUserId())
                                            .put("accessToken", Settings.getAccessToken());
                                    socketClient.emit(JOIN, jo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .on("reconnect", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                if (actionListener != null) {
                                    actionListener.reconnectSuccess();
                                }
                            }
                        })
                        .on(JOIN, new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                if (actionListener != null) {
                                    actionListener.openSocketSuccess();
                                }
                                // Runs the send queued by doActionWithSocket; task is not cleared
                                // here, so each later JOIN reply runs it again.
                                if (task != null) {
                                    task.run();
                                }
                            }
                        })
                        .on(SEND_CHANNEL, new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                Log.d("xfy", Arrays.toString(args));
                            }
                        })
                        .on(RESPONSE, new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // Accepted only if it parses as JSON, its source is not "APP", its
                                // npp id matches mNppId and its type is not END. Accepting sets
                                // startRecord; a later NEW save still writes "[" if none was
                                // written yet.
                                Object o = args[0];
                                if (o != null) {
                                    String s = o.toString();
                                    try {
                                        JSONObject jo = new JSONObject(s);
                                        ActionBean response = new ActionBean(jo);
                                        if (!response.getSource().equals("APP")
                                                && response.getNppId() == mNppId
                                                && response.getType() != ActionBean.ACTION_TYPE.END) {
                                            startRecord = true;
                                            // When mNeedResponse is false, startRecord is still
                                            // set and only the forwarding to the listener is
                                            // skipped.
                                            if(mNeedResponse && actionListener != null){
                                                actionListener.success(response);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        // An unparseable payload and a null payload both report
                                        // failed(false, "wrongdata"), which does not ask for a
                                        // reconnect.
                                        e.printStackTrace();
                                        if (actionListener != null) {
                                            actionListener.failed(false, "wrongdata");
                                        }
                                    }
                                } else {
                                    if (actionListener != null) {
                                        actionListener.failed(false, "wrongdata");
                                    }
                                }
                            }
                        })
                        .on("disconnect", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                if (actionListener != null) {
                                    // args[0] holds the disconnect reason, passed on as the error
                                    // text.
                                    actionListener.failed(false, args[0].toString());
                                }
                            }
                        })
                        .on("reconnect_attempt", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                if (actionListener != null) {
                                    actionListener.reconnecting();
                                }
                            }
                        });
                // Connects only after all handlers are registered, so the connect event reaches
                // the join handler.
                socketClient.connect();
            }
        }
    }

    public void setNppId(int nppid) {
        mNppId = nppid;
    }


    @Override
    public boolean isConnecting() {
        // False both when no client exists and when one exists but is not connected.
        return socketClient != null && socketClient.connected();
    }


    @Override
    public void setNeedResponse(boolean needResponse) {
        mNeedResponse = needResponse;
    }

    @Override
    public boolean reconnect() {
        // Does nothing and always returns false; reconnect progress reaches the listener only
        // through the reconnect_attempt and reconnect handlers.
        return false;
    }

    @Override
    public void closeSocket() {
        // The listener is cleared first, so no callback reaches it during the close. Resetting
        // startRecord and saveTimes makes the next NEW start a new "[" list.
        actionListener = null;
        startRecord = false;
        saveTimes = 0;
        if (socketClient != null) {
            // off() removes every handler registered in openSocket before the client closes.
            socketClient.off();
            socketClient.close();
        }
        socketClient = null;
    }

    public void release() {
        // Besides closing the socket, this clears the queued task, the singleton reference and the
        // npp id, so the next getInstance() starts from defaults.
        closeSocket();
        task = null;
        instance = null;
        mNppId = 0;
        saveTimes = 0;
    }

    /**
     * Builds an action from its parts and always sends it over the socket while keeping the
     * current local-save setting; this also leaves mThroughSocket true for later calls.
     */
    private void doAction(int nppId, ActionBean.ACTION_TYPE type, int page, int time) {
        ActionBean bean = new ActionBean();
        bean.setNppId(nppId);
        bean.setType(type);
        bean.setPage(page);
        bean.setTime(time);
        doAction(bean, true, mSaveDataOnLocal);
    }

    private void doActionWithSocket(final ActionBean bean) {
        // Runs either now or later from the JOIN handler, so it checks the connection itself at
        // the moment it runs.
        Runnable actionRunnable = new Runnable() {
            @Override
            public void run() {
                if (isConnecting()) {
                    socketClient.emit(SEND_CHANNEL,bean.toJSONObject());
                    // After an END is sent, a TimerDownUtils built with 3 closes the client when
                    // it runs out. The client is not nulled, so a later send finds it present but
                    // not connected and reports a failure.
                    if (bean.getType() == ActionBean.ACTION_TYPE.END) {
                        TimerDownUtils t = new TimerDownUtils(3);
                        t.setCountDownListener(new TimerDownUtils.CountDownListener() {
                            @Override
                            public void timeUp() {
                                if (socketClient != null) {
                                    socketClient.close();
                                }
                            }
                        });
                        t.start();
                    }
                } else {
                    // The client exists but is not connected: a slow-network retry message is
                    // reported and no reconnect is attempted.
                    if(actionListener != null){
                        actionListener.failed(false,"网速好慢，重试一下吧");
                    }
                }
            }
        };
        // With no client yet, the send is kept as task and a socket is opened; the JOIN reply runs
        // it.
        if (socketClient == null) {
            task = actionRunnable;
            openSocket();
        } else {
            actionRunnable.run();
        }
    }

    private void saveActionOnLocal(final ActionBean actionBean) {
        final FileUtils fileUtils = FileUtils.getInstance();
        // Every fragment goes to the record folder under the app path, in a file named after
        // mNppId.
        final String path = fileUtils.getAPPPATH() + "/record";

        String save;
        if (actionBean.getType() == ActionBean.ACTION_TYPE.NEW) {//首次保存
            if (startRecord && saveTimes > 0) {//不重复保存
                return;
            }
            startRecord = true;
            save = "[";
        } else if (actionBean.getType() == ActionBean.ACTION_TYPE.END) {//文件最后一次保存
            save = "]";
        } else {
            // Trace: NEW writes "[" and saveTimes becomes 1. The next action sees 1 and writes
            // "a"; later ones see 2, 3 and write ",b" and ",c"; END writes "]", giving "[a,b,c]".
            if(saveTimes==1){
                save = actionBean.toListString();
            }else{
                save = "," + actionBean.toListString();
            }
        }
        // Counted on the calling thread before the write is queued, so the next action's comma
        // decision does not wait for the file write.
        saveTimes++;
        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final variables, and save is assigned in several branches.
        final String finalSave = save;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // getBytes() uses the platform default charset. mNppId is read when the runnable
                // runs, not when it is queued, so a release() in between changes the file name to
                // 0.
                fileUtils.saveFileInThread(finalSave.getBytes(), path, "" + mNppId, true, new FileUtils.FileSaveListener() {
                    @Override
                    public void saveProgress(int progress) {

                    }

                    @Override
                    public void saveSuccess(String path) {
                        // Reports the action whose fragment was written, so the "[" and "]" writes
                        // also produce success callbacks for the NEW and END actions.
                        if (actionListener != null) {
                            actionListener.success(actionBean);
                        }
                    }

                    @Override
                    public void saveFail(String errorInfo) {
                        if (actionListener != null) {
                            actionListener.failed(false, errorInfo);
                        }
                    }
                });
            }
        };
        // Created once and never replaced, so all saves share one thread and are written in the
        // order they were queued.
        if (saveOnLocalThread == null) {
            saveOnLocalThread = Executors.newSingleThreadExecutor();
        }
        saveOnLocalThread.execute(runnable);
    }
}
