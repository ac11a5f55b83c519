/*
 * Tests the launcher activity and provides two helpers that the other test classes share. launch
 * resolves the manifest's launch intent to a class name, loads that class and builds it through
 * setup. lastUnityMessage reads the newest line logged under tag Unity. The tests check that the
 * launched activity becomes UnityPlayer.currentActivity, that StartGame stores a time in seconds,
 * and that startScene restarts with the very same Intent.
 */
package com.calvetec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Launches the activity that the manifest names as the launcher, as Android does. */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws ClassNotFoundException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Class.forName throws ClassNotFoundException if the manifest names a class missing from
		// the test classpath.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** The last message that Unity received, as "object.method(text)". */
	public static String lastUnityMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// Returns null when nothing was logged yet, which tests use to assert that Unity got no
		// message.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	@Test
	public void launcherIsMainActivityAndBecomesUnitysCurrentActivity() throws Exception {
		Activity activity = launch();
		assertTrue(activity instanceof MainActivity);
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void startGameStoresTheTimeInSeconds() throws Exception {
		launch();
		long before = System.currentTimeMillis() / 1000L;
		MainActivity.StartGame();
		long stored = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).getLong("lastOpenGameTime", -1);
		// The stored value is bracketed by the clock in seconds before and after the call;
		// dividing by 1000 truncates, so 12345678 ms gives 12345 s.
		assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000L);
	}

	@Test
	public void startSceneStartsTheActivityAgainWithItsOwnIntent() throws Exception {
		Activity activity = launch();
		MainActivity.startScene();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// assertSame rather than equals: the started intent must be the activity's own Intent
		// instance.
		assertSame(activity.getIntent(), started);
	}
}
