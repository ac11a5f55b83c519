/*
 * Bridges a Unity game to Android features by exposing static methods that the game calls, and
 * each method works through UnityPlayer.currentActivity. Results go back asynchronously through
 * UnitySendMessage to a game object named "AndroidBridge" rather than as return values. Timer
 * control, alarms and game-start time all share the default SharedPreferences. Timer control also
 * shares the static MyService.isStopped flag with the counting service. Alarm data is stored under
 * keys that end in the alarm's request code, so each code names one alarm.
 */
package com.nortara.nativecode;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calvetec.purchase.AlarmHandler;
import com.calvetec.purchase.MyBroadcastReceiver;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class AndroidNative extends UnityPlayerActivity {
	public static Context mContext;
	private static SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a static field so code outside the activity can reach this context; it is set
		// again on each recreation.
		mContext = this;
	}

	/**
	 * Records the game-start time and then starts the counting service, in that order.
	 */
	public static void StartGame() {

		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit;
		edit = preferences.edit();
		// Seconds since the epoch, because the milliseconds value is divided by 1000.
		edit.putLong("lastOpenGameTime", System.currentTimeMillis() / 1000);
		edit.commit();
		StartTimerService();
	}



	/**
	 * The stop flag is cleared in memory and in preferences before the service starts, so its
	 * first tick does not cancel itself.
	 */
	public static void StartTimerService() {
		Intent intent = new Intent(UnityPlayer.currentActivity, MyService.class);
		MyService.isStopped = false;
		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit;
		edit = preferences.edit();
		edit.putBoolean("isStopService", false);
		edit.commit();
		UnityPlayer.currentActivity.startService(intent);
	}

	/**
	 * The flag is set before stopService so a tick already queued sees it and cancels the task.
	 */
	public static void StopTimerService() {
		Intent intent = new Intent(UnityPlayer.currentActivity, MyService.class);
		MyService.isStopped = true;
		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit;
		edit = preferences.edit();
		edit.putBoolean("isStopService", true);
		edit.commit();
		UnityPlayer.currentActivity.stopService(intent);
	}

	/**
	 * The service reads and increments this key, so the tick after a reset stores 1.
	 */
	public static void ResetTimer() {
		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit;
		edit = preferences.edit();
		edit.putLong("timerCounter", 0);
		edit.commit();

	}

	/**
	 * Sends the stored count as a decimal string, or "0" if the service has never ticked.
	 */
	public static void GetTimer() {

		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		UnityPlayer.UnitySendMessage("AndroidBridge", "TimerFunction",
				String.valueOf(preferences.getLong("timerCounter", 0)));

	}



	/**
	 * A Toast must be created on a thread with a Looper, so the work is posted to the UI thread;
	 * inText is final so the Runnable can capture it.
	 */
	public static void ShowToast(final String inText) {

		Runnable task = new Runnable() {
			@Override
			public void run() {

				Toast.makeText(UnityPlayer.currentActivity, inText,
						Toast.LENGTH_LONG).show();

			}
		};

		UnityPlayer.currentActivity.runOnUiThread(task);

	}

	/**
	 * This is a substring test, so "foo" also matches "com.foo.bar". The first match ends the
	 * scan, and the answer is sent as "1" or "0".
	 */
	public static void HasApplication(String text) {
		List<ApplicationInfo> packages;
		PackageManager pm;

		pm = UnityPlayer.currentActivity.getPackageManager();
		// get a list of installed apps.
		packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		boolean exist = false;
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.contains(text)) {
				exist = true;
				break;
			}
		}

		UnityPlayer.UnitySendMessage("AndroidBridge", "HasApplication", exist ? "1" : "0");

	}

	/**
	 * The smsto: URI opens a messaging app with the recipient and body already filled in; the user
	 * still has to send it.
	 */
	public static void SendSms(String inNumber, String inMessage) {

		Uri sms_uri = Uri.parse("smsto:" + inNumber);
		Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
		sms_intent.putExtra("sms_body", inMessage);
		UnityPlayer.currentActivity.startActivity(sms_intent);

	}

	public static void SendEmail(String inMail, String inSubject,
			String inMessage) {

		// The user picks the mail app from a chooser titled "Send Email".
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { inMail });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, inSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, inMessage);
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(
				emailIntent, "Send Email"));

	}

	/**
	 * The argument is parsed as a whole URI, so the caller must pass a full URI and not a bare
	 * name.
	 */
	public static void Rate(String inPackageName) {
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(inPackageName));
		UnityPlayer.currentActivity.startActivity(intent);
	}



	public static void SendAPK(String applicationName) {

		List<ApplicationInfo> packages;
		PackageManager pm;
		String filepath = null;
		pm = UnityPlayer.currentActivity.getPackageManager();
		// get a list of installed apps.
		packages = pm.getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1
					|| (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				continue;
			// The first installed app whose APK path contains applicationName wins, and that path
			// is what gets shared.
			if (packageInfo.sourceDir.contains(applicationName)) {
				filepath = packageInfo.sourceDir;
				break;
			}
		}

		// If no non-system app matched, filepath is still null here and new File(null) throws a
		// NullPointerException.
		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(filepath)));
		UnityPlayer.currentActivity.startActivity(shareIntent);
	}


	@SuppressWarnings("deprecation")
	public static void SetAlarm(int requestCode, String title, String text,
			int timeInSeconds) {
		Calendar fcalendar;
		fcalendar = Calendar.getInstance();
		Log.d("loggg", "a");
		Log.d("loggg2", String.valueOf(UnityPlayer.currentActivity));

		// Adds timeInSeconds to the current time, so 3600 gives a time one hour from now.
		fcalendar.add(Calendar.SECOND, timeInSeconds);

		Intent fintent = new Intent(UnityPlayer.currentActivity,
				AlarmHandler.class);
		fintent.putExtra("requestcode", requestCode);

		// The request code keys the PendingIntent, so scheduling again with the same code targets
		// the same broadcast to AlarmHandler.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(
				UnityPlayer.currentActivity, requestCode, fintent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity
				.getSystemService(Context.ALARM_SERVICE);

		// RTC_WAKEUP fires on the wall clock and wakes the device if it is asleep.
		manager.set(AlarmManager.RTC_WAKEUP, fcalendar.getTimeInMillis(),
				alarmIntent);
		// This human-readable fire time is stored beside the alarm and not used for scheduling.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd  HH:mm:ss");
		String dateofset = df.format(fcalendar.getTime());

		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit;
		edit = preferences.edit();
		// Each key is a constant from MyBroadcastReceiver plus the request code. For example, code
		// 7 writes four entries ending in "7": date, flag, title and body. Each entry is committed
		// on its own.
		edit.putString(MyBroadcastReceiver.alarmDateString + String.valueOf(requestCode),
				dateofset);
		edit.commit();

		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		edit = preferences.edit();
		edit.putBoolean(MyBroadcastReceiver.hasAlarmString + String.valueOf(requestCode), true);
		edit.commit();

		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		edit = preferences.edit();
		edit.putString(MyBroadcastReceiver.alarmTitleData + String.valueOf(requestCode), title);
		edit.commit();

		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		edit = preferences.edit();
		edit.putString(MyBroadcastReceiver.alarmBodyData + String.valueOf(requestCode), text);
		edit.commit();

	}

	/**
	 * Builds a PendingIntent equal to the one SetAlarm made for this code, so the AlarmManager can
	 * find it.
	 */
	public static void CancenlAlarm(int code) {

		Intent fintent = new Intent(UnityPlayer.currentActivity,
				AlarmHandler.class);

		// Intent matching ignores extras, so the target class and request code alone find the
		// alarm; its flag is cleared so that a reboot does not set it again.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(
				UnityPlayer.currentActivity, code, fintent,
				PendingIntent.FLAG_ONE_SHOT);

		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit;
		edit = preferences.edit();
		edit.putBoolean(MyBroadcastReceiver.hasAlarmString + String.valueOf(code), false);
		edit.commit();

	}

	public static void GetUniqueId() {
		final TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity
				.getBaseContext().getSystemService(
						Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so hashCode never runs
		// on null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(UnityPlayer.currentActivity
						.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The high 64 bits are the Android ID hash. The low 64 bits are the device ID hash shifted
		// into the top half, with the SIM serial hash in the bottom half. The 0xffffffffL mask
		// stops sign extension: a hash of -1 becomes 0x00000000FFFFFFFF and does not overwrite the
		// device bits with ones.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		String deviceId = deviceUuid.toString();

		UnityPlayer.UnitySendMessage("AndroidBridge", "SetDeviceID", deviceId);

	}

}
