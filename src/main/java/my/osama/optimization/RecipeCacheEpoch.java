/*
 * Keeps a shared counter from zero that invalidate atomically raises by one, so a saved current
 * value differs after any later invalidate.
 */
package my.osama.optimization;

import java.util.concurrent.atomic.AtomicLong;

public final class RecipeCacheEpoch {
    private static final AtomicLong EPOCH = new AtomicLong();

    private RecipeCacheEpoch() {
    }

    public static long current() {
        return EPOCH.get();
    }

    public static void invalidate() {
        EPOCH.incrementAndGet();
    }
}
