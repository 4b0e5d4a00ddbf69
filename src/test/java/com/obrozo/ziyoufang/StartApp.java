/*
 * Launches the app, prints the launcher activity and its application, waits up to 10 s for the
 * next screen, gives it 500 ms to draw, then prints its class and a screenshot path.
 */
package com.obrozo.ziyoufang;

import android.app.Activity;

import org.junit.Test;

/** The README's start command: the launcher activity, then the screen its splash opens, printed and drawn. */
public class StartApp extends AppRun {
    @Test
    public void start() throws Exception {
        Activity splash = launch();
        System.out.println("started: " + splash.getClass().getName() + " in " + splash.getApplication().getClass().getName());
        Activity screen = next(10_000);
        pump(500);
        System.out.println("screen reached: " + screen.getClass().getName());
        System.out.println("screenshot: " + screenshot(screen, "screen").getAbsolutePath());
    }
}
