/*
 * Static bridge called from Unity for in-app purchases. OpenActivityForPurchase starts the Consume
 * activity with the product id, public key and consume flags, but only when the store package is
 * installed. SendMessageToUnity later reports the outcome back to the Unity side, and ToastMaker
 * shows messages on the UI thread.
 */
package com.calvetec.purchase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class BuyActivity extends UnityPlayerActivity { 
	public static Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
    }
	
	public static void Init(BuyActivity unity) {
		mContext = unity;
	}
	//Open An Activity for BazaarPurchase
	public static void OpenActivityForPurchase(String _sku, String _base64, boolean _isConsume, boolean _isConsumeWithCheck, boolean _isAfterSuccessfulPurchase){
		// Without that package installed, no purchase screen starts and only a toast is shown.
		if(HasApplication("com.farsitel.bazaar")) {
			Intent intent = new Intent(UnityPlayer.currentActivity, Consume.class);
			intent.putExtra("SKU", _sku);
			intent.putExtra("Base64", _base64);
			intent.putExtra("isConsume", _isConsume);
			intent.putExtra("isConsumeWithCheck", _isConsumeWithCheck);
			intent.putExtra("isAfterSuccessfulPurchase", _isAfterSuccessfulPurchase);
			UnityPlayer.currentActivity.startActivity(intent);
		}
		else {
			// runOnUiThread posts the toast to the current activity's UI thread, so this method
			// also works when called from another thread.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				   public void run() {
					   Toast.makeText(UnityPlayer.currentActivity, "برنامه کافه بازار نصب نیست", Toast.LENGTH_LONG).show();
					   }
			});
		}
	}
	//Send Message To Unity After BazaarPurchase
	public static void SendMessageToUnity(String _sku, boolean _state, String _payload) {
		if(_state) {
		// The message goes to the Unity object "AndroidBridge" with the argument "sku,payload".
		// For sku "gold" and an empty payload, the argument is "gold,".
		UnityPlayer.UnitySendMessage("AndroidBridge", "PurhcaseSucceed", _sku+","+_payload);
		}
		else {
		UnityPlayer.UnitySendMessage("AndroidBridge", "PurhcaseFailed", _sku+","+_payload);
		}		
	}
	//A Toast For Unity
	public static void ToastMaker(final String _in){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			   public void run() {
				   Toast.makeText(UnityPlayer.currentActivity, _in, Toast.LENGTH_LONG).show();
				   }
		}); 
	}
	//Check If Application Have Installed In This Phone
	public static boolean HasApplication(String _in){
		final PackageManager pm =
		UnityPlayer.currentActivity.getPackageManager();
		List<ApplicationInfo> packages =
		pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			// This is a substring match, so any installed package whose name contains the given
			// text counts as present.
			if(packageInfo.packageName.contains(_in)){
				return(true);
			}
		}
		return(false);
	}
}
