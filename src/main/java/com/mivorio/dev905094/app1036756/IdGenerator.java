/*
 * One process-wide counter behind a private constructor; next() is the only way to read it.
 */
package com.mivorio.dev905094.app1036756;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique ints, used as PendingIntent request codes.
 */
public final class IdGenerator {

    // Seeded from the clock, so codes from an earlier run of the process, whose PendingIntents
    // may still be held by the system, are unlikely to come up again.
    private static final AtomicInteger nextId =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private IdGenerator() {
    }

    public static int next() {
        // getAndIncrement is atomic, so two threads never get the same value; the seed is below
        // 2^30, so at least 2^30 calls pass before values turn negative.
        return nextId.getAndIncrement();
    }
}
