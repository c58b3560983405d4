/*
 * Watches the attached input devices for joysticks and passes their connect, disconnect, button
 * and axis events to native code on the GL thread. init posts a task to the UI thread that
 * schedules updateDevices on a single-thread scheduler, first after 50 ms and then every 2000 ms.
 * updateDevices keeps mControllers in step with the devices Android reports, adding new joystick
 * devices and removing at most one vanished controller per pass. The two dispatch methods look
 * controllers up by device id, so events from a device are forwarded only after a scan has added
 * it. setContext must come before init, or nothing is ever scheduled.
 */
package com.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameControllerInput {
	/**
	 * Milliseconds between device scans, so a controller is noticed up to about two seconds after
	 * it is plugged in or removed.
	 */
	private static final int PERIOD = 2000;
	/**
	 * Milliseconds before the first scan.
	 */
	private static final int START_SCHEDULE_DELAY = 50;
    
    private static boolean mDebug = false;

    public Activity activity = null;
    
    static private GameControllerInput _instance = null;
    
    /**
     * Written on the scheduler thread by updateDevices and read from input callbacks; both paths
     * go through synchronized methods of this object.
     */
    private ArrayList<GameController> mControllers = new ArrayList<GameController>();
    /**
     * A single thread, so two scans never run at once.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    static public GameControllerInput getInstance(){
    	if( _instance == null){
    		_instance = new GameControllerInput();
    	}
    	return _instance;
    }
    
    /**
     * After shutdown no further scans run; a later init schedules nothing, because the rejected
     * submission is caught inside init.
     */
    public void destroy() {
    	if (mScheduler != null) {
    		mScheduler.shutdown();
    	}
    }
    
    /**
     * The context is cast to Activity, so passing any other kind of Context throws
     * ClassCastException here.
     */
    public void setContext(Context ctx){
    	activity = (Activity)ctx;
    }
    
    public void init() {
		GameControllerInput._log("GameControllerInput is inited activity"+activity);
		if(activity!=null)
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Runnable updateDevicesTask = new Runnable() {
						public void run() {
							updateDevices();
						}
					};
					mScheduler.scheduleAtFixedRate(updateDevicesTask, 
							START_SCHEDULE_DELAY, PERIOD, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
				
				}
			}
		});
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public synchronized void updateDevices() {
    	// Below this level no controller is ever added, so both dispatch methods forward nothing.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
    		return;
    	}
    	try {
    		int[] deviceIds = InputDevice.getDeviceIds();
        	
    		for (int i = 0; deviceIds != null && i < deviceIds.length; i++) {
    			InputDevice device = InputDevice.getDevice(deviceIds[i]);
    			int sources = device.getSources();

    			// Verify that the device has control sticks.
    			if ((sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {

    				continue;
    			}

    			// Ids already in the list are skipped, so a repeated scan queues no second connect
    			// callback.
    			GameController conn = getController(deviceIds[i]);
    			if (conn == null) {
    				conn = new GameController(device);

    				mControllers.add(conn);

    				// Values are copied into finals because the native call runs later, on the GL
    				// thread.
    				final int connID = deviceIds[i];
    				final int connType = conn.mType;
		        
    				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
    					@Override
    					public void run() {
    						nativeGamepadConnected(connID, connType);
    					}
    				});
		        
    				_log("Device added: " + conn.mDevice.getName() + " " + connID + " " + connType + " sources = " + sources);
    			}
    		}

    		// Second pass: a controller whose id is absent from this scan is removed. For example,
    		// with controllers 5 and 7 and reported ids [7], controller 5 gets a disconnect
    		// callback and leaves the list.
    		for (int j = 0; j < mControllers.size(); j++) {
    			GameController conn = mControllers.get(j);
    			if (conn != null) {
    				boolean found = false;
    				for (int i = 0; deviceIds != null && i < deviceIds.length; i++) {
    					if (conn.getId() == deviceIds[i]) {
    						found = true;
    						break;
    					}
    				}

    				if (!found) {
    					final int connID = conn.getId();
    					final int connType = conn.mType;
		            
    					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
    						@Override
    						public void run() {
    							nativeGamepadDisconnected(connID, connType);
    						}
    					});
    					
    					_log("Device removed: " + conn.getName());
    					mControllers.remove(j);
    					// Removing shifts later elements down, so the loop stops here. A second
    					// vanished controller is handled on the next scan, 2000 ms later.
    					break;
    				}
    			}
    		}
    	} catch (Exception e) {
    	}
	}
	/**
	 * Linear search by device id; returns null for ids not added by updateDevices. Both hold this
	 * object's lock, as updateDevices changes the list on the scheduler thread.
	 */
	synchronized GameController getController(int id) {
		for (int i = 0; i < mControllers.size(); i++) {
			if (mControllers.get(i).getId() == id) {
				return mControllers.get(i);
			}
		}

		return null;
	}
	
	/**
	 * Always returns false, so the caller goes on to handle the event itself. System keys and keys
	 * from devices not in the list are ignored.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		_log("issystem1: "+event.isSystem()+" "+event.getKeyCode()+" "+event.getScanCode());
		
		if (!event.isSystem()) {
			final GameController conn = getController(event.getDeviceId());
			final int keyCode = event.getKeyCode();
			
			if (conn != null) {
				_log("dispatchKeyEvent deviceName: " + conn.getName() );
				final int connId = conn.getId();
				final int connType = conn.mType;
		        // Only ACTION_DOWN and ACTION_UP are forwarded; any other action, such as
		        // ACTION_MULTIPLE, falls through to default.
		        switch(event.getAction()) {
	            case KeyEvent.ACTION_DOWN: {
					if (keyCode >= 0) {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								nativeGamepadButtonDown(connId, connType, keyCode);
							}
						});
					}
	                break;
				}
	            case KeyEvent.ACTION_UP: {
					if (keyCode >= 0) {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								nativeGamepadButtonUp(connId, connType, keyCode);
							}
						});
					}
	            	break;
				}
	            default:
	                break;
	        	}
			}
		}

		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void dispatchGenericMotionEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return;
		}
		
		// Only moves from joystick-class sources are handled; presses arrive through
		// dispatchKeyEvent.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 
				&& 
				event.getAction() == MotionEvent.ACTION_MOVE) {
			GameController conn = getController(event.getDeviceId());
			if (conn != null) {
				InputDevice dev = event.getDevice();
				List<MotionRange> ranges = dev.getMotionRanges();
				Iterator<MotionRange> iter = ranges.iterator();
				// Every motion range of the device queues its own native call on each event,
				// including axes whose value has not changed.
				while(iter.hasNext()){
					final MotionRange range = iter.next();
					final int axis = range.getAxis();
					if(range != null){
						// With a flat of 0.1, a reading of -0.05 is sent as 0.0, while 0.3 is sent
						// unchanged.
						float axisValue = event.getAxisValue(range.getAxis());
						// Values inside the dead zone count as centered
						if (Math.abs(axisValue) <= range.getFlat()) {
							axisValue = 0.0f;
						}

				        final int connId = conn.getId();
				        final int connType = conn.mType;
				        final float connAxisVal = axisValue;
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								nativeGamepadAxisValueChanged(connId, connType, axis, connAxisVal);
							}
						});
                    }
				}
			}
		}
	}
	/**
	 * Logs only while mDebug is true.
	 */
	private static void _log(String msg) {
        if(GameControllerInput.mDebug)
            Log.i("xgame", "GameControllerInput - " + msg);
    }
    
    /**
     * Implemented in native code. id is the Android device id and deviceType is the controller's
     * mType; each call is made from a Runnable queued on the Cocos2dx GL view.
     */
    private static native void nativeGamepadAxisValueChanged(int id, int deviceType, int axis, float axisValue);
    private static native void nativeGamepadButtonDown(int id, int deviceType, int keycode);
    private static native void nativeGamepadButtonUp(int id, int deviceType, int keycode);
    private static native void nativeGamepadConnected(int id, int deviceType);
    private static native void nativeGamepadDisconnected(int id, int deviceType);
}
