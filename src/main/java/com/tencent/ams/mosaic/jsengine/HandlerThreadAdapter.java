package com.tencent.ams.mosaic.jsengine;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * HandlerThread 适配器。
 *
 * <p>封装 Android 原生 {@link HandlerThread}，实现 {@link JSWorkThread}。
 *
 * @see JSWorkThread
 */
class HandlerThreadAdapter implements JSWorkThread {

    /**
     * 底层 HandlerThread 实例
     */
    private final HandlerThread handlerThread;

    /**
     * 构造函数，创建 HandlerThread 适配器
     *
     * @param name   线程名称
     * @param priority 线程优先级，直接传给 {@link HandlerThread}
     */
    HandlerThreadAdapter(String name, int priority) {
        handlerThread = new HandlerThread(name, priority);
    }

    @Override
    public void start() {
        handlerThread.start();
    }

    @Override
    public Looper getLooper() {
        // Blocks until the started thread has prepared its Looper; returns null if it isn't alive.
        return handlerThread.getLooper();
    }

    @Override
    public boolean quit() {
        return handlerThread.quit();
    }

    @Override
    public boolean quitSafely() {
        // Unlike quit(), already-due messages still run before the loop ends.
        return handlerThread.quitSafely();
    }

    @Override
    public boolean isCurrentThread() {
        // HandlerThread is itself the Thread, so identity comparison tells whether the caller runs
        // on this worker.
        return Thread.currentThread() == handlerThread;
    }

    @Override
    public boolean isAlive() {
        return handlerThread.isAlive();
    }
}
