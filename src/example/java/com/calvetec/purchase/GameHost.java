/*
 * Runs the launcher activity under Robolectric and calls the native plug-ins' static entry points
 * in the order a game would. After each step, report prints only the Unity log lines and toast
 * that the step added. The steps are: start the counter service, fire one notification alarm,
 * install the store package with the default BillingBinder, query installed apps and the device
 * id, and open the purchase screen. Nothing is asserted, so the printout is the only result, and
 * the steps share one launched activity and one set of shadow services.
 */
package com.calvetec.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.farsitel.bazaar.BillingBinder;
import com.nortara.nativecode.AndroidNative;
import com.nortara.nativecode.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The start. Unity can't be had here, so this plays the game's part: Android (Robolectric)
 * launches the app, Bazaar is installed with its billing stand-in, and the game's scripts call the
 * plug-ins' static methods. It prints what Unity receives and what the user sees.
 * Run: mvn -B test -Dtest=GameHost
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	/**
	 * Number of Unity log lines already printed; report resumes from this index so each step shows
	 * only its own messages.
	 */
	private int unitySeen;
	private int toastsSeen;

	private void report(String step) {
		System.out.println("== " + step);
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		for (; unitySeen < unity.size(); unitySeen++) System.out.println("   Unity receives " + unity.get(unitySeen).msg);
		// Only the latest toast's text can be read, so if a step shows several toasts only the
		// last is printed, though toastsSeen still moves past all of them.
		if (ShadowToast.shownToastCount() > toastsSeen) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		toastsSeen = ShadowToast.shownToastCount();
	}

	@Test
	public void play() throws Exception {
		Activity game = MainActivityTest.launch();
		report("Android launches " + game.getClass().getSimpleName());

		AndroidNative.StartGame();
		Intent counter = shadowOf(game).getNextStartedService();
		// Robolectric only records the startService intent, so the service is built from that
		// intent and given one start command by hand.
		Robolectric.buildService(MyService.class, counter).create().startCommand(0, 1);
		// Real time has to pass for the counter's background ticks; idling the main looper then
		// runs what they posted.
		Thread.sleep(3500);
		shadowOf(game.getMainLooper()).idle();
		AndroidNative.GetTimer();
		AndroidNative.StopTimerService();
		report("StartGame, the counter runs for 3.5 seconds, GetTimer, StopTimerService");

		AndroidNative.SetAlarm(1, "Energy full", "Come back and play", 30);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Firing delivers the alarm's broadcast, and the idle that follows lets the receiver run
		// and post notification 1.
		alarms.fireAlarm(alarm);
		shadowOf(game.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		report("SetAlarm(1, ..., 30 s) fires at " + new java.util.Date(alarm.triggerAtTime));
		System.out.println("   notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
				+ shown.extras.getString(Notification.EXTRA_TEXT) + ", opens "
				+ shadowOf(shown.contentIntent).getSavedIntent().getComponent().getShortClassName());

		PurchaseTest.installBazaar(game, new BillingBinder());
		AndroidNative.HasApplication("com.farsitel.bazaar");
		// org.example.chess is never installed, so this call shows the not-installed answer next
		// to the installed one.
		AndroidNative.HasApplication("org.example.chess");
		AndroidNative.GetUniqueId();
		report("HasApplication(bazaar), HasApplication(chess), GetUniqueId");

		BuyActivity.OpenActivityForPurchase("coins_100", "bm90LWEta2V5", true, false, false);
		Intent purchase = shadowOf(game).getNextStartedActivity();
		Consume screen = Robolectric.buildActivity(Consume.class, purchase).setup().get();
		// Billing work on the purchase screen finishes asynchronously, so runUntilClosed polls for
		// a bounded time; the report then says whether the screen actually closed.
		PurchaseTest.runUntilClosed(screen);
		report("OpenActivityForPurchase(coins_100) opens " + purchase.getComponent().getShortClassName()
				+ (screen.isFinishing() ? ", which closes" : ", which stays open"));
	}
}
