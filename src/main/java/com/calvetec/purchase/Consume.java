/*
 * Runs one purchase of a single product through an IabHelper and reports the result to Unity
 * through BuyActivity.SendMessageToUnity. onCreate copies the product id, public key and three
 * flags from the launching intent into static fields. It then starts helper setup, after a 3000 ms
 * delay when isAfterSuccessfulPurchase is set, and calls BuyButton to launch the purchase flow. A
 * successful setup triggers an inventory query. The inventory, purchase and consume listeners
 * share the same flag logic, which decides whether to consume the purchase, report success with
 * its token, or do both. onDestroy disposes the helper, and after that every listener returns
 * early.
 */
package com.calvetec.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.xalopex.util.IabHelper;
import com.xalopex.util.IabResult;
import com.xalopex.util.Inventory;
import com.xalopex.util.Purchase;

import java.util.List;

public class Consume extends Activity {
	/**
	 * These fields are static, so the anonymous listeners read the values set by the most recent
	 * onCreate, and a new launch overwrites them.
	 */
	static String SKU_NAME = "";
	/**
	 * isConsume makes a bought product get consumed. When isConsumeWithCheck is also set,
	 * consumption happens only if isAfterSuccessfulPurchase is set too; otherwise success is
	 * reported without consuming.
	 */
	public static boolean isConsume;
	public static boolean isConsumeWithCheck;
	public static boolean isAfterSuccessfulPurchase;
	IabHelper mHelper;
	IInAppBillingService mService;
	public static ProgressDialog progressBar;
	boolean mIsPremium = false;
	boolean userCanceled;
	static final String STATE_USER = "user";
	private String mUser;
	/**
	 * This request code is passed to launchPurchaseFlow, so the purchase screen's result comes
	 * back through onActivityResult.
	 */
	static final int RC_REQUEST = 2;
    
