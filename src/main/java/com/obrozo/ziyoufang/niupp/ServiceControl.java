/*
 * Bound service that hands clients a ControllerBinder whose getService() returns this service
 * instance, so callers can invoke its methods directly. onBind builds a new binder for each bind.
 * onUnbind returns true, so the system calls onRebind when clients bind again. onDestroy releases
 * any wake lock the service holds.
 */
package com.obrozo.ziyoufang.niupp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

public class ServiceControl extends Service {

    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ControllerBinder();
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Creates and acquires a partial wake lock only when none is held, so repeated calls do not
     * stack acquisitions.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "");
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            // Nulling it lets acquireWakeLock create and acquire a new lock later.
            mWakeLock = null;
        }
    }

    public class ControllerBinder extends Binder {
        //返回Controller实例
        public ServiceControl getService() {
            return ServiceControl.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, on later binds.
        return true;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        finishMain();
    }

    private void finishMain() {
    }
}
