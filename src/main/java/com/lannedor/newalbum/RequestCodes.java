/*
 * Issues increasing integers for PendingIntent request codes, from 1001 on the first call; the
 * atomic counter keeps two callers on different threads from getting the same value.
 */
package com.lannedor.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code each call, so PendingIntents never share one.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
