package com.veltera.applock.services.monitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Drives the monitor's polling: message 1 runs the monitor's next round (onStart), which checks
 * the foreground app and sends message 1 again while locking is on.
 */
public class MonitorHandler extends Handler {

    private final IMonitorApp mMonitor;

    public MonitorHandler(IMonitorApp monitor) {
        super(Looper.getMainLooper());
        mMonitor = monitor;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            mMonitor.onStart();
        }
    }
}
