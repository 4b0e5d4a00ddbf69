package com.obrozo.ziyoufang.utils.js;

import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class WrapperUtils {

    /**
     * Built when the class is first loaded, so Settings.getAppPath must already give the right
     * folder by then.
     */
    private static final String H5_ABS_PATH = Settings.getAppPath() + "/h5_wrapper";
    private static final String H5_WRAPPER = "/h5_wrapper";
    private static final String CHECK_UPDATE = "";
    private static final String FILE = "file:///";
    private static final String CONTROL_WRAPPER = "https://www.app.example/static/";
    private static final String CONTROL_WRAPPER_JS = "controlWrapper.js";
    private static final String REPLAY_WRAPPER_JS = "replayWrapper.js";
    private static final String KEY = "relativeAddress";
    private static final String ANDROID_PARAM = "deviceType=android";

    /**
     * Fetched lazily by downloadWrapper, copyWrapperTo and createJsWrapper; checkNoTemp uses it
     * without fetching, so one of those must run first.
     */
    private static FileUtils fileUtils;
    private static volatile WrapperUtils instance;
    private boolean downloadControl;
    private boolean downloadReplay;
    /**
     * Handles returned by NIUHttpRequest.get, kept so that release can pass them to
     * NIUHttpRequest.stop.
     */
    private Runnable controlDownload;
    private Runnable replayDownload;

    /**
     * get instance
     *
     * @return singleton
     */
    public static WrapperUtils getInstance() {
        if (instance == null) {
            synchronized (WrapperUtils.class) {
                if (instance == null) {
                    instance = new WrapperUtils();
                }
            }
        }
        return instance;
    }

    private WrapperUtils() {
    }


    public String getControlWrapperLocation() {
        return FILE + H5_ABS_PATH + "/" + WrapperType.CONTROL;
    }

    public String getReplayWrapperLocation() {
        return FILE + H5_ABS_PATH + "/" + WrapperType.REPLAY;
    }

    /**
     * Reads controlWrapper.js one byte at a time and decodes it with the platform default charset.
     * Any exception, such as a missing file, is printed and gives null.
     */
    public String getControlWrapperJsDetail() {
        File f = new File(H5_ABS_PATH, CONTROL_WRAPPER_JS);

        try {
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int len = -1;
            while ((len = fis.read()) != -1) {
                bos.write(len);
            }

            String result = bos.toString();
            bos.close();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Requests the base URL plus the page name, ending in "replayWrapper.html" for REPLAY. The
     * success flag is set right after the stream is handed to saveFileInThread.
     */
    public Runnable downloadWrapper(final WrapperType type) {
        if (fileUtils == null) {
            fileUtils = FileUtils.getInstance();
        }
        return NIUHttpRequest.get(CONTROL_WRAPPER + type, new NIUHttpRequest.GetDataListener() {
            @Override
            public void requestSuccess(long length, InputStream inputStream) {
                fileUtils.saveFileInThread(inputStream, H5_ABS_PATH, type.toString(), true, null);
                setDownLoadSuccess(type, true);
            }

            @Override
            public void requestFail(ErrorInfo errorInfo) {
                setDownLoadSuccess(type, false);
            }
        });
    }

    public void checkUpdate() {
    }

    /**
     * A leftover "<name>.tmp" is first passed to changeTempToOfficial, and the result is true if
     * that reports success or the page file already exists. Without a .tmp file, only the
     * existence of the page file counts.
     */
    public boolean checkNoTemp(WrapperType type) {
        boolean hasTemp = false;
        boolean hasWrapper = false;
        switch (type) {
            case CONTROL:
                hasTemp = fileUtils.exist(H5_ABS_PATH + "/" + type + ".tmp");
                break;
            case REPLAY:
                hasTemp = fileUtils.exist(H5_ABS_PATH + "/" + type + ".tmp");
                break;
        }

        hasWrapper = fileUtils.exist(H5_ABS_PATH + "/" + type);

        return hasTemp ? fileUtils.changeTempToOfficial(H5_ABS_PATH + "/" + type + ".tmp") || hasWrapper : hasWrapper;
    }


    /**
     * Starts both downloads and keeps their handles for release.
     */
    public void downloadAll() {
        controlDownload = downloadWrapper(WrapperType.CONTROL);
        replayDownload = downloadWrapper(WrapperType.REPLAY);
    }

    public void release() {
        if (controlDownload != null) {
            NIUHttpRequest.stop(controlDownload);
        }
        if (replayDownload != null) {
            NIUHttpRequest.stop(replayDownload);
        }
        controlDownload = null;
        replayDownload = null;
    }

    /**
     * Runs on a new thread: copies the stored page into desDir under the same name, then writes
     * the config JS there whatever the copy returned. The listener is called on that thread, with
     * desDir plus "/" plus the page name on success.
     */
    public void copyWrapperTo(final WrapperType type, final String desDir, final String value, final CopyWrapperListener listener) {
        if (fileUtils == null) {
            fileUtils = FileUtils.getInstance();
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = fileUtils.copyFile(H5_ABS_PATH + "/" + type, desDir, type.toString());
                createJsWrapper(type, desDir, value);
                if (listener != null) {
                    if (ret) {
                        listener.success(desDir + "/" + type);
                    } else {
                        listener.failed();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * 根据具体应用场景生成控制器的配置文件
     */
    public void createJsWrapper(WrapperType type, String path, String value) {
        // For a value of abc the file holds relativeAddress="abc"; the value is inserted as it is.
        String result = KEY + "=" + "\"" + value + "\"";
        String fileName = null;
        switch (type) {
            case CONTROL:
                fileName = CONTROL_WRAPPER_JS;
                break;
            case REPLAY:
                fileName = REPLAY_WRAPPER_JS;
                break;
        }
        if (fileUtils == null) {
            fileUtils = FileUtils.getInstance();
        }
        fileUtils.saveFileInThread(result.getBytes(), path, fileName, false, null);
    }

    /**
     * 根据具体应用场景生成控制器的配置文件
     */
    public void createControlWrapper(String value) {
        // Writes controlWrapper.js into the wrapper folder, which getControlWrapperJsDetail later
        // reads back.
        createJsWrapper(WrapperType.CONTROL, H5_ABS_PATH, value);
    }

    private void setDownLoadSuccess(WrapperType type, boolean isSuccess) {
        switch (type) {
            case CONTROL:
                downloadControl = isSuccess;
                break;
            case REPLAY:
                downloadReplay = isSuccess;
                break;
        }
    }

    /**
     * toString gives the page file name, which serves as the download path, the saved file name
     * and the URL suffix.
     */
    public enum WrapperType {
        CONTROL("controlWrapper.html"),
        REPLAY("replayWrapper.html");

        private String type;

        WrapperType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }
    }

    /**
     * An inner class, so creating one needs a WrapperUtils instance; both methods are empty
     * defaults that a subclass overrides to react.
     */
    public class CopyWrapperListener {
        void success(String path) {
        }

        void failed() {
        }
    }
}
