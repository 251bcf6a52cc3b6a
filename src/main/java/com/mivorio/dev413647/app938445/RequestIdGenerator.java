/*
 * Keeps one AtomicInteger per process, starting at 1, so the codes start again after a process
 * restart; getAndIncrement gives concurrent callers distinct values until the counter overflows
 * Integer.MAX_VALUE.
 */
package com.mivorio.dev413647.app938445;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so that two PendingIntents for
 * the same component never stand for each other.
 */
public final class RequestIdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestIdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
