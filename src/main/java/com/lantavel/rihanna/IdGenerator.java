package com.lantavel.rihanna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, different on every call so that two PendingIntents never
 * match. The count starts from the clock so that codes of an earlier run are not reused.
 */
public class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return counter.incrementAndGet();
    }
}
