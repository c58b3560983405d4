/*
 * Checks InputDeviceState's axis scaling and its game-key filter on input devices built by
 * Robolectric.
 */
package com.utils;

import static android.view.InputDevice.SOURCE_JOYSTICK;
import static android.view.KeyEvent.*;
import static com.utils.InputDeviceState.ProcessAxis;
import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceStateTest {
    // ProcessAxis: dead zone gives 0, otherwise the magnitude over the end on the value's side.
    @Test public void processAxis() {
        // Axis 0 runs from -2 to 4 with a flat of .25. The values .25 and -.25 sit on the edge of
        // the flat and still read 0. A value of 2 gives 2/4 = .5, and -1 gives -1/2 = -.5.
        InputDevice.MotionRange r = new InputDevice.Builder().setId(3).setSources(SOURCE_JOYSTICK)
                .addMotionRange(0, SOURCE_JOYSTICK, -2, 4, .25f, 0, 0).build().getMotionRange(0);
        assertEquals(0f, ProcessAxis(r, .25f), 0);
        assertEquals(0f, ProcessAxis(r, -.25f), 0);
        assertEquals(.5f, ProcessAxis(r, 2), 1e-6);
        assertEquals(-.5f, ProcessAxis(r, -1), 1e-6);
    }

    // onKeyDown/onKeyUp handle game keys only, and not key repeats.
    @Test public void gameKeys() {
        InputDeviceState s = new InputDeviceState(new InputDevice.Builder().setId(3).build());
        assertTrue(s.onKeyDown(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_BUTTON_A, 0)));
        assertTrue(s.onKeyDown(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_BUTTON_5, 0)));
        // A repeat count of 1 marks a key repeat, so the same button is refused this time.
        assertFalse(s.onKeyDown(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_BUTTON_A, 1)));
        assertFalse(s.onKeyDown(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_A, 0)));
        // The D-pad counts as a game key on release as well as press.
        assertTrue(s.onKeyUp(new KeyEvent(0, 0, ACTION_UP, KEYCODE_DPAD_UP, 0)));
        assertFalse(s.onKeyUp(new KeyEvent(0, 0, ACTION_UP, KEYCODE_A, 0)));
    }
}
