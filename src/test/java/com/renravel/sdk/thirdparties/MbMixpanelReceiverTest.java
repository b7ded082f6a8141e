/*
 * Sends a push broadcast carrying an mp_message extra and follows it through the app. A
 * notification with id 435 must appear with the app title and the message text. Tapping it must
 * start SplashActivity with the clicked-notification flag set. Building that activity from the tap
 * intent must then log UserOpenPushNotification and no UserOpenApp event.
 */
package com.renravel.sdk.thirdparties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renravel.sdk.TestSupport;
import com.renravel.sdk.screens.splashandtour.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MbMixpanelReceiverTest {

    @Test
    public void pushShowsNotificationWhoseTapOpensTheAppAndIsLogged() throws Exception {
        TestSupport.server();
        TestSupport.grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        push.putExtra("mp_message", "New shoes are in");
        app.sendBroadcast(push);
        // The receiver runs on the main looper, so idling lets it handle the broadcast and post
        // the notification before the test looks it up.
        TestSupport.idleFor(100);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(435);
        assertEquals("renraVel", shadowOf(notification).getContentTitle());
        assertEquals("New shoes are in", shadowOf(notification).getContentText());

        // Sending the content intent acts as the user's tap. Robolectric records the activity that
        // would be started, which getNextStartedActivity then reads back, rather than running it.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(MbMixpanelReceiver.USER_CLICKED_ON_NOTIF_TO_OPEN_APP_KEY, false));
        // The recorded intent does not run by itself, so the splash activity is built from it
        // explicitly so that it sees the flag.
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        // Event logging is asynchronous, so the test polls. The plain open event must be absent: a
        // push open is logged in place of it, not in addition to it.
        TestSupport.waitFor(() -> TestSupport.event("UserOpenPushNotification") != null);
        assertNull(TestSupport.event("UserOpenApp"));
    }
}
