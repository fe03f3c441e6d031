package com.tencent.wns.access;

import java.util.ArrayList;

/**
 * Collects items from any thread; exportAll hands over everything collected so far and starts a
 * new, empty buffer.
 */
public class TwinBuffer<T> {
    private ArrayList<T> buffer = new ArrayList<T>();

    /**
     * Returns how many items are buffered, this one included.
     */
    public synchronized int add(T item) {
        buffer.add(item);
        return buffer.size();
    }

    public synchronized ArrayList<T> exportAll() {
        ArrayList<T> all = buffer;
        buffer = new ArrayList<T>();
        return all;
    }
}
