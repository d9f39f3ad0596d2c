/*
 * Polls a condition every 10 ms and idles the main looper after each sleep, so results posted from
 * background threads get run. It fails with an AssertionError after 20 seconds, or at once if the
 * sleep is interrupted.
 */
package com.mirerel.recovmy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while the app's background tasks work, until a condition holds.
 */
final class Wait {

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
