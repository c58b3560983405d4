/*
 * Wraps device services behind one shared instance: local notifications scheduled with
 * AlarmManager, network and clipboard checks, opening URLs, vibration, a screen wake lock and
 * device identification. Init stores the activity, notification icon and launch activity class,
 * which most other methods read, so it must run first. Each notification is built here and placed,
 * with the caller's identifier, inside a broadcast intent for NotificationPublisher that the alarm
 * fires later. cancelLocalNotifications rebuilds a matching pending intent to remove that alarm.
 */
package com.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class DeviceAndSystem {
		
	private final boolean mDebugMode = false;
	
	private static DeviceAndSystem instance = null;

	/**
	 * True lets the screen sleep normally; false means the wake lock is held while the app is
	 * started.
	 */
	private boolean autoPowerSave = true;
	private int icon = 0;
	private static Class<?> mainClass = null;
	/**
	 * Set by Init; methods that use it expect it to be non-null, except getClipBoardText, which
	 * returns null when it is missing.
	 */
	public static Activity activity = null;
	private PowerManager.WakeLock wakeLock = null;
	private boolean createdNotificationChannel = false;
	private String NOTIFICATION_CHANNEL_ID = "DEFAULT_CHANNEL_ID";
	private String NOTIFICATION_CHANNEL_NAME = "Default Category";
	
	private void _log( String msg){
		if(mDebugMode){
			Log.i("game", "DeviceAndSystem - " + msg);
		}
	}
	
	public static DeviceAndSystem getInstance(){
		if(instance == null){
			instance = new DeviceAndSystem();
		}
		return instance;
	}
	
	/**
	 * Re-acquires the wake lock when the app comes back only if power saving was turned off;
	 * onStop releases it under the same condition, so acquire and release stay paired.
	 */
	public void onStart(){
		if(wakeLock!=null && !autoPowerSave){
			wakeLock.acquire();
		}
	}
	
	public void onStop(){
		if(wakeLock!=null && !autoPowerSave){
			wakeLock.release();
		}
	}
	
	public void Init(Activity context, Class<?> mainClass, final int icon ){
		activity = context;
		this.icon = icon;
		DeviceAndSystem.mainClass = mainClass;
		Log.i( "game", "DeviceAndSysetem - Init/icon: " + icon );
	}
	
	/**
	 * Runs its body once per instance; channels exist only from Android O, so older versions just
	 * set the flag. The channel id here must match the one passed to the notification builder.
	 */
	private void createNotificationChannel(){
		if(!createdNotificationChannel){
			createdNotificationChannel = true;
		
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
	            // Register the channel with the system; you can't change the importance
	            // or other notification behaviors after this
	            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
	            notificationManager.createNotificationChannel(channel);
	        }
		}
    }
	
	/**
	 * time is in seconds from now, so 3600 fires the alarm one hour later. The notification is
	 * built now and stored in the intent; NotificationPublisher receives it when the alarm fires,
	 * and tapping it opens mainClass.
	 */
	public void addLocalNotification(String identifier,int time, String title, String message){
		
		createNotificationChannel();
		
	    _log("addLocalNotification id="+identifier+"  time = "+time+" title = "+title+" message = "+message);
        // create an intent to open the app when the notification is tapped
		
		Intent intent = new Intent(activity, mainClass);
		PendingIntent startActivityPendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity,NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
                .setAutoCancel(true)  
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(startActivityPendingIntent)
                .setContentText(message);
		
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_SOUND;

		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, identifier);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
	
        _log("addLocalNotification intent="+notificationIntent.toUri(0));
        
		// The request code identifier.hashCode() keeps one pending alarm per identifier:
		// scheduling the same identifier again replaces the earlier one through
		// FLAG_UPDATE_CURRENT, and cancelLocalNotifications finds it by the same code.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, identifier.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance(); 
		cal.add(Calendar.SECOND, time);  
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		   
		// From KitKat on, set may be deferred by the system, so setExact keeps the requested time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			am.setExact( AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		else
	   		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}
	
	public void cancelLocalNotifications(String identifier){
	    _log("cancelLocalNotifications id="+identifier);
		
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		// This matches the scheduled intent because extras are ignored when Android compares
		// pending intents; only the target class and request code matter.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, identifier.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}
	
	public boolean isActiveNetworkConnection(){
		
		ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connManager.getActiveNetworkInfo();
		return (nInfo!=null)&&(nInfo.isConnected());
	}
	
	/**
	 * Returns true whenever a network is active, even if starting the browser throws; without a
	 * network it shows a toast on the UI thread and returns false.
	 */
	public boolean OpenURL(final String url){
		
		if(isActiveNetworkConnection()){
				
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(browserIntent);
			} catch (Exception e) {
			}
			return true;
		}
		else{
		  	activity.runOnUiThread(
			    new Runnable() {
			        public void run() {
		      		Toast.makeText(activity, "Unfortunately, the requested url is not available. Please, check your internet connection!", Toast.LENGTH_LONG).show();
			   } } );  
	   }
		return false;
	}
	
	/**
	 * Acts only when the setting changes. Turning power saving off creates the screen-bright wake
	 * lock on first use and acquires it; turning it back on releases it after 15 seconds.
	 */
	public void SetAutoPowerSave( final boolean enable){
		if( autoPowerSave != enable){
			autoPowerSave = enable; 
			try {
				if(wakeLock==null){
					wakeLock = ((PowerManager)activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My WakeLock");
				}
				
				if(!enable){
					wakeLock.acquire();
				}
				else{
					activity.runOnUiThread(
					    new Runnable() {
					        public void run() {
							
								try {
									// Created inside runOnUiThread so the Handler binds to the
									// main looper; a Handler made on a thread without a looper
									// would throw.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
								        @Override
								        public void run() {
							        		try {
							        			wakeLock.release();
								        	} 
											catch (Exception e) {
												Log.i("game", "SetAutoPowerSave - excep - " + e.toString());
											}
								        }
								    }, 15000); // 15 sec
								} catch (Exception e) {
									Log.i("game", "SetAutoPowerSave - excep - " + e.toString());
								} 
							  
						    
					        } } ); 
				}
				
			} catch (Exception e) {
				Log.i("game", "SetAutoPowerSave - excep - " + e.toString());
			}
			

		}
	}
	
	/**
	 * Tries the telephony IMEI first, then Build.SERIAL, rejecting null, empty, all-zero and "0"
	 * values, plus "unknown" for the serial. The result is prefixed and lowercased, so a serial
	 * ABC123 gives "serabc123"; with neither source, "invalid id" is returned.
	 */
	public String GetDeviceID(){
		String deviceID=null;
		String temp=null;

		try {
			TelephonyManager tm=(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm!=null) {
				temp=tm.getDeviceId();
				if (((temp==null)||(temp.length()==0))||(temp.equals("000000000000000"))||(temp.equals("0"))) {
					deviceID=null;
				} else {
					deviceID="IMEI" + temp;
				}
			}
		}
		catch(Exception e) {
			Log.i("game", "TelephonyManager error ex: " + e);
		}

		if (deviceID==null) {	
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
				temp=android.os.Build.SERIAL;
				if (((temp==null)||(temp.length()==0))||(temp.equals("000000000000000"))||(temp.equals("0"))||(temp.equals("unknown"))) {
					deviceID=null;
				} else {
					deviceID="SER" + temp;
				}
			}
		}

		if (deviceID==null) {
			deviceID="invalid id";
		}
		return deviceID.toLowerCase(Locale.ROOT);
	}
	public String GetDeviceType(){
		return android.os.Build.DEVICE + " " + android.os.Build.MODEL;
	}
	public String GetOSName(){
		return "android";
	}
	
	public String GetOSVersion(){
		return Build.VERSION.RELEASE;
	}
	public String getCountryCode(){
		return Locale.getDefault().getCountry();
	}
	/**
	 * Returns null when Init has not run, the clipboard is empty, or its first item has no text.
	 */
	public String getClipBoardText(){
		if(activity == null)
		{
			return null;
		}
		else
		{	
			ClipData clip = ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
			CharSequence text = (clip != null && clip.getItemCount() > 0) ? clip.getItemAt(0).getText() : null;
			return (text != null) ? text.toString() : null;
		}

	}
	
	public boolean HasVibrator(){
		// Before Honeycomb there is no hasVibrator query, so a vibrator is assumed.
		if( Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
	    Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE); 
	    return v.hasVibrator();
	}
	
	public void Vibrate(){
		Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE); 
	    // Fixed 250 ms pulse.
	    v.vibrate(250);
	}
}
