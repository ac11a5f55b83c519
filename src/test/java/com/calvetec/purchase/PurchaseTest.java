/*
 * Tests the purchase path from Unity's OpenActivityForPurchase call, through the Consume screen,
 * to the message Unity gets back. installBazaar registers the store package and answers bind calls
 * with a given binder. openPurchase turns the recorded start intent into a running Consume
 * activity. runUntilClosed alternates real sleeps with looper time so that the billing helper's
 * background threads and the screen's posted work can both progress. The default BillingBinder
 * never reports a paid purchase, so these flows end in PurhcaseFailed; one test overrides
 * getBuyIntent to return a buy intent and then feeds results in by hand.
 */
package com.calvetec.purchase;

import static com.calvetec.purchase.MainActivityTest.lastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import com.farsitel.bazaar.BillingBinder;
import com.xalopex.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Compared exactly with the toast the app shows on failure, so it must match the app's text
	 * character for character.
	 */
	static final String FAILED_TOAST = "خطا در تراکنش";
	private Activity activity;

	@Before
	public void launch() throws Exception {
		activity = MainActivityTest.launch();
	}

	/** Bazaar is installed, and its billing service answers the bind with the given binder. */
	static void installBazaar(Activity activity, IBinder billing) {
		PackageInfo bazaar = new PackageInfo();
		bazaar.packageName = "com.farsitel.bazaar";
		// Without this package the app shows a not-installed toast instead of opening the screen.
		shadowOf(activity.getPackageManager()).installPackage(bazaar);
		// bindService calls for this component receive the given binder as their connection's
		// IBinder.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.farsitel.bazaar", "com.farsitel.bazaar.BillingService"), billing);
	}

	/** Unity asks for the purchase; Android opens the screen that was asked for. */
	private Consume openPurchase(String sku, boolean afterSuccessfulPurchase) {
		BuyActivity.OpenActivityForPurchase(sku, "bm90LWEta2V5", true, false, afterSuccessfulPurchase);
		// Only the recorded intent exists, so the Consume activity is built from it and setup
		// brings it to resumed.
		return Robolectric.buildActivity(Consume.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** Lets the billing helper's threads answer and the screen's retries run, until the screen closes. */
	static void runUntilClosed(Consume consume) throws InterruptedException {
		// At most 100 rounds, about 1 s of real time and 10 s of looper time in total; it returns
		// whether or not the screen closed, so callers assert isFinishing themselves.
		for (int i = 0; i < 100 && !consume.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(consume.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void openActivityForPurchaseOpensTheScreenWithTheExtras() {
		installBazaar(activity, new BillingBinder());
		BuyActivity.OpenActivityForPurchase("coins_100", "bm90LWEta2V5", true, false, true);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Consume.class.getName(), started.getComponent().getClassName());
		assertEquals("coins_100", started.getStringExtra("SKU"));
		assertEquals("bm90LWEta2V5", started.getStringExtra("Base64"));
		assertTrue(started.getBooleanExtra("isConsume", false));
		assertFalse(started.getBooleanExtra("isConsumeWithCheck", true));
		assertTrue(started.getBooleanExtra("isAfterSuccessfulPurchase", false));
	}

	@Test
	public void withoutBazaarOnlyAToastSaysItIsNotInstalled() {
		BuyActivity.OpenActivityForPurchase("coins_100", "bm90LWEta2V5", true, false, false);
		// null means no activity was started at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("برنامه کافه بازار نصب نیست", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toastMakerShowsTheText() {
		BuyActivity.ToastMaker("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseAnsweredUnpaidFailsAndClosesTheScreen() throws Exception {
		installBazaar(activity, new BillingBinder());
		Consume consume = openPurchase("remove_ads", false);
		runUntilClosed(consume);
		assertTrue(consume.isFinishing());
		assertEquals(FAILED_TOAST, ShadowToast.getTextOfLatestToast());
		// On failure Unity receives the SKU followed by an empty second field.
		assertEquals("AndroidBridge.PurhcaseFailed(remove_ads,)", lastUnityMessage());
	}

	@Test
	public void cancelButtonFailsAndClosesWhileBackDoesNothing() {
		installBazaar(activity, new BillingBinder());
		Consume consume = openPurchase("remove_ads", false);
		consume.onBackPressed();
		assertFalse(consume.isFinishing());
		// The cancel button is found by position, as the second child of the content view's root
		// layout, so reordering that layout breaks this test.
		ViewGroup layout = (ViewGroup) ((ViewGroup) consume.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(1).performClick();
		assertTrue(consume.isFinishing());
		assertEquals("AndroidBridge.PurhcaseFailed(remove_ads,)", lastUnityMessage());
	}

	@Test
	public void afterASuccessfulPurchaseTheFlowWaitsThreeSeconds() throws Exception {
		installBazaar(activity, new BillingBinder());
		Consume consume = openPurchase("coins_100", true);
		assertEquals("چند لحظه صبر کنید", ShadowToast.getTextOfLatestToast());
		// 2.9 s of looper time is just short of the three-second wait, so Unity must have no reply
		// yet; runUntilClosed then carries the clock past it.
		shadowOf(consume.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(lastUnityMessage());
		runUntilClosed(consume);
		assertTrue(consume.isFinishing());
		assertEquals("AndroidBridge.PurhcaseFailed(coins_100,)", lastUnityMessage());
	}

	@Test
	public void resultForAnotherRequestIsLeftAndAPurchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
		installBazaar(activity, new BillingBinder() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle answer = new Bundle();
				// Answering with a BUY_INTENT and no response code counts as OK, so
				// launchPurchaseFlow calls startIntentSenderForResult, which the loop below waits
				// for.
				answer.putParcelable(IabHelper.BUY_INTENT, PendingIntent.getActivity(
						activity, 0, new Intent("ir.cafebazaar.pardakht.BUY"), PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}
		});
		Consume consume = openPurchase("remove_ads", false);
		// Setup, the inventory query and the buy call run asynchronously, so the loop waits up to
		// 100 rounds for the intent sender request to be recorded.
		for (int i = 0; i < 100 && shadowOf(consume).getLastIntentSenderRequest() == null; i++) {
			Thread.sleep(10);
			shadowOf(consume.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Intent answer = new Intent()
				.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
				.putExtra(IabHelper.INAPP_PURCHASE_DATA, "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t-1\"}")
				.putExtra(IabHelper.INAPP_DATA_SIGNATURE, "c2lnbmVkIGJ5IG5vIG9uZQ==");
		// A different request code makes handleActivityResult return false and keep the pending
		// listener, so the later call with RC_REQUEST still finds it.
		consume.onActivityResult(Consume.RC_REQUEST + 1, Activity.RESULT_OK, answer);
		assertFalse(consume.isFinishing());
		assertNull(lastUnityMessage());
		// This signature does not verify against the screen's key, so the result is a verification
		// failure and the screen closes with the failure toast.
		consume.onActivityResult(Consume.RC_REQUEST, Activity.RESULT_OK, answer);
		assertTrue(consume.isFinishing());
		assertEquals(FAILED_TOAST, ShadowToast.getTextOfLatestToast());
		assertEquals("AndroidBridge.PurhcaseFailed(remove_ads,)", lastUnityMessage());
	}
}
