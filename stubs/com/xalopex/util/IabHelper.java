/*
 * Imitates the library's IabHelper with fewer result codes and a shorter inventory query. Remote
 * and send-intent failures both come back as BILLING_RESPONSE_RESULT_ERROR, where the library
 * reports its own negative IABHELPER codes. The inventory query reads owned purchases without
 * fetching their SKU details.
 */
package com.xalopex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Replacement for the billing helper library, written from what com.calvetec.purchase.Consume
 * calls. It binds to the Bazaar app's billing service (API version 3), lists the items owned,
 * runs the purchase flow through the store's buy intent, checks each purchase's signature
 * against the app's public key, and consumes items. One asynchronous operation runs at a time.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	private ServiceConnection mConnection;
	private boolean mSetupDone;
	private boolean mAsyncInProgress;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful" : "Billing not supported"));
			}
		};
		Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
		intent.setPackage("com.farsitel.bazaar");
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			mConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void dispose() {
		mSetupDone = false;
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	private void flagStartAsync() {
		if (!mSetupDone) throw new IllegalStateException("Billing setup is not done");
		if (mAsyncInProgress) throw new IllegalStateException("Another billing operation is in progress");
		mAsyncInProgress = true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync();
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(inventory);
				mMainHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) {
		String continuation = null;
		try {
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
				int response = responseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error listing the items owned");
				ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				for (int i = 0; i < data.size(); i++) {
					// In this stub a purchase that fails verification is only left out and the
					// query still returns OK; the library's query returns
					// IABHELPER_VERIFICATION_FAILED when any purchase fails to verify.
					if (verify(data.get(i), signatures.get(i))) inventory.addPurchase(new Purchase(data.get(i)));
					else Log.w(TAG, "Purchase signature does not verify, left out: " + data.get(i));
				}
				continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuation));
		} catch (RemoteException | JSONException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Items owned listed");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		flagStartAsync();
		IabResult failure;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = responseCode(buy);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pending = buy.getParcelable(BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy " + sku);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString());
		}
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
		// With null data this stub gives USER_CANCELED for RESULT_CANCELED and ERROR otherwise;
		// the library reports IABHELPER_BAD_RESPONSE for null data before it looks at the result
		// code.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : responseCode(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed");
		} else if (!verify(purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE))) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature does not verify");
		} else {
			try {
				purchase = new Purchase(purchaseData);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
			} catch (JSONException e) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString());
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync();
		new Thread(new Runnable() {
			public void run() {
				IabResult consumed;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					consumed = new IabResult(response, "Consuming " + purchase.getSku());
				} catch (RemoteException e) {
					consumed = new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString());
				}
				final IabResult result = consumed;
				mMainHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** The store may send the response code as an int or a long; none at all means OK. */
	private static int responseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	/** Checks the store's SHA1withRSA signature of the purchase data against the app's X.509 public key. */
	private boolean verify(String purchaseData, String signature) {
		if (mPublicKey == null || signature == null) return false;
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			check.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}
}
