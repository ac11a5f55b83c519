/*
 * Tests MyService, the counter that Unity starts and reads through AndroidNative. Covered are the
 * count kept under timerCounter, the toast on each tick, GetTimer and ResetTimer, stopping by call
 * or by destroy, and the restart alarm after onTaskRemoved. The ticks come from a real background
 * timer, so tests sleep in real time, idle the main looper and accept a range of counts.
 * cancelTicks cancels any task left in MyService._mainTask, so it cannot keep counting into later
 * tests.
 */
package com.nortara.nativecode;

import static com.calvetec.purchase.MainActivityTest.lastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.calvetec.purchase.MainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private Activity activity;
	private SharedPreferences preferences;

	@Before
	public void launch() throws Exception {
		activity = MainActivityTest.launch();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@After
	public void cancelTicks() {
		Object task = MyService._mainTask;
		if (task != null) ((TimerTask) task).cancel();
	}

	/** Unity starts the counter; Android creates the service that was asked for. */
	private ServiceController<MyService> startCounter() {
		AndroidNative.StartTimerService();
		Intent started = shadowOf(activity).getNextStartedService();
		// startService is only recorded, so the service is built from the recorded intent and
		// given one start command by hand.
		return Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
	}

	/** The ticks come from a real Timer thread each second and run on the main looper. */
	private long countAfter(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(activity.getMainLooper()).idle();
		// Gives 0 if no tick has stored a count yet.
		return preferences.getLong("timerCounter", 0);
	}

	@Test
	public void counterAddsOneEachSecondAndToastsIt() throws Exception {
		startCounter();
		long count = countAfter(2500);
		// Ticks one second apart give about 2 in 2.5 s; the range 2 to 4 leaves room for the real
		// timer thread's timing.
		assertTrue("count " + count, count >= 2 && count <= 4);
		// The latest toast shows the last tick's count, so it must equal the stored value.
		assertEquals(String.valueOf(count), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getTimerSendsTheCountAndResetTimerZeroesIt() throws Exception {
		startCounter();
		long count = countAfter(1500);
		AndroidNative.GetTimer();
		// Ticks are applied only when the looper is idled, so none can land between the read above
		// and GetTimer.
		assertEquals("AndroidBridge.TimerFunction(" + count + ")", lastUnityMessage());
		AndroidNative.ResetTimer();
		AndroidNative.GetTimer();
		assertEquals("AndroidBridge.TimerFunction(0)", lastUnityMessage());
	}

	@Test
	public void stoppedCounterStopsCounting() throws Exception {
		ServiceController<MyService> service = startCounter();
		countAfter(1500);
		AndroidNative.StopTimerService();
		assertEquals(MyService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// StopTimerService is only recorded as a stopped service, so the destroy that would follow
		// is run here by hand.
		service.destroy();
		// A tick may already be queued at destroy, so the count is read after the queue drains and
		// must stay the same from then on.
		long afterLastTick = countAfter(1200);
		assertNull(MyService._mainTask);
		assertEquals(afterLastTick, countAfter(1500));
	}

	@Test
	public void destroyedCounterStopsCountingThoughUnityDidNotStopIt() throws Exception {
		ServiceController<MyService> service = startCounter();
		countAfter(1500);
		service.destroy();
		long atDestroy = countAfter(100);
		assertEquals(atDestroy, countAfter(1500));
	}

	@Test
	public void removingTheTaskWhileCountingSchedulesARestartOneSecondLater() {
		MyService service = startCounter().get();
		service.onTaskRemoved(activity.getIntent());
		ShadowAlarmManager.ScheduledAlarm restart =
				shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, restart.type);
		// Robolectric's clock does not move with real time here, so the trigger is exactly now
		// plus 1000 ms.
		assertEquals(SystemClock.elapsedRealtime() + 1000, restart.triggerAtTime);
		assertEquals(MyService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
		// The restart PendingIntent targets the service itself, not a broadcast.
		assertTrue(shadowOf(restart.operation).isService());
	}
}
