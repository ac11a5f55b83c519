/*
 * Runs a started service that adds one to a persistent counter about once a second and shows each
 * new value as a toast. A static Timer fires a TimerTask on its own background thread. The task
 * posts an empty message to a Handler, which calls RUN on the thread that created the service. RUN
 * stores the incremented "timerCounter" in the default SharedPreferences, the same key
 * AndroidNative reads and resets. The static isStopped flag, set by AndroidNative, makes the next
 * tick cancel the task. It also stops onTaskRemoved from scheduling a restart.
 */
package com.nortara.nativecode;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.calvetec.purchase.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
    private static SharedPreferences        preferences;
    /**
     * Static, so one timer thread serves every instance of the service for the life of the
     * process.
     */
    private static Timer                    timer = new Timer();
    public static mainTask                  _mainTask;
    public static boolean                   isStopped = false;
    /**
     * A Handler built with no Looper argument binds to the Looper of the creating thread, so RUN
     * happens there and not on the timer thread.
     */
    private final Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RUN();
        }
    };
    private class mainTask extends TimerTask

    {
        @Override
        public void run() {
            toastHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startService();

    }

    /**
     * A TimerTask cannot be scheduled twice, so a new one is always made. Cancelling the old one
     * first keeps two tasks from ticking on the shared timer.
     */
    private void startService()
    {

        isStopped = false;
        if (_mainTask == null)
        {
            _mainTask = new mainTask();
        }
        else
        {
            _mainTask.cancel();
            _mainTask = new mainTask();
        }

        // No initial delay, so the first tick comes at once. With a fixed rate, late ticks are run
        // in a quick burst to catch up.
        timer.scheduleAtFixedRate(_mainTask, 0, 1000);
    }

    @Override
    public void onDestroy() {
        // A stopped service takes its task with it; onCreate schedules a new one on the next start.
        if (_mainTask != null)
        {
            _mainTask.cancel();
            _mainTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it kills it, and onCreate
        // then schedules the timer again.
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }





    public void RUN() {

        preferences = PreferenceManager
                .getDefaultSharedPreferences(MyService.this);
        // Cancelling stops later ticks, but the current tick still increments and shows the
        // counter below.
        if (isStopped)
        {
            if (_mainTask != null)
            {
                _mainTask.cancel();
                _mainTask = null;
            }
        }

        preferences = PreferenceManager
                .getDefaultSharedPreferences(MyService.this);
        SharedPreferences.Editor edit;
        edit = preferences.edit();
        // The default of 0 makes the very first tick store 1.
        long longCounter = preferences.getLong("timerCounter", 0);
        longCounter++;

        edit.putLong("timerCounter", longCounter);
        edit.commit();
        Toast.makeText(MyService.this, String.valueOf(longCounter), Toast.LENGTH_LONG).show();


    }




    @SuppressWarnings("deprecation")
    private void generateNotificationNormalJelly(Context mContext,
                                                 String title, String desc, int MSG_ID, boolean isMute)
            throws PackageManager.NameNotFoundException {
        NotificationManager mNM = (NotificationManager) mContext
                .getSystemService(NOTIFICATION_SERVICE);
        // The notification's small icon is the app's own launcher icon, looked up by package name;
        // the lookup can throw NameNotFoundException.
        String packageName = this.getPackageName();

        PackageManager packageManager = this.getPackageManager();
        ApplicationInfo applicationInfo = packageManager
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        int appIcon = applicationInfo.icon;

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no flags, so every notification from here shares one PendingIntent
        // back to MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                intent, 0);

        Notification.Builder builder = new Notification.Builder(mContext);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(appIcon).setTicker(title)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLights(Color.CYAN, 500, 3000).setContentText(desc)
                .setStyle(new Notification.BigTextStyle().bigText(desc));

        if (!isMute) {
            builder.setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        }

        // Posting again with the same MSG_ID replaces the earlier notification.
        mNM.notify(MSG_ID, builder.build());

    }
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // When the app's task is removed while counting is still on, a one-shot alarm restarts
        // this service one second later.
        if (!isStopped) {
            Intent restartIntent = new Intent(getApplicationContext(), this
                    .getClass());
            restartIntent.setPackage(getPackageName());
            PendingIntent restartIntentService = PendingIntent.getService(
                    getApplicationContext(), 1, restartIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device, so while it sleeps
            // the restart waits until it wakes.
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000,
                    restartIntentService);

            super.onTaskRemoved(rootIntent);
        }
    }

}
