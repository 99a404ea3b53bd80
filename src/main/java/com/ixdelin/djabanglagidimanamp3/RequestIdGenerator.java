/*
 * Gives out request codes 1, 2, 3 and so on from one process-wide atomic counter, so two
 * concurrent callers never get the same value.
 */
package com.ixdelin.djabanglagidimanamp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes (for PendingIntents) that differ on every call. */
public final class RequestIdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestIdGenerator() {
    }

    public static int getNext() {
        return LAST.incrementAndGet();
    }
}
