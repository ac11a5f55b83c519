/*
 * Restores pending alarms after the device boots. For each flagged slot from 0 to 49 in the
 * default shared preferences, it parses the stored time. If that time is still in the future, it
 * schedules an AlarmHandler broadcast for the slot; if not, it clears the slot's flag. It then
 * starts MyService only when "isStopService" was saved as false.
 */
package com.calvetec.purchase;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortara.nativecode.MyService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Each key prefix is followed by a slot number; for example, "alarmDateString7" holds the time
	 * for slot 7. AlarmHandler reads the title and body keys.
	 */
	public static String hasAlarmString = "alarmString";
	public static String alarmDateString = "alarmDateString";
	public static String alarmTitleData = "alarmTitleDataaaString";
	public static String alarmBodyData = "alarmBodyDataaaString";
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
			// Any other action is ignored.
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

				for (int i = 0; i < 50; i++) {
					preferences = PreferenceManager.getDefaultSharedPreferences(context);
					if (preferences.getBoolean(hasAlarmString + String.valueOf(i), false)) {
						// The stored string must match this pattern exactly, including the two
						// spaces. A string that fails to parse throws ParseException, which is
						// logged and leaves the slot flagged.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd  HH:mm:ss");
						Date alarmTime = null;
						try {
							alarmTime = format.parse(preferences.getString(alarmDateString+ String.valueOf(i), ""));
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(alarmTime);
							Calendar now = Calendar.getInstance();
							if((calendar.getTimeInMillis() - now.getTimeInMillis())>0) {
								Intent cintent = new Intent(context, AlarmHandler.class);
								cintent.putExtra("requestcode", i);
								// Using the slot as the request code keeps each slot's
								// PendingIntent distinct, so scheduling one slot does not replace
								// another.
								PendingIntent pintent = PendingIntent.getBroadcast(context, i, cintent, PendingIntent.FLAG_ONE_SHOT);
								AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
								// RTC_WAKEUP uses wall-clock time and wakes the device when the
								// alarm fires.
								alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
										pintent);

							}
							else{
								preferences = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean(hasAlarmString+ String.valueOf(i), false);
								editor.commit();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				// the Unity activity is not running after boot, so the receiver's context is used
				preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The default is true, so when the key was never saved the service is not started.
				if(!preferences.getBoolean("isStopService", true)) {
					MyService.isStopped = false;
					context.startService(new Intent(context, MyService.class));
				}

			}
	}

	private static SharedPreferences preferences;

}
