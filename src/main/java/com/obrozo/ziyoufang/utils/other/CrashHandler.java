/*
 * Chains in front of whatever default handler was set before it. When a thread dies, it builds a
 * feedback record with the stack trace, platform and app version. It posts the record on a
 * separate thread and waits up to REPORT_TIMEOUT milliseconds. Then it passes the same thread and
 * exception on to the earlier handler.
 */
package com.obrozo.ziyoufang.utils.other;

import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Uncaught exception handler: posts the crash to user/feedback with type CRASH (the same record
 * ShareUtils posts for share errors), then hands the exception on to the previous default
 * handler, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * How long the report may take before the previous handler gets the exception.
     */
    private static final long REPORT_TIMEOUT = 3000;

    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Installs the handler once; a second call keeps the first one.
     */
    public static void register() {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second register call would wrap the handler around itself and send
        // every crash twice.
        if (old instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(old));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        // The full trace, causes included, is turned into a string for the content field.
        ex.printStackTrace(new PrintWriter(trace));
        final Map<String, String> params = new HashMap<>();
        params.put("content", "crash in thread " + thread.getName() + " :\n" + trace);
        params.put("type", CommonString.CRASH);
        params.put("platform", Settings.getPlatform());
        params.put("version", Settings.getVersionName());
        // Posted on its own thread (the crashing thread may be the main thread), waited for a
        // short while so the report leaves before the process dies.
        Thread report = new Thread(new Runnable() {
            @Override
            public void run() {
                NIUHttpRequest.postInThread("http://api.share-app.example/api/user/feedback", params, null);
            }
        });
        report.start();
        try {
            // join returns after three seconds even if the request is still running, so a stalled
            // network cannot hold the crashing thread for longer than that.
            report.join(REPORT_TIMEOUT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // When no handler was set before, nothing else runs after the report.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
    }
}
