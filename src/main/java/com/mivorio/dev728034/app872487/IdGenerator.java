package com.mivorio.dev728034.app872487;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so that no PendingIntent is taken for
 * an earlier one with other extras.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
