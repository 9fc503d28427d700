/*
 * Counts up from 1 with one atomic counter per process, so ids start again at 1 after the process
 * restarts.
 */
package com.mivevo.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for shapes the user adds on the map.
 */
public class IdSource {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
