package com.tencent.wns.access;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A started worker thread whose handler delivers its messages to the given callback.
 */
public class HandlerThreadEx {
    private final HandlerThread thread;
    private final Handler handler;

    public HandlerThreadEx(String name, boolean daemon, int priority, Handler.Callback callback) {
        thread = new HandlerThread(name, priority);
        thread.setDaemon(daemon);
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
    }

    public Handler getHandler() {
        return handler;
    }
}
