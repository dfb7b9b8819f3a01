/*
 * Runs as a started foreground service whose only work happens in onStartCommand. There it posts
 * an ongoing notification that opens MainActivity when touched, then calls startForeground. On API
 * 26 and up it first registers a low-importance channel and builds with Notification.Builder;
 * below 26 it uses NotificationCompat.Builder with no channel. The static mbOkToCancel is what
 * okToStartService and okToCancelService report. It starts true, and the only assignment in this
 * class, at the end of onStartCommand, sets it to true again.
 */
package com.belnovio.asdlite;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// Foreground service showing a notification that brings the app to the front when touched
public class BackgroundIntentService extends IntentService {

    private static String logtag = "ASD_app";

    /**
     * Static, so its value outlives any single service instance and can be read without one.
     */
    private static boolean mbOkToCancel = true;
    final String MY_BRING_APP_FRONT_CHANNEL_ID_STRING = "Bring_app_front_Android_and_Java_Sucks";
    /**
     * The same ID is passed on every start, so repeated starts replace the one notification
     * instead of adding more.
     */
    final int MY_ONGOING_NOTIFICATION_ID = 23;

    public static void setOkToCancelFlag(boolean bOkToCancel)
    {
    }

    public static boolean okToStartService()
    {
        boolean okToStartService = mbOkToCancel;
        Log.e(logtag, "okToStartService() " + okToStartService);
        return okToStartService;
    }

    public static boolean okToCancelService()
    {
        boolean returnVal = mbOkToCancel;
        Log.e(logtag, "okToCancelService() returnVal " + returnVal);
        return returnVal;
    }

    public BackgroundIntentService() {
        super("BackgroundIntentService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Bring app front";
            String description = "Touch to bring app front";
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(MY_BRING_APP_FRONT_CHANNEL_ID_STRING, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can NOT change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose ID already exists does not add a second one, so calling
            // this on every onStartCommand is harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(logtag, "onStartCommand Received start id " + startId + ": " + intent);

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                createNotificationChannel();

                Notification.Builder  builder = new Notification.Builder (this,MY_BRING_APP_FRONT_CHANNEL_ID_STRING);

                builder.setTicker(AmazingApplication.getAppName() + " is playing");
                builder.setContentTitle(AmazingApplication.getAppName());
                builder.setContentText("Touch to bring app front");
                builder.setSmallIcon(R.drawable.notification_icon);
                builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.notification_icon_large)).getBitmap());

                Intent notificationIntent = new Intent(this, MainActivity.class);
                // Request code 0 and the same Intent each time, so every start yields the same
                // PendingIntent. Touching the notification opens MainActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                builder.setContentIntent(pendingIntent);

                Notification notification = builder.build();
                // FLAG_NO_CLEAR keeps the notification in place when the user clears all
                // notifications.
                notification.flags |= Notification.FLAG_NO_CLEAR;

                // Notification ID cannot be 0.
                startForeground(MY_ONGOING_NOTIFICATION_ID, notification);
            }
            else
            {
                NotificationCompat.Builder  builder = new NotificationCompat.Builder(this);

                builder.setTicker(AmazingApplication.getAppName() + " is playing");
                builder.setContentTitle(AmazingApplication.getAppName());
                builder.setContentText("Touch to bring app front");
                builder.setSmallIcon(R.drawable.notification_icon);
                builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.notification_icon_large)).getBitmap());

                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                builder.setContentIntent(pendingIntent);

                // getNotification() is the support builder's older name for build().
                Notification notification = builder.getNotification();
                notification.flags |= Notification.FLAG_NO_CLEAR;

                // Notification ID cannot be 0.
                startForeground(MY_ONGOING_NOTIFICATION_ID, notification);
            }

        }
        catch (Exception e)
        {
            // Any failure while building or posting the notification is only logged. The flag
            // below is still set and START_STICKY is still returned.
            e.printStackTrace();
        }

        mbOkToCancel = true;

        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }
}
