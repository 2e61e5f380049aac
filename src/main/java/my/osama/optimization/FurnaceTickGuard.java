/*
 * Holds a per-thread flag, false until set; callers set and read it, and one thread's setting
 * never changes another thread's reads.
 */
package my.osama.optimization;

public final class FurnaceTickGuard {
    private static final ThreadLocal<Boolean> EXTRA_TICK = ThreadLocal.withInitial(() -> false);

    private FurnaceTickGuard() {
    }

    public static boolean isExtraTick() {
        return EXTRA_TICK.get();
    }

    public static void setExtraTick(boolean extra) {
        EXTRA_TICK.set(extra);
    }
}
