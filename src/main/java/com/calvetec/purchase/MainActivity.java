/*
 * Unity host activity with static helpers. StartGame records the current time in seconds under
 * "lastOpenGameTime" in the default shared preferences. startScene relaunches the current Unity
 * activity with its own intent.
 */
package com.calvetec.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	public static Context mContext;
	
	private static SharedPreferences preferences;
	private static Handler handler;

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}
	
 	static AsyncTask<Void, Void, Void> mRegisterTask;
 	public static boolean isPrepared=false;

 	public static void StartGame(){
 		Log.d("game started", "steam");
		preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor editor = preferences.edit();
		// Dividing by 1000L truncates to whole seconds, so 12,345 ms is stored as 12.
		editor.putLong("lastOpenGameTime",  System.currentTimeMillis() / 1000L);
		editor.commit();
	}
	
	public static void startScene(){
		UnityPlayer.currentActivity.startActivity(UnityPlayer.currentActivity.getIntent());
	}
	
	
}
