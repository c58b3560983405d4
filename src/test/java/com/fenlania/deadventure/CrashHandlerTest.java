/*
 * Checks the application's crash handler: it must be the default uncaught-exception handler, and
 * an exception escaping a thread must reach the previous handler as a new throwable whose message
 * is the build fingerprint and whose cause is the original.
 */
package com.fenlania.deadventure;

import static org.junit.Assert.*;

import android.os.Build;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test public void uncaughtExceptionReachesPreviousHandlerWithFingerprint() throws Exception { // crash handler
        DeadVentureApplication app = (DeadVentureApplication) RuntimeEnvironment.getApplication();
        assertSame(ReflectionHelpers.getField(app, "handler"), Thread.getDefaultUncaughtExceptionHandler());
        Object prev = ReflectionHelpers.getField(app, "androidDefaultUEH");
        List<Throwable> got = new ArrayList<>();
        Thread.UncaughtExceptionHandler rec = (t, e) -> got.add(e);
        // The previous handler is swapped for a recorder only around the thread run and is put
        // back after join, so later tests see the real one.
        ReflectionHelpers.setField(app, "androidDefaultUEH", rec);
        RuntimeException boom = new RuntimeException("boom");
        Thread t = new Thread(() -> { throw boom; });
        t.start();
        t.join();
        ReflectionHelpers.setField(app, "androidDefaultUEH", prev);
        assertEquals(1, got.size());
        assertEquals("Fingerprint: " + Build.FINGERPRINT, got.get(0).getMessage());
        assertSame(boom, got.get(0).getCause());
    }
}
