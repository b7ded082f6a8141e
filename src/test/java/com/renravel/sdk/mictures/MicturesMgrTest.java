package com.renravel.sdk.mictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.networking.MbGson;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.screens.splashandtour.TourActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MicturesMgrTest {
    /**
     * The broadcast action that carries a badge count to the home screen.
     */
    private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String me;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
        me = Renravel.getInstance().getAppInstanceIdentifier();
        server.mictures(me).clear();
        // The count and the list are static in MicturesMgr, so each test starts from zero and no
        // list.
        MicturesMgr.setFoundUnvisitedMicturesCount(0);
        MicturesMgr.saveAllMictures(null); // what a new process holds: no list yet
        // A test that turns the flag off would otherwise stop count loading for every later test.
        AppConfig.isMicturesEnabled = true;
        // A home screen that takes badge counts, as ShortcutBadger's default badger looks for.
        ComponentName launcher = new ComponentName("com.example.home", "com.example.home.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_COUNT_UPDATE));
    }

    /** An upload as the dialog makes it, then marked found with a product by the stand-in's operator. */
    private void foundMicture() {
        // Uploads with no picture; the new entry is found at the list size before the upload and
        // marked found with product 103.
        int before = server.mictures(me).size();
        MicturesMgr.startNewMicture(null);
        Mobiliback.uploadMicture(MicturesMgr.getNewMicture(), false, null);
        TestSupport.waitFor(() -> server.mictures(me).size() == before + 1);
        server.markMicture(server.mictures(me).get(before).get("id").getAsInt(), 103, null);
    }

    private void loadCount(int expected) {
        // Starts the load and waits until the count reaches the expected value.
        MicturesMgr.loadFoundUnvisitedMicturesCount();
        TestSupport.waitFor(() -> MicturesMgr.getFoundUnvisitedMicturesCount() == expected);
    }

    /** The counts ShortcutBadger gave the home screen, in order. */
    private List<Integer> launcherBadges() {
        List<Integer> result = new ArrayList<>();
        // Reads every broadcast the app has sent so far and keeps only badge updates; a missing
        // count would show as -1.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (BADGE_COUNT_UPDATE.equals(broadcast.getAction())) {
                result.add(broadcast.getIntExtra("badge_count", -1));
            }
        }
        return result;
    }

    private Notification notification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under MicturesMgr.NOTIF_ID, or null when none is up.
        return shadowOf(notifications).getNotification(MicturesMgr.NOTIF_ID);
    }

    @Test
    public void foundCountShowsOnMainScreenBadgesAndLauncher() {
        foundMicture();
        // Creating the main screen loads the count: 1 appears on the menu button and drawer item
        // badges and is sent once to the launcher.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView menuBadge = main.findViewById(R.id.mbuy_menu_button_badge);
        TextView drawerBadge = main.findViewById(R.id.mbuy_menu_item_badge);
        TestSupport.waitFor(() -> "1".equals(menuBadge.getText().toString()));
        assertEquals("1", drawerBadge.getText().toString());
        assertEquals(Arrays.asList(1), launcherBadges());

        foundMicture();
        // A second found micture raises both badges to 2 and sends 2 to the launcher.
        loadCount(2);
        assertEquals("2", menuBadge.getText().toString());
        assertEquals("2", drawerBadge.getText().toString());
        assertEquals(Arrays.asList(1, 2), launcherBadges());

        // Visiting one micture lowers the count to 1; visiting the other brings it to 0, which
        // hides both badges instead of showing 0.
        MicturesMgr.markMictureAsVisited(server.mictures(me).get(0).get("id").getAsString());
        TestSupport.waitFor(() -> "1".equals(menuBadge.getText().toString()));
        MicturesMgr.markMictureAsVisited(server.mictures(me).get(1).get("id").getAsString());
        TestSupport.waitFor(() -> menuBadge.getVisibility() == View.GONE);
        assertEquals(View.GONE, drawerBadge.getVisibility());
    }

    @Test
    public void risingCountWhileAppIsNotRunningNotifiesAndTapOpensFoundMictures() throws Exception {
        foundMicture();
        // The count rises from 0 to 1 with no activity running, so a notification is posted with
        // the configured title.
        loadCount(1);
        Notification notification = notification();
        assertEquals("We found products from your pictures", shadowOf(notification).getContentTitle());

        // The tour is marked shown so the splash screen goes straight on to the found mictures.
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        // The notification's tap intent starts SplashActivity, which starts MicturesActivity; that
        // list holds the one found micture, and the notification is gone.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, tap).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MicturesActivity> found = Robolectric.buildActivity(MicturesActivity.class, next).setup();
        RecyclerView grid = found.get().findViewById(R.id.mbuy_mictures);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertNull(notification());

        // the app's activities end, so later tests see an app that is not running
        splash.pause().stop().destroy();
        found.pause().stop().destroy();
    }

    @Test
    public void onlyARisingCountNotifiesAndZeroClearsTheLauncherBadge() {
        foundMicture();
        loadCount(1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the first notification so that any second one would be visible.
        notifications.cancelAll();

        // Loading the same count again sends the launcher another 1 but posts no notification,
        // because the count did not rise.
        MicturesMgr.loadFoundUnvisitedMicturesCount();
        TestSupport.waitFor(() -> launcherBadges().size() == 2);
        assertNull(notification());

        JsonObject micture = server.mictures(me).get(0);
        MicturesMgr.markMictureAsVisited(micture.get("id").getAsString());
        // Dropping to 0 sends 0 to the launcher, so the launcher has received 1, 1, 0, and still
        // nothing is posted.
        TestSupport.waitFor(() -> MicturesMgr.getFoundUnvisitedMicturesCount() == 0);
        assertEquals(Arrays.asList(1, 1, 0), launcherBadges());
        assertNull(notification());
    }

    @Test
    public void withMicturesOffTheCountIsLeftAlone() {
        foundMicture();
        // With mictures off, a load changes nothing.
        AppConfig.isMicturesEnabled = false;
        MicturesMgr.loadFoundUnvisitedMicturesCount();
        // There is no answer to wait for, so the test waits a fixed 1.5 seconds; the count stays 0
        // and no badge or notification is sent.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, MicturesMgr.getFoundUnvisitedMicturesCount());
        assertTrue(launcherBadges().isEmpty());
        assertNull(notification());
    }

    @Test
    public void badgeTextIsCappedAbove99() {
        // Counts up to 99 show as numbers; 100 and above show as >99.
        MicturesMgr.setFoundUnvisitedMicturesCount(99);
        assertEquals("99", MicturesMgr.buildFoundUnvisitedMicturesCountStr());
        MicturesMgr.setFoundUnvisitedMicturesCount(100);
        assertEquals(">99", MicturesMgr.buildFoundUnvisitedMicturesCountStr());
    }

    @Test
    public void agesAreToldInDaysHoursOrMinutes() {
        String[] expected = {"Just now", "Just now", "1 minutes ago", "1 minutes ago", "2 minutes ago", "59 minutes ago",
                "An hour ago", "An hour ago", "2 hours ago", "23 hours ago", "A day ago", "A day ago", "2 days ago", "30 days ago"};
        // Ages are the second argument minus the first, in seconds. Under 60, or negative, is Just
        // now. Minutes and hours count whole units, so 119 seconds is 1 minutes ago and 7199 is An
        // hour ago. From 86400 up, 172799 is still A day ago and 172800 is 2 days.
        int[] seconds = {-5, 59, 60, 119, 120, 3599, 3600, 7199, 7200, 86399, 86400, 172799, 172800, 30 * 86400};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(expected[i], MicturesMgr.getDeltaTimeDescription(1000, 1000 + seconds[i]));
        }
    }

    @Test
    public void sectionsKeepOnlyTheirStatusAndFoundNeedsWhatWasFound() {
        // Found, processing and not-found mictures, parsed as the server's reply and saved as the
        // full list.
        String json = "{\"mictures\":["
                + "{\"id\":\"1\",\"status\":\"found\",\"productId\":102,\"product\":{\"title\":\"Canvas Sneakers\"}},"
                + "{\"id\":\"2\",\"status\":\"found\",\"storeFrontId\":201,\"storeFront\":{\"title\":\"Corner Shop\"}},"
                + "{\"id\":\"3\",\"status\":\"found\",\"productId\":104},"
                + "{\"id\":\"4\",\"status\":\"found\",\"storeFront\":{\"title\":\"Corner Shop\"}},"
                + "{\"id\":\"5\",\"status\":\"processing\"},"
                + "{\"id\":\"6\",\"status\":\"not_found\"}]}";
        AllMicturesMsg reply = MbGson.gson.fromJson(json, AllMicturesMsg.class);
        MicturesMgr.saveAllMictures(reply.getAllMictures());

        // A found micture is kept only with both the id and the object of its product or
        // storefront: 3 lacks the product and 4 the storefront id, so only 1 and 2 remain.
        assertEquals("[1, 2]", ids(MicturesMgr.loadAllMictures(MictureStatus.found)));
        // The other sections keep just the mictures that have their status.
        assertEquals("[5]", ids(MicturesMgr.loadAllMictures(MictureStatus.processing)));
        assertEquals("[6]", ids(MicturesMgr.loadAllMictures(MictureStatus.not_found)));
    }

    private static String ids(List<Micture> mictures) {
        return mictures.stream().map(Micture::getId).collect(Collectors.toList()).toString();
    }

    @Test
    public void bootSetsTheAlarmWhoseServiceLogsItsEvent() {
        // The boot broadcast makes the app schedule a repeating RTC_WAKEUP alarm every 4 hours,
        // aimed at MicturesReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idleFor(100);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(4 * 3600 * 1000L, alarm.getIntervalMs());
        assertEquals(MicturesReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // MicturesMgr.init replaces that alarm rather than adding one: one is still scheduled, but
        // it is a new object.
        MicturesMgr.init();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotSame(alarm, alarms.peekNextScheduledAlarm());
        alarm = alarms.peekNextScheduledAlarm();
        // Firing it makes the receiver start MicturesService; handling that intent sends the
        // ExpBackgoundRequestToServer event.
        alarms.fireAlarm(alarm);
        TestSupport.idleFor(100);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MicturesService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(MicturesService.class, service).create().handleIntent();
        TestSupport.waitFor(() -> TestSupport.event("ExpBackgoundRequestToServer") != null);
    }
}
