/*
 * Wraps an InputDevice and classifies it: a controller counts as a generic joystick unless its
 * name contains the PS3 marker, matched case-insensitively. Without a device, getId returns -1 and
 * getName returns "Unknown".
 */
package com.utils;

import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

class GameController {

	public static final int CONTROLLER_ID_UNKNOWN = 0;
	public static final int CONTROLLER_ID_PS3 = 1;
	public static final int CONTROLLER_ID_JOYSTICK = 6;
	
    public static final String KEYPAD_PS3_CONTROLLER     = "PLAYSTATION(R)3";

	public int mType;
	public InputDevice mDevice;

	public GameController(InputDevice device) {
		mDevice = device;
		// Default type; only the name check below, on Gingerbread or later, can replace it.
		mType = CONTROLLER_ID_JOYSTICK;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if(mDevice!=null) {
				String name = device.getName();
				if(name.toLowerCase().contains(KEYPAD_PS3_CONTROLLER.toLowerCase())) {
					Log.i("xgame", "java - controller found - KEYPAD_PS3_CONTROLLER");
					mType = CONTROLLER_ID_PS3;
				}
			}
		}
	}

	public int getId() {
		return mDevice!=null ? mDevice.getId(): -1;
	}

	public String getName() {
		return mDevice!=null ? mDevice.getName(): "Unknown";
	}
}
