/*
 * Decides when to ask the player to rate the app, and shows the prompt. init stores the activity
 * and title. appLaunched and eventRaise add to a launch count kept in the "apprater" preferences.
 * Once at least three counts and three days since the first recorded launch have passed, they show
 * a dialog. The dialog's buttons write back through the editor passed in: rating resets the day
 * wait, "later" resets both count and days, and "No, thanks" stops all future prompts. rateNow
 * opens the store link directly when a network is connected.
 */
package com.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

	/**
	 * Both thresholds must be met before the dialog shows.
	 */
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	private static AppRater _instance = null;

	public static AppRater getInstance() {
		if (_instance == null) {
			_instance = new AppRater();
		}
		return _instance;
	}

	/**
	 * Uses activity without a check, so init must come first.
	 */
	public boolean isActiveNetworkConnection() {
		ConnectivityManager connManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connManager.getActiveNetworkInfo();
		return (nInfo != null && nInfo.isConnected());
	}

	public Activity activity = null;
	private String APP_TITLE = "";
	private String APP_LINK = "";
	/**
	 * Blocks a second dialog. It is set before posting, and cleared by every close path, including
	 * onDismiss.
	 */
	private boolean isOpened = false;

	public void init(Activity a, String title) {
		Log.i("game", "AppRater.java inited");
		activity = a;
		APP_TITLE = title;
	}

	/**
	 * Returns quietly before init. The link stored here is what rateNow and the rate button open,
	 * so this must run before them.
	 */
	public void appLaunched(String link) {

		if (activity == null) {
			return;
		}

		APP_LINK = link;
		SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if ((prefs.getBoolean("dontshowagain", false))) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Three days is 259,200,000 ms, which fits in an int; e.g. the third launch shows the
			// dialog only at three days after the first launch or later.
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(activity, editor);
			}
		}

		// Commits after showRateDialog has only posted the dialog, so the count and first-launch
		// time are saved before any button writes through the same editor.
		editor.commit();
	}

	/**
	 * Counts like appLaunched and commits at once. With no stored first-launch time it uses now
	 * without saving it, so the day wait cannot be met until appLaunched records one.
	 */
	public void eventRaise() {
		Log.i("game", "eventRaise - 1");

		SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		editor.commit();

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(activity, editor);
			}
		}

	}

	/**
	 * Returns true once the intent is posted while a network is connected. A failure to start the
	 * activity inside the runnable is swallowed and does not change the result.
	 */
	public boolean rateNow() {
		boolean bOk = false;
		if (isActiveNetworkConnection()) {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							activity.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(APP_LINK)));
						} catch (Exception e) {
						}
					}
				});
				bOk = true;
			} catch (Exception e) {

			}
		}
		return bOk;
	}

	private void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		Log.i("game", "showRateDialog");

		// Stops a second dialog from stacking. Closing the dialog in any way clears the flag.
		if (isOpened) {
			return;
		}
		isOpened = true;
		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {

					try {
						final Dialog dialog = new Dialog(mContext);
						dialog.setTitle("Rate " + APP_TITLE);

						LinearLayout ll = new LinearLayout(mContext);
						ll.setOrientation(LinearLayout.VERTICAL);
						ll.setGravity(Gravity.CENTER);

						TextView tv = new TextView(mContext);
						tv.setText("If you enjoy using "
								+ APP_TITLE
								+ ", please take a moment to rate it. Thanks for your support!");
						tv.setPadding(10, 10, 10, 10);
						tv.setLayoutParams(new LayoutParams(450,
								LayoutParams.WRAP_CONTENT));
						ll.addView(tv);

						Button rate = new Button(mContext);
						rate.setText("Rate " + APP_TITLE);
						rate.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
									mContext.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(APP_LINK)));
									dialog.dismiss();
									isOpened = false;
									// Only the date is reset and the count stays at three or more,
									// so the prompt can return after another three days.
									if (editor != null) {
										editor.putLong("date_firstlaunch",
												System.currentTimeMillis());
										editor.commit();
									}
								} catch (Exception e) {

								}
							}
						});
						rate.setLayoutParams(new LayoutParams(450,
								LayoutParams.WRAP_CONTENT));
						ll.addView(rate);

						Button no = new Button(mContext);
						no.setText("No, thanks");
						no.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
									if (editor != null) {
										editor.putBoolean("dontshowagain", true);
										editor.commit();
									}
									isOpened = false;
									dialog.dismiss();

								} catch (Exception e) {

								}
							}
						});
						no.setLayoutParams(new LayoutParams(450,
								LayoutParams.WRAP_CONTENT));
						ll.addView(no);

						Button later = new Button(mContext);
						later.setText("Remind me later");
						later.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
									// Clears both the count and the date, so the prompt needs
									// three more counts and three more days.
									editor.putLong("date_firstlaunch",
											System.currentTimeMillis());
									editor.putLong("launch_count", 0);
									editor.commit();

									isOpened = false;
									dialog.dismiss();

								} catch (Exception e) {

								}
							}
						});
						later.setLayoutParams(new LayoutParams(450,
								LayoutParams.WRAP_CONTENT));
						ll.addView(later);

						dialog.setContentView(ll);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface d) {
								isOpened = false;
							}
						});
						dialog.show();

					} catch (Exception e) {
						// If building the dialog fails, clearing the flag lets a later call try
						// again.
						isOpened = false;
					}
				}
			});
		} catch (Exception e) {

		}

	}

}
