package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on the SDK's thread pool, running the main looper meanwhile. */
public class Await {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s. A condition already true returns at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            // Runs main-looper work, such as posted callbacks, between 10 ms polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
