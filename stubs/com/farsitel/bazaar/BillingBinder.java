package com.farsitel.bazaar;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.xalopex.util.IabHelper;

import java.util.ArrayList;

/**
 * Stand-in for the Bazaar app's billing service, which is not rebuilt here. It answers as for a
 * user who has paid for nothing: billing supported, nothing owned, every buy request cancelled by
 * the user, every consume an item not owned. It has no way to answer paid.
 */
public class BillingBinder extends IInAppBillingService.Stub {
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(IabHelper.INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
		answer.putStringArrayList(IabHelper.INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		answer.putStringArrayList(IabHelper.INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
