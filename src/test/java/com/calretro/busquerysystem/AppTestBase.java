/*
 * Base class for the Robolectric tests. Loading the class starts the stub server once per JVM, by
 * reflection on the class named StubServer with port 18089. Its helpers run work posted to the
 * main looper, where background tasks deliver their results.
 */
package com.calretro.busquerysystem;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Shared test setup: the stub server (stubs/server) runs once per JVM; helpers to let background work land. */
public abstract class AppTestBase {
    static {
        try {
            // A failure here aborts class initialisation, so every test that extends this class
            // fails.
            Class.forName("StubServer").getMethod("start", int.class).invoke(null, 18089);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until cond holds (background tasks post their results there), at most 20 s. */
    public static void waitFor(java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass runs whatever is queued on the main looper before cond is checked, then
            // sleeps 50 ms. An interrupt returns without a final check.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
