/*
 * Builds and posts a high-priority notification that opens MainActivity when tapped. Each
 * createNotification call rebuilds the builder, intent and pending intent. On Android 8 and later
 * it first registers a vibrating channel; below that it sets the priority on the builder instead.
 * The manager is fetched once and reused.
 */
package com.elsatec.rackpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elsatec.rackpro.activity.MainActivity;

public class NotificationModel {
    /**
     * id is the channel id passed to the builder, name is the channel's user-visible label, and
     * description is its settings text.
     */
    String name,id,description;
    /**
     * Fixed at 1002, so each new notification replaces the one still shown instead of stacking.
     */
    final int NOTIFY_ID;
    Context context;
    NotificationCompat.Builder builder;
    NotificationManager notifManager;
    Intent  intent;
    PendingIntent pendingIntent;

    public NotificationModel(Context context){
        this.context = context;
        notifManager = null;
        NOTIFY_ID = 1002;
        name = "RACK Pro";
        id = "Elsatec";
        description = "my_package_first_channel";
    }

    public void createNotification(String Message){
        if (notifManager == null) {
            notifManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        //Notification channel only required for the Android Version 8 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // High importance lets the notification appear as a heads-up on Android 8 and later.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Registered on every call. Android keeps an existing channel's importance and
            // vibration, so later changes to these settings do not reach channels already created.
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notifManager.createNotificationChannel(mChannel);
            builder = new  NotificationCompat.Builder(context, id);
            intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with no flags returns the live PendingIntent for this same intent if
            // one exists.
            pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
            // The message serves as both the title and the expanded big text, while the app name
            // goes in the smaller content line.
            builder.setContentTitle(Message)
                    .setSmallIcon(R.mipmap.icon_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.icon_notify))
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Message))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        }
        else{
            // On the pre-8 path no channel exists, so setPriority below takes the place of the
            // channel importance.
            builder = new  NotificationCompat.Builder(context);
            intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
            builder.setContentTitle(Message)
                    .setSmallIcon(R.mipmap.icon_notify)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.icon_notify))
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Message))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        //Notification body creation and it is also common for both the above.
        Notification notification = builder.build();
        notifManager.notify(NOTIFY_ID, notification);
    }
}
