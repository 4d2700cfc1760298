/*
 * Polls a condition every 20 ms and throws AssertionError once 20 seconds pass without it holding.
 */
package renretro.mimiron.ir;

import java.util.function.BooleanSupplier;

/** Waits for work that the app hands to its own threads. */
final class Wait {
    private Wait() {}

    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
