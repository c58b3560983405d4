/*
 * Tracks game-controller input for one Android InputDevice. The constructor collects the axis
 * codes of the device's joystick-class motion ranges. onKeyDown and onKeyUp record each game key
 * as pressed (1) or released (0) in a sparse map, using isGameKey to decide which keys count.
 * Static helpers check Xperia keypad state through the context given to setContext, and check
 * whether any device labels its d-pad center key with the O-button symbol. The controller id is
 * assigned by the caller and is separate from the device id.
 */
package com.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

public class InputDeviceState {

    /**
     * Compared with the display label of the d-pad center key in xperiaIsXOkeysSwapped.
     */
    private final static char    DEFAULT_O_BUTTON_LABEL     = 0x25CB;
    /**
     * Static, so one context serves every instance; only xperiaIsKeypadOpen reads it.
     */
    private static Context      mContext;

    private InputDevice         mDevice;

    /**
     * Axis codes in the order getMotionRanges returns them; mAxisValues is allocated with the same
     * length.
     */
    private int[]               mAxes;
    private float[]             mAxisValues;

    /**
     * Maps a key code to 1 after a handled key-down and to 0 after a handled key-up; keys never
     * seen have no entry.
     */
    private SparseIntArray      mKeys;
    /**
     * Stays 0 until setControllerID assigns a pad number.
     */
    private int mControllerId;

    public InputDeviceState(InputDevice device) {
        mDevice = device;

        // A first pass counts the matching ranges so both arrays can be sized exactly; the second
        // pass fills them. Below API 12 both arrays stay empty. Example: joystick X and Y ranges
        // plus one touchpad range give numAxes 2 and mAxes {AXIS_X, AXIS_Y}.
        int numAxes = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            List<MotionRange> ranges = device.getMotionRanges();
            for (MotionRange range : ranges) {
                // A bit test against the joystick source class skips ranges that come from other
                // sources.
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                    numAxes += 1;
            }
        }
        mAxes = new int[numAxes];
        mAxisValues = new float[numAxes];

        mKeys = new SparseIntArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            int i = 0;
            List<MotionRange> ranges = device.getMotionRanges();
            for (MotionRange range : ranges) {
                // Uses the same filter as the counting pass, so i never passes numAxes.
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                    mAxes[i++] = range.getAxis();
            }
        }
    }

    /**
     * Values inside the flat dead zone return 0. Otherwise the magnitude is divided by the range's
     * end on that side, so the sign follows that end: value -0.5 with min -1 gives -0.5.
     */
    public static float ProcessAxis(MotionRange range, float value) {
        float absValue = Math.abs(value);
        // Example: with a flat of 0.1, a value of 0.05 or -0.1 returns 0.
        if (absValue <= range.getFlat())
            return 0f;
        else {
            if (value < 0)
                return absValue / range.getMin();
            else
                return absValue / range.getMax();
        }
    }

    public boolean onJoystickMotion(MotionEvent event) {
        // Events from non-joystick sources are reported as unhandled so the caller can route them
        // elsewhere.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)
            return false;

        for (int i = 0; i < mAxes.length; i++) {
            int axis = mAxes[i];
        }

        return true;
    }

    private static boolean isGameKey(int keyCode) {
        // The listed d-pad, face, start/select, back, menu and shoulder keys are accepted
        // directly.
        switch (keyCode) {
            // Dpad movement + center
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Button A, B, C, X, Y, Z
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_Z:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            // Shoulder keys
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                return true;

            // default
            default:
            	// On API 12 and later the platform gamepad check decides; older releases fall back
            	// to the numbered-button range.
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            		return KeyEvent.isGamepadButton(keyCode);
            	else
            		return isGamePadButton(keyCode);
        }
    }

    private static boolean isGamePadButton(int keyCode)
    {
    	// The range is inclusive, covering BUTTON_1 through BUTTON_16.
    	return (keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_16);
    }

    /**
     * Xperia devices: Return true if the open keypad is open
     *
     *    To detect if keypad is open, on XPERIA devices, we
     *    need to know the type of device and check for the
     *    open keypad values.
     */
    public static boolean xperiaIsKeypadOpen()
    {
        // Any exception is logged under "game", and the method returns false.
        try
        {
            String model = Build.MODEL;

            // Only models whose name contains R800 or RZ1i are checked; every other model returns
            // false.
            if ((model.indexOf("R800") >= 0) ||
                (model.indexOf("RZ1i") >= 0))
            {
                // The keypad counts as open only when navigation is d-pad and it is not hidden.
                if (mContext.getResources().getConfiguration().navigation ==
                    Configuration.NAVIGATION_DPAD &&
                    mContext.getResources().getConfiguration().navigationHidden ==
                    Configuration.NAVIGATIONHIDDEN_NO)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            Log.i("game", "xperiaIsKeypadOpen:" + e);
        }

        return false;
    }

    /**
     * Xperia devices: Return true if the open keypad is open and
     * X/O keys are swapped
     */
    public static boolean xperiaIsXOkeysSwapped()
    {
        try
        {
            // The method returns false before Gingerbread, without querying any devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                return false;
            }

            int ids[] = InputDevice.getDeviceIds();

            // A null id array skips the loop. The first device whose map labels DPAD_CENTER with
            // the O symbol returns true.
            for (int i = 0; ((ids != null) && (i < ids.length)); i++)
            {
                KeyCharacterMap characterMap = KeyCharacterMap.load(ids[i]);

                if (characterMap != null)
                {
                    if (DEFAULT_O_BUTTON_LABEL ==
                        characterMap.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
        catch (Exception e)
        {
            Log.i("game", "xperiaIsXOkeysSwapped:" + e);
        }

        return false;
    }

    public int getControllerID()
    {
        return mControllerId;
    }

    public boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Repeat events (repeat count above 0) return false and leave the map unchanged, so only
        // the first press of a held key is recorded.
        boolean handled = event.getRepeatCount() == 0 && isGameKey(keyCode);

        if (handled) {
                mKeys.put(keyCode, 1);
        }

        return handled;
    }

    public boolean onKeyUp(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Unlike onKeyDown, there is no repeat check here.
        boolean handled = isGameKey(keyCode);
        if (handled) {
            mKeys.put(keyCode, 0);
        }
        return handled;
    }

    public void setControllerID(int pad_id)
    {
        mControllerId = pad_id;
    }

    public int getDeviceID() {
        // Returns -1 when no device is held.
        return mDevice != null ? mDevice.getId() : -1;
    }

    public String getDeviceName() {
        // Returns an empty name when no device is held.
        return mDevice != null ? mDevice.getName() : "";
    }

    public static void setContext(Context context)
    {
        mContext = context;
    }
}
