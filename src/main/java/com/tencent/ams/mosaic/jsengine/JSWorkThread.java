package com.tencent.ams.mosaic.jsengine;

import android.os.Looper;

/**
 * A worker thread with a Looper that the JS engine runs its work on.
 */
public interface JSWorkThread {
    void start();

    Looper getLooper();

    boolean quit();

    boolean quitSafely();

    boolean isCurrentThread();

    boolean isAlive();
}
