package com.xalopex.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item bought, read from the purchase data JSON that the store signed. */
public class Purchase {
	private final String mSku;
	private final String mToken;

	Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
