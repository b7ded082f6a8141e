package com.renravel.sdk.thirdparties;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.screens.splashandtour.SplashActivity;

/**
 * Turns Mixpanel push broadcasts into a system notification that opens SplashActivity.
 */
public class MbMixpanelReceiver extends BroadcastReceiver {
    private static final Class<?> clazz = MbMixpanelReceiver.class;

    private static final int NOTIFY_ME_ID = 435; // Fixed id, so a new notification replaces the previous one

    public static final String USER_CLICKED_ON_NOTIF_TO_OPEN_APP_KEY = "USER_CLICKED_ON_NOTIF_TO_OPEN_APP_KEY";

    @Override
    public void onReceive(Context context, Intent i) {

        MbLog.i(clazz, "onReceive", "start");
        Bundle extras = i.getExtras();
        // The "mp_message" extra carries the push text. If it is missing or empty, no notification
        // is shown.
        String msgFromMixpanel = extras.getString("mp_message");

        MbLog.i(clazz, "onReceive", "msgFromMixpanel: " + msgFromMixpanel);

        if (!TextUtils.isEmpty(msgFromMixpanel)) {
            this.sendNotification(context, msgFromMixpanel);
        }

        MbLog.i(clazz, "onReceive", "end");
    }

    private void sendNotification(Context context, String msgContent) {
        MbLog.i(clazz, "sendNotification", "start. msgContent: " + msgContent);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.mbuy_launch_icon)
                        .setContentTitle("renraVel")
                        .setContentText(msgContent);

        Intent resultIntent = new Intent(context, SplashActivity.class);
        // This flag lets SplashActivity tell that the user opened the app by tapping the
        // notification.
        resultIntent.putExtra(USER_CLICKED_ON_NOTIF_TO_OPEN_APP_KEY, true);

        // Because clicking the notification opens a new ("special") activity, there's
        // a few things to do differently than in a conventional PendingIntent :
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(SplashActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT, one pending intent is reused and its extras
        // are refreshed on each push.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it, replacing its flags
        Notification incomingNotification = mBuilder.build();
        // The flags are assigned, not ORed, so any flags the builder set are dropped. Auto-cancel
        // clears the notification on tap, and insistent repeats its sound until it is handled.
        incomingNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        mNotificationManager.notify(NOTIFY_ME_ID, incomingNotification);

        MbLog.i(clazz, "sendNotification", "end");
    }
}
