/*
 * Checks what the boot receiver does after a simulated reboot. It should re-arm alarms that were
 * set through AndroidNative.SetAlarm, except those cancelled or already past, and restart the
 * counter service only if it was running. Each test first launches the launcher activity. reboot
 * empties the shadow alarm list before broadcasting BOOT_COMPLETED, so any alarm seen afterwards
 * was scheduled by the receiver.
 */
package com.calvetec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortara.nativecode.AndroidNative;
import com.nortara.nativecode.MyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {
	private Activity activity;
	private Application application;
	private ShadowAlarmManager alarms;

	@Before
	public void launch() throws Exception {
		activity = MainActivityTest.launch();
		application = activity.getApplication();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/** A reboot loses every alarm; then Android sends BOOT_COMPLETED to the receivers that ask for it. */
	private void reboot() {
		// getNextScheduledAlarm removes the alarm it returns, so the empty loop body drains the
		// list.
		while (alarms.getNextScheduledAlarm() != null) {
		}
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcast receivers run when the main looper is idled, not inside sendBroadcast.
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void bootSetsAgainTheAlarmAheadButNotTheCancelledOneAndClearsThePastOne() {
		AndroidNative.SetAlarm(4, "Energy full", "Come back", 3600);
		long ahead = alarms.peekNextScheduledAlarm().triggerAtTime;
		// A negative delay puts this alarm 60 s in the past, so the reboot must drop it and clear
		// its flag.
		AndroidNative.SetAlarm(5, "Gift expired", "Too late", -60);
		AndroidNative.SetAlarm(6, "Daily gift", "Claim it", 7200);
		AndroidNative.CancenlAlarm(6);
		reboot();
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
		// Times are compared in whole seconds so a re-armed alarm may differ in milliseconds;
		// 1234000 and 1234999 both give 1234.
		assertEquals(ahead / 1000, scheduled.get(0).triggerAtTime / 1000);
		// The alarm's PendingIntent carries the request code as extra requestcode, which picks out
		// alarm 4.
		assertEquals(4, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("requestcode", -1));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(preferences.getBoolean(MyBroadcastReceiver.hasAlarmString + "4", false));
		assertFalse(preferences.getBoolean(MyBroadcastReceiver.hasAlarmString + "5", true));
	}

	@Test
	public void bootStartsTheCounterOnlyWhenItWasRunning() {
		reboot();
		assertNull(shadowOf(application).getNextStartedService());

		AndroidNative.StartTimerService();
		// StartTimerService already recorded a started service; clearing it ensures the one found
		// after the reboot came from the receiver.
		shadowOf(application).clearStartedServices();
		reboot();
		assertEquals(MyService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

		AndroidNative.StopTimerService();
		reboot();
		// After StopTimerService no start may follow the reboot, so the receiver's choice tracks
		// the last start or stop call.
		assertNull(shadowOf(application).getNextStartedService());
	}
}
