/*
 * Turns a fired alarm broadcast into a status-bar notification. onReceive gets the slot number
 * from the "requestcode" extra and marks that slot as no longer pending in the default shared
 * preferences. It reads the title and body stored for the slot and passes them to
 * generateNotificationNormalJelly, which builds and posts the notification.
 */
package com.calvetec.purchase;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

public class AlarmHandler extends BroadcastReceiver {
	private static SharedPreferences preferences;
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
			// A missing extra falls back to slot 0. The slot number is appended to each key
			// prefix, so slot 3 reads "alarmString3", "alarmTitleDataaaString3" and so on.
			final int requestcode = intent.getIntExtra("requestcode", 0);
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			// Clearing the flag first stops the boot-time scan in MyBroadcastReceiver from
			// scheduling this alarm again.
			editor.putBoolean(MyBroadcastReceiver.hasAlarmString + String.valueOf(requestcode), false);
			editor.commit();
 				String title = preferences.getString(MyBroadcastReceiver.alarmTitleData + String.valueOf(requestcode), "");
				String body = preferences.getString(MyBroadcastReceiver.alarmBodyData + String.valueOf(requestcode), "");
 			try {
				// The only call passes isMute as false, so the default notification sound plays.
				generateNotificationNormalJelly(context, title, body, requestcode, false);
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, no notification is posted, although the slot flag
				// has already been cleared.
				e.printStackTrace();
			}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void generateNotificationNormalJelly(Context context, String title, String message, int requestcode, boolean isMute)
			throws PackageManager.NameNotFoundException {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String packagename = context.getPackageName();
		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
		int appIcon = ai.icon;

		Intent intent = new Intent(context, MainActivity.class);
		// Tapping the notification brings MainActivity to the front, reusing an existing instance
		// and clearing activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification.Builder builder = new Notification.Builder(context);

		// The light blinks cyan, 500 ms on and 3000 ms off, and the big-text style lets a long
		// body expand past one line.
		builder.setContentIntent(pIntent).setSmallIcon(appIcon).setTicker(title).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).
		setDefaults(Notification.DEFAULT_VIBRATE).setLights(Color.CYAN, 500, 3000).
		setContentText(message).
		setStyle(new Notification.BigTextStyle().bigText(message));

		if(!isMute)builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// The slot number is also the notification id, so a later alarm for the same slot replaces
		// the earlier notification instead of adding one.
		notificationManager.notify(requestcode, builder.build());
	}
}
