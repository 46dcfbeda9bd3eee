package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each time, so pending intents don't replace each other.
 */
public final class IdGenerator {
    /**
     * The counter starts at 1000, so the first code is 1001. The atomic counter keeps codes
     * distinct across threads until it passes Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