    /**
     * Holds the billing service interface while connected and drops it on disconnect.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
    };
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	if (mHelper == null) return;
	
	// Pass on the activity result to the helper for handling
	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	   super.onActivityResult(requestCode, resultCode, data);
	}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps mUser across recreation; onCreate falls back to "NewUser" on a fresh start.
		outState.putString(STATE_USER, mUser);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
	super.onDestroy();
	
	if (mHelper != null) {
	   // Nulling the helper after dispose is what triggers the listeners' mHelper == null checks,
	   // so callbacks arriving after destruction do nothing.
	   mHelper.dispose();
	   mHelper = null;
	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			 mUser = savedInstanceState.getString(STATE_USER);
		} else {
			 mUser = "NewUser";
		}
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
               WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout is looked up by name at runtime, so a layout resource named buy_layout must
        // exist in the host app's package.
        setContentView(getResources().getIdentifier("buy_layout", "layout", getApplicationContext().getPackageName()));	
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent intent = getIntent();
		final String base64EncodedPublicKey = intent.getStringExtra("Base64");
		SKU_NAME = intent.getStringExtra("SKU");
		isConsume = intent.getBooleanExtra("isConsume", false);
		isConsumeWithCheck = intent.getBooleanExtra("isConsumeWithCheck", false);
        isAfterSuccessfulPurchase = intent.getBooleanExtra("isAfterSuccessfulPurchase", false);
        // In this mode a waiting toast is shown, and the same setup and launch as the else branch
        // run after a 3000 ms delay.
        if(isAfterSuccessfulPurchase) {
        	 Toast.makeText(Consume.this, "چند لحظه صبر کنید", Toast.LENGTH_LONG).show();
	         final Context currentcontext = this;
             new Handler().postDelayed(new Runnable() { 
	             public void run() {
	    	        	if(HasApplication("com.farsitel.bazaar")) {
			         		Log.d("isFinishConsume1", String.valueOf(isConsume));
			         		mHelper = new IabHelper(currentcontext, base64EncodedPublicKey);
			         		mHelper.startSetup(new 
			      	         IabHelper.OnIabSetupFinishedListener() {
			      	         public void onIabSetupFinished(IabResult result) 
			      	         {
			      	            if (!result.isSuccess()) {
			      	               // Oh noes, there was a problem.
			      	            	return;
			      	            }     
			      	            if (mHelper == null) return;
			      	            // A successful setup queries owned items, so a product that is
			      	            // already owned is handled by mGotInventoryListener.
			      	            mHelper.queryInventoryAsync(mGotInventoryListener);
			      	         }
			         		});
	    	        	}
	    	            // BuyButton runs right after startSetup is called, not from its callback.
	    	            // If the store package is missing, mHelper stays null and BuyButton only
	    	            // shows the toast.
	    	            BuyButton(null);
             
	           }

	          }, 3000); 
        }
    	else {
        	if(HasApplication("com.farsitel.bazaar")) {
         		Log.d("isFinishConsume1", String.valueOf(isConsume));
         		mHelper = new IabHelper(this, base64EncodedPublicKey);
         		mHelper.startSetup(new 
      	         IabHelper.OnIabSetupFinishedListener() {
      	         public void onIabSetupFinished(IabResult result) 
      	         {
      	            if (!result.isSuccess()) {
      	               // Oh noes, there was a problem.
      	            	return;
      	            }     
      	            if (mHelper == null) return;
      	            mHelper.queryInventoryAsync(mGotInventoryListener);
      	         }
         		});
        	}
            BuyButton(null);
        }
       	
	}
	
	/**
	 * Back is ignored, so the screen closes only through CancelButton or the finish calls in the
	 * purchase listener.
	 */
	@Override
	public void onBackPressed()
	{
	    // not call super class to avoid going back
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	public void BuyButton(View v) {
		if(HasApplication("com.farsitel.bazaar")) {
		// With no helper, nothing is launched and no message goes back to Unity.
		if(mHelper != null) {
			try{
				mHelper.launchPurchaseFlow(this, SKU_NAME, RC_REQUEST, 
				         mPurchaseFinishedListener, "");
			}
			catch(IllegalStateException e){
				mHelper.flagEndAsync();
				new Handler().postDelayed(new Runnable() { 
			         public void run() {
			        	 BuyButton(null);
			        	 }
			         }, 100);
			}
		}
		}
		else {
		Toast.makeText(Consume.this, "برنامه کافه بازار نصب نیست", Toast.LENGTH_LONG).show();			
		}
	}	

	public void CancelButton(View v) {
		// Cancelling reports failure with an empty payload (for example "gold,") to Unity, then
		// closes the activity.
		BuyActivity.SendMessageToUnity(SKU_NAME, false, "");
		finish();
	}		

   IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
           new IabHelper.OnConsumeFinishedListener() {
           public void onConsumeFinished(Purchase purchase, 
                   IabResult result) {

               // if we were disposed of in the meantime, quit.
               if (mHelper == null) return;
               
               // A failed consume reports nothing. If isConsume is set and either
               // isConsumeWithCheck is unset or isAfterSuccessfulPurchase is set, the purchase
               // goes to consumeAsync again with this same listener. In every other case, success
               // and the purchase token go to Unity.
               if (result.isSuccess()) {
                    if(isConsume) {
                    	if(isConsumeWithCheck){
                    		 if(isAfterSuccessfulPurchase){
                    			 mHelper.consumeAsync(purchase, mConsumeFinishedListener);			                		  
			                }
                    		 else{
                                 Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                                 BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());	
			                }			                		  
                    	 }
                    	 else {
                    		 mHelper.consumeAsync(purchase, mConsumeFinishedListener);				                	  
                    	 }
                    }
                    else{
                        Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                        BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());
                    }
               }
           }
   };	
   
   IabHelper.QueryInventoryFinishedListener mGotInventoryListener
   = new IabHelper.QueryInventoryFinishedListener() {
   public void onQueryInventoryFinished(IabResult result,
      Inventory inventory) {

      if (mHelper == null) return;

      // Is it a failure?
      if (result.isFailure()) {
         return;
      }
      
      // Nothing happens here when the product is not owned; the purchase flow that BuyButton
      // started handles buying it.
      if(inventory.getPurchase(SKU_NAME) != null) {
      	// The flag table is the same as in the purchase listener. Without consume, success is
      	// reported with the token. With consume but no check, consumeAsync starts and success is
      	// reported at once. With consume and check, the purchase is consumed only when
      	// isAfterSuccessfulPurchase is set, and otherwise success is only reported.
      	if(isConsume) {
            	if(isConsumeWithCheck){
            		 if(isAfterSuccessfulPurchase){
                    	 mHelper.consumeAsync(inventory.getPurchase(SKU_NAME),
                                 mConsumeFinishedListener);			                		  
		                }
            		 else{
                         Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                         BuyActivity.SendMessageToUnity(SKU_NAME, true, inventory.getPurchase(SKU_NAME).getToken());	
		             }			                		  
            	 }
            	 else {
            		 mHelper.consumeAsync(inventory.getPurchase(SKU_NAME),
            				 	mConsumeFinishedListener);					                	  

                     Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                     BuyActivity.SendMessageToUnity(SKU_NAME, true, inventory.getPurchase(SKU_NAME).getToken());	
            	 }
      	}
      	else{
      		Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
            BuyActivity.SendMessageToUnity(SKU_NAME, true, inventory.getPurchase(SKU_NAME).getToken());
      	}
      }
   }
   };


   IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
   = new IabHelper.OnIabPurchaseFinishedListener() {
   public void onIabPurchaseFinished(IabResult result, 
      Purchase purchase) 
   {
       if (mHelper == null) return;	              
       // A failed result reports failure with an empty payload and closes the screen.
       if (result.isFailure()) {
           Toast.makeText(Consume.this, "خطا در تراکنش", Toast.LENGTH_LONG).show();
           BuyActivity.SendMessageToUnity(SKU_NAME, false, "");
           finish();
           return;
       }

       // A purchase for a different SKU is ignored and the activity stays open. A matching
       // purchase is handled by the flags, and then finish is called.
       if(purchase.getSku().equals(SKU_NAME)) {
          if(isConsume) {
            		if(isConsumeWithCheck){
            			if(isAfterSuccessfulPurchase){
		                	   mHelper.consumeAsync(purchase, mConsumeFinishedListener);			                		  
		                }
		                else{
		                     Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
		                     BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());	
		                }			                		  
	            	}
	            	else {
	            	   // Success is reported here without waiting for the consume result.
	            	   mHelper.consumeAsync(purchase, mConsumeFinishedListener);					                	  
		               Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
		               BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());	
	            	}
          	}
          	else {
                 Toast.makeText(Consume.this, "خرید با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                 BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());	
          	}
          finish();
       }
   }
   };
   
    /**
     * Same substring check as BuyActivity.HasApplication, but it uses this activity's package
     * manager instead of Unity's current activity.
     */
    public boolean HasApplication(String _in){
		final PackageManager pm =
		getPackageManager();
		List<ApplicationInfo> packages =
		pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.contains(_in)){
				return(true);
			}
		}
		return(false);
	}
}
