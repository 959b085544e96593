/*
 * Returns increasing ints starting at 1; AtomicInteger keeps them distinct across threads until
 * the count wraps past Integer.MAX_VALUE.
 */
package com.mivorio.dev794332.app1024400;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so each PendingIntent the screens create is a distinct one.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
