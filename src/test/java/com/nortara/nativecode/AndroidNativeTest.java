/*
 * Exercises the static AndroidNative entry points a game calls, each against Robolectric's shadow
 * of the Android service involved. StartGame is checked through preferences and a started service,
 * ShowToast through toasts, HasApplication and SendAPK through the package manager, and SMS,
 * e-mail and rating through started activity intents. SetAlarm and CancenlAlarm are checked
 * through the alarm and notification managers, and GetUniqueId through telephony and secure
 * settings. Answers sent to Unity are read back with MainActivityTest.lastUnityMessage.
 */
package com.nortara.nativecode;

import static com.calvetec.purchase.MainActivityTest.lastUnityMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calvetec.purchase.MainActivity;
import com.calvetec.purchase.MainActivityTest;
import com.calvetec.purchase.MyBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeTest {
	private Activity activity;
	private SharedPreferences preferences;

	@Before
	public void launch() throws Exception {
		activity = MainActivityTest.launch();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// sourceDir is set because the test expects SendAPK to share a file Uri built from it.
		info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void startGameStoresTheTimeInSecondsAndStartsTheCounter() {
		long before = System.currentTimeMillis() / 1000L;
		AndroidNative.StartGame();
		long stored = preferences.getLong("lastOpenGameTime", -1);
		assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000L);
		// The default true makes this fail if StartGame never wrote isStopService.
		assertFalse(preferences.getBoolean("isStopService", true));
		assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void showToastShowsTheText() {
		AndroidNative.ShowToast("Level 3 unlocked");
		assertEquals("Level 3 unlocked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hasApplicationAnswersOneWhenInstalledAndZeroWhenNot() {
		install("org.example.maps");
		// Only part of the name is passed, yet the installed org.example.maps must match, so the
		// lookup is not by full package name.
		AndroidNative.HasApplication("example.maps");
		assertEquals("AndroidBridge.HasApplication(1)", lastUnityMessage());
		// No installed package matches this name, so Unity gets 0.
		AndroidNative.HasApplication("org.example.chess");
		assertEquals("AndroidBridge.HasApplication(0)", lastUnityMessage());
	}

	@Test
	public void sendSmsOpensMessagingWithNumberAndBody() {
		AndroidNative.SendSms("09121234567", "Join me");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:09121234567"), sms.getData());
		assertEquals("Join me", sms.getStringExtra("sms_body"));
	}

	@Test
	public void sendEmailOpensAChooserForAPlainTextMail() {
		AndroidNative.SendEmail("team@example.org", "Bug", "It froze");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail itself is carried as the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] {"team@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It froze", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rateOpensTheUriForEditing() {
		AndroidNative.Rate("bazaar://details?id=com.calvetec.purchase");
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, rate.getAction());
		assertEquals(Uri.parse("bazaar://details?id=com.calvetec.purchase"), rate.getData());
	}

	@Test
	public void sendApkSharesTheApkOfTheNamedApp() {
		install("org.example.maps");
		// A second installed package checks that SendAPK picks the APK of the app it names, not
		// just any installed one.
		install("org.example.chess");
		AndroidNative.SendAPK("example.maps");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream must be the file Uri of the sourceDir that install gave the named
		// package.
		assertEquals(Uri.fromFile(new File("/data/app/org.example.maps/base.apk")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void setAlarmFiresANotificationThatOpensTheGameAndClearsOnlyItsOwnFlag() {
		long before = System.currentTimeMillis();
		AndroidNative.SetAlarm(7, "Energy full", "Come back and play", 3600);
		AndroidNative.SetAlarm(8, "Chest ready", "Open it", 7200);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The delay is in seconds: 3600 gives a trigger 3,600,000 ms after the call, bracketed by
		// the clock before and after.
		assertTrue(alarm.triggerAtTime >= before + 3600_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3600_000);
		assertTrue(preferences.getBoolean(MyBroadcastReceiver.hasAlarmString + "7", false));

		alarms.fireAlarm(alarm);
		// Idling lets the fired alarm's receiver run and post notification 7.
		shadowOf(activity.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back and play", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// Firing clears only alarm 7's hasAlarm flag; alarm 8 has not fired and keeps its flag.
		assertFalse(preferences.getBoolean(MyBroadcastReceiver.hasAlarmString + "7", true));
		assertTrue(preferences.getBoolean(MyBroadcastReceiver.hasAlarmString + "8", false));
	}

	@Test
	public void cancelledAlarmIsGone() {
		AndroidNative.SetAlarm(3, "Daily gift", "Claim it", 60);
		AndroidNative.CancenlAlarm(3);
		// Cancelling by the same id removes the scheduled alarm itself from the manager.
		assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void getUniqueIdSendsAUuidOfAndroidIdDeviceIdAndSimSerial() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSimSerialNumber("8998");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		AndroidNative.GetUniqueId();
		// The high 64 bits are the ANDROID_ID hash, sign-extended. The low 64 bits put the device
		// id hash in the upper 32 bits and the SIM serial hash, masked to unsigned, in the lower
		// 32. Without the mask, a negative SIM hash such as -1 would sign-extend to all ones and
		// wipe out the device hash.
		UUID expected = new UUID("9774d56d682e549c".hashCode(),
				((long) "356938035643809".hashCode() << 32) | ("8998".hashCode() & 0xffffffffL));
		assertEquals("AndroidBridge.SetDeviceID(" + expected + ")", lastUnityMessage());
	}
}
