/*
 * Activity that only logs its creation under the "game" tag and sets no content view.
 */
package com.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NotificationActivity extends Activity
{
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		 Log.i("game", "NotificationActivity - onCreate");
	 }
}
