/*
 * Runs the game activity under Robolectric with GameControllerInput's native gamepad methods
 * replaced by S, which records each call as a short string. It checks four lifecycles: gamepads
 * found by the device poll and their input, audio focus together with immersive mode, the wake
 * lock, and cleanup on destroy. Each test starts from fresh singletons, because reset destroys the
 * controller input and nulls the static instances first.
 */
package com.fenlania.deadventure;

import static android.view.InputDevice.SOURCE_JOYSTICK;
import static android.view.MotionEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.*;
import com.android.vending.billing.StoreBillingService;
import com.utils.*;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GamepadLifecycleTest.S.class)
public class GamepadLifecycleTest {
    @Implements(GameControllerInput.class) public static class S {
        /**
         * Copy-on-write, so entries can be added while await and the assertions read the list;
         * each entry is the method tag followed by its arguments.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        @Implementation protected static void nativeGamepadConnected(int i, int t) { calls.add("c " + i + " " + t); }
        @Implementation protected static void nativeGamepadDisconnected(int i, int t) { calls.add("d " + i + " " + t); }
        @Implementation protected static void nativeGamepadButtonDown(int i, int t, int k) { calls.add("down " + i + " " + t + " " + k); }
        @Implementation protected static void nativeGamepadButtonUp(int i, int t, int k) { calls.add("up " + i + " " + t + " " + k); }
        @Implementation protected static void nativeGamepadAxisValueChanged(int i, int t, int a, float v) { calls.add("axis " + i + " " + t + " " + a + " " + v); }
    }

    Application app = RuntimeEnvironment.getApplication();
    ShadowInputManager im = shadowOf(app.getSystemService(InputManager.class));

    @Before public void reset() throws Exception {
        // Destroy comes before the instance is nulled, so a poll left running by the previous test
        // stops instead of reporting into calls.
        GameControllerInput.getInstance().destroy();
        // Static singletons outlive a single test in the same JVM, so each listed field is nulled
        // and the next getInstance builds a new object.
        for (Object[] f : new Object[][] {{GameControllerInput.class, "_instance"}, {AudioHelper.class, "instance"}, {DeviceAndSystem.class, "instance"}}) {
            Field x = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            x.setAccessible(true);
            x.set(null, null);
        }
        S.calls.clear();
    }

    // Bounded wait for the 2 s device poll to report s.
    void await(String s) throws Exception {
        // At most 60 rounds of 100 ms, about 6 s, which spans several 2 s polls; idling the main
        // looper lets posted reports land.
        for (int n = 0; n < 60 && !S.calls.contains(s); n++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(S.calls + " lacks " + s, S.calls.contains(s));
    }

    static InputDevice pad(int id, String name) {
        // The X and Y ranges run from -1 to 1 with a flat of 0.1, and values inside the flat are
        // reported as 0.
        return new InputDevice.Builder().setId(id).setName(name).setSources(SOURCE_JOYSTICK)
                .addMotionRange(AXIS_X, SOURCE_JOYSTICK, -1, 1, .1f, 0, 0)
                .addMotionRange(AXIS_Y, SOURCE_JOYSTICK, -1, 1, .1f, 0, 0).build();
    }

    // Gamepads: connect once, buttons and sticks of known pads reach native code, disconnect.
    @Test public void gamepads() throws Exception {
        DeadVenture a = Robolectric.buildActivity(DeadVenture.class).setup().get();
        // The final assertion shows that device 5's name gives type 1 and the plain name gives
        // type 6.
        im.addInputDevice(pad(5, "Sony PLAYSTATION(R)3 Controller"));
        im.addInputDevice(pad(6, "Pad"));
        await("c 6 6");
        // Each row is action, key code and device id: down and up on pad 5 reach native code,
        // while the key on unconnected device 9 and volume up on pad 5 produce no call.
        for (int[] k : new int[][] {{0, 96, 5}, {1, 96, 5}, {0, 96, 9}, {0, KeyEvent.KEYCODE_VOLUME_UP, 5}})
            a.dispatchKeyEvent(new KeyEvent(0, 0, k[0], k[1], 0, 0, k[2], 0));
        PointerCoords pc = new PointerCoords();
        pc.setAxisValue(AXIS_X, .05f);
        pc.setAxisValue(AXIS_Y, -.7f);
        // X at 0.05 lies inside the 0.1 flat and arrives as 0.0, Y at -0.7 passes unchanged, and
        // the event from device 9 is dropped.
        for (int d : new int[] {5, 9}) {
            MotionEvent e = obtain(0, 0, ACTION_MOVE, 1, new PointerProperties[] {new PointerProperties()},
                    new PointerCoords[] {pc}, 0, 0, 1, 1, d, 0, SOURCE_JOYSTICK, 0);
            shadowOf(e).setDevice(InputDevice.getDevice(d)); // Robolectric's getDevice() reads this
            a.dispatchGenericMotionEvent(e);
        }
        im.removeInputDevice(6);
        await("d 6 6");
        // The exact list also proves the order, a single connect per pad despite repeated polls,
        // and that pad 5 stays connected.
        assertEquals(asList("c 5 1", "c 6 6", "down 5 1 96", "up 5 1 96", "axis 5 1 0 0.0", "axis 5 1 1 -0.7", "d 6 6"), S.calls);
    }

    // Audio focus follows resume/pause, deferred to focus gain, once; focus gain re-applies immersive mode.
    @Test public void audioAndImmersiveFollowFocus() {
        ActivityController<DeadVenture> c = Robolectric.buildActivity(DeadVenture.class).setup();
        ShadowAudioManager am = shadowOf(app.getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest r = am.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, r.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, r.durationHint);
        c.pause();
        assertSame(r.listener, am.getLastAbandonedAudioFocusListener());
        View decor = c.get().getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // Resuming without window focus must not request audio focus, so the last request is still
        // the first one.
        c.windowFocusChanged(false).resume();
        assertSame(r, am.getLastAudioFocusRequest());
        c.windowFocusChanged(true);
        // The old r is evaluated before the assignment, so this compares the previous request with
        // the new one and leaves r holding the new one.
        assertNotSame(r, r = am.getLastAudioFocusRequest());
        int f = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(f, decor.getSystemUiVisibility() & f);
        // Losing and regaining window focus while audio focus is held requests nothing new.
        c.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(r, am.getLastAudioFocusRequest());
    }

    // Wake lock: held while started with power save off, released on stop.
    @Test public void wakeLockFollowsStartStop() {
        ActivityController<DeadVenture> c = Robolectric.buildActivity(DeadVenture.class).setup();
        DeviceAndSystem.getInstance().SetAutoPowerSave(false);
        PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
        assertTrue(w.isHeld());
        c.pause().stop();
        assertFalse(w.isHeld());
        // restart brings the activity through start again, and the same lock object is held again.
        c.restart();
        assertTrue(w.isHeld());
    }

    // onDestroy unbinds billing and stops the controller polls.
    @Test public void destroyReleasesBillingAndControllers() throws Exception {
        Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Without a resolve entry and a bound service for the billing intent, the bind made during
        // start-up has no connection to check.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, new ResolveInfo());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName("com.android.vending", "B"), new StoreBillingService(app));
        ActivityController<DeadVenture> c = Robolectric.buildActivity(DeadVenture.class).setup();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(InappPurchase.getInstance().getServiceConnection()));
        c.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(InappPurchase.getInstance().getServiceConnection()));
        // A pad added after destroy, followed by a wait longer than the 2 s poll, must produce no
        // native call, which shows the poll has stopped.
        im.addInputDevice(pad(7, "Pad"));
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(), S.calls);
    }
}
