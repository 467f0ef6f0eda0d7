/*
 * One counter per process hands out 1, 2, 3 and on; incrementAndGet keeps codes distinct across
 * threads.
 */
package com.mivorio.dev546104.app962101;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents that differ
 * only in their extras stay apart.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
