/*
 * Holds the mictures feature's process-wide state in static fields: the list of mictures, mirrored
 * as JSON in shared preferences; the draft micture being composed; the server time; and the
 * server's count of found but unvisited mictures. initAlarmManager schedules a repeating wakeup
 * broadcast to MicturesReceiver every four hours. Both server calls for the count pass their
 * replies to handleNewFoundUnvisitedCount. That method may post a notification that opens
 * SplashActivity, then stores the count, sends a local broadcast and updates the launcher badge.
 * The draft setters need startNewMicture or setNewMicture to run first, because init clears the
 * draft to null.
 */
package com.renravel.sdk.mictures;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.core.AppStateTracker;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.networking.MbGson;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public final class MicturesMgr {
    private static final Class<?> clazz = MicturesMgr.class;
    public static final String GO_TO_FOUND_MICTURES_KEY = "GO_TO_FOUND_MICTURES_KEY";
    private static final String ALL_MICTURES_KEY = "ALL_MICTURES_KEY";
    public static final int NOTIF_ID = 3000;
    /**
     * In-memory copy of the last list given to saveAllMictures. It stays null until
     * saveAllMictures runs in this process.
     */
    private static List<Micture> allMictures;
    private static Micture newMicture;
    /**
     * Three states: null means not yet set, and init resets it to null.
     */
    private static Boolean isMictureFromGallery;
    private static int foundUnvisitedMicturesCount = 0;
    private static final int REPEAT_TIME_IN_SECONDS = 60 * 60 * 4; // 4 hours
    /**
     * Filled by MicturesSectionsActivity from the server's reply to the full-list request.
     */
    private static int currentServerTimeInSeconds;

    /**
     * Reschedules the alarm first, then clears the draft and its gallery flag.
     */
    public static void init() {
        initAlarmManager();
        newMicture = null;
        isMictureFromGallery = null;
    }
    public synchronized static void initAlarmManager() {
        MbLog.i(clazz, "initAlarmManager", "start");

        // Cancelling before scheduling means each call leaves one schedule in place rather than
        // adding another.
        cancelPreviousAlarmManager();

        Context context = RenravelLib.getContext();
        Intent intent = new Intent(context, MicturesReceiver.class);

        final int requestCode = 0;

        // Request code 0 and the same receiver component must match cancelPreviousAlarmManager.
        // AlarmManager compares intents with filterEquals, so that method's PendingIntent refers
        // to the alarm set here.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The long literal makes the product a long: 1000L * 14,400 gives 14,400,000 ms.
        final long REPEAT_SERVICE_TIME_IN_MILLISECONDS = 1000L * REPEAT_TIME_IN_SECONDS; // 4 hours
        // The start time is the current time, so the first broadcast comes at once, and later ones
        // come roughly every four hours. Inexact repeating lets the system batch deliveries, and
        // RTC_WAKEUP wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_SERVICE_TIME_IN_MILLISECONDS, pending);
        MbLog.i(clazz, "initAlarmManager", "end");
    }

    private static void cancelPreviousAlarmManager() {
        MbLog.i(clazz, "initAlarmManager", "start");

        Context context = RenravelLib.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, MicturesReceiver.class);
        final int requestCode = 0;
        final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);

        alarmManager.cancel(pendingIntent);
        MbLog.i(clazz, "initAlarmManager", "end");
    }

    public static void startNewMicture(Bitmap image) {
        newMicture = new Micture(image);
    }

    /**
     * Replaces the in-memory list and the stored JSON together, so later reads from either source
     * agree.
     */
    public static void saveAllMictures(List<Micture> allMictures) {
        MicturesMgr.allMictures = allMictures;

        String allMicturesJson = MbGson.gson.toJson(allMictures);
        SharedPrefsUtils.put(ALL_MICTURES_KEY, allMicturesJson);
    }

    /**
     * Returns a new list that is never null. It is empty when nothing is stored or nothing
     * matches.
     */
    public static List<Micture> loadAllMictures(MictureStatus requiredStatus) {
        List<Micture> result = new ArrayList<Micture>();
        List<Micture> allMictures = loadAllMictures();
        if (allMictures != null) {
            for (Micture micture : allMictures) {
                MictureStatus status = micture.getStatus();
                if (requiredStatus == status) {
                    // A found micture is kept only if it has a complete product pair or a complete
                    // store pair. For example, productId 5 with a null product but storeId 7 with
                    // a store object is kept through the store pair. Mictures with any other
                    // status are kept without this check.
                    if (status == MictureStatus.found) {
                        Integer productId = micture.getProductId();
                        Integer storeId = micture.getStoreId();
                        ProductOfMicture product = micture.getProduct();
                        StoreOfMicture store = micture.getStore();
                        if ((productId != null && product != null) || (storeId != null && store != null)) {
                            result.add(micture);
                        }
                    } else {
                        result.add(micture);
                    }
                }
            }
        }
        return result;
    }

    private static List<Micture> loadAllMictures() {
        // Prefers the in-memory list and falls back to the stored JSON. The parsed list is not
        // written back to the field, so each call made while the field is null parses the JSON
        // again.
        List<Micture> result = allMictures;
        if (result == null) {
            String allMicturesJson = SharedPrefsUtils.getString(ALL_MICTURES_KEY, null);
            if (allMicturesJson != null) {
                // The anonymous TypeToken subclass keeps the generic type List<Micture>, which
                // Gson needs and which erasure would otherwise lose.
                Type MicturesType = new TypeToken<List<Micture>>() { }.getType();
                result = MbGson.gson.fromJson(allMicturesJson, MicturesType);
            }
        }
        return result;
    }

    /**
     * Looks only at the in-memory field, not at shared preferences.
     */
    public static boolean isAllMicturesEmpty() {
        boolean result = false;
        if (allMictures == null || allMictures.size() == 0) {
            result = true;
        }
        return result;
    }

    public static void loadFoundUnvisitedMicturesCount() {
        MbLog.i(clazz, "loadFoundUnvisitedMicturesCount", "start");

        // The request is asynchronous, so this method returns and logs "end" before the reply
        // arrives. Errors are only logged, and the stored count stays as it was.
        Mobiliback.loadFoundUnvisitedMicturesCount(new MbServerListener<Map<String, Integer>>() {
            @Override
            public void onResponse(Map<String, Integer> response) {
                MbLog.i(clazz, "loadFoundUnvisitedMicturesCount", "response: " + response);
                // The count comes from the "mictures_count" entry of the reply map.
                final int newFoundUnvisitedMicturesCount = response.get("mictures_count");
                handleNewFoundUnvisitedCount(newFoundUnvisitedMicturesCount);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "loadFoundUnvisitedMicturesCount", "An error occurred" + VolleyRequest.toString(error));
            }
        });

        MbLog.i(clazz, "loadFoundUnvisitedMicturesCount", "end");
    }

    private static void handleNewFoundUnvisitedCount(int newFoundUnvisitedMicturesCount) {
        MbLog.i(clazz, "handleNewFoundUnvisitedCount", "start");

        // When the feature is disabled, the method returns before it stores the count, broadcasts
        // or touches the badge.
        if (!AppConfig.isMicturesEnabled) {
            return;
        }

        // A notification is posted only when the count rises and the app is not running. For
        // example, going from 2 to 3 with the app closed notifies, while going from 3 to 2 does
        // not, but the new value is still stored below.
        if (newFoundUnvisitedMicturesCount > foundUnvisitedMicturesCount) {
            boolean appRunning = AppStateTracker.isAppRunning();
            MbLog.i(clazz, "handleNewFoundUnvisitedCount", "appRunning: " + appRunning);
            if (!appRunning) {
                sendNotifOnFoundUnvisitedMictures(newFoundUnvisitedMicturesCount);
            }
        }

        foundUnvisitedMicturesCount = newFoundUnvisitedMicturesCount;
        broadcastMicturesCountChange();

        // Badge support varies by launcher, so any exception from the badge library is logged and
        // does not stop the update.
        try {
            if (foundUnvisitedMicturesCount == 0) {
                ShortcutBadger.removeCount(RenravelLib.getContext());
            } else {
                ShortcutBadger.applyCount(RenravelLib.getContext(), foundUnvisitedMicturesCount);
            }
        } catch (Exception e) {
            MbLog.w(clazz, "handleNewFoundUnvisitedCount", "Problem showing badge: ", e);
        }
    }

    private static void sendNotifOnFoundUnvisitedMictures(final int newFoundUnvisitedMicturesCount) {
        MbLog.i(clazz, "loadFoundUnvisitedMicturesCount", "start. newFoundUnvisitedMicturesCount: " + newFoundUnvisitedMicturesCount);

        NotificationManager notifMgr = (NotificationManager)RenravelLib.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the fixed NOTIF_ID makes a zero count remove the notification and a new
        // notification replace any earlier one.
        if (newFoundUnvisitedMicturesCount == 0) {
            notifMgr.cancel(NOTIF_ID);
        } else {
            PendingIntent resultPendingIntent = buildNotifPendingIntent();
            String micturesNotif = AppConfig.mbText("mbuy_mictures_notif");
            Notification notif = new Notification.Builder(RenravelLib.getContext())
                    .setContentTitle(micturesNotif)
                    .setSmallIcon(R.drawable.mbuy_notif_icon)
                    .setContentIntent(resultPendingIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(micturesNotif))
                    .build();
            notifMgr.notify(NOTIF_ID, notif);
        }

        MbLog.i(clazz, "loadFoundUnvisitedMicturesCount", "end");
    }

    private static PendingIntent buildNotifPendingIntent() {
        Context context = RenravelLib.getContext();

        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(context, SplashActivity.class);
        // The launched SplashActivity receives this flag set to true.
        resultIntent.putExtra(MicturesMgr.GO_TO_FOUND_MICTURES_KEY, true);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused each time
        // and its extras are refreshed.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        return resultPendingIntent;
    }

    private static void broadcastMicturesCountChange() {
        // dispatching an event to update the number of found mictures
        Intent intent = new Intent("MICTURES_APP_EVENT");
        Context context = RenravelLib.getContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void decreaseFoundUnvisitedMicturesCount() {
        // Changes only the local value. It does not broadcast, call the server or update the
        // badge.
        foundUnvisitedMicturesCount--;
    }

    public static void markMictureAsVisited(String mictureId) {
        Mobiliback.markMictureVisited(mictureId, new MbServerListener<Map<String, Integer>>() {
            @Override
            public void onResponse(Map<String, Integer> response) {
                MbLog.i(clazz, "markMictureAsVisited", "Response: " + response);
                final int newFoundUnvisitedMicturesCount = response.get("mictures_count");
                handleNewFoundUnvisitedCount(newFoundUnvisitedMicturesCount);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.i(clazz, "markMictureAsVisited", "Error occured: ", error);
            }
        });
    }

    /**
     * Picks the largest unit, and integer division truncates the amount. For example, 7,500 s
     * gives hours with 2, and 90,000 s falls between one and two days, so it gives the one-day
     * text. A delta under 60 s, including a negative one, keeps the "now" text.
     */
    public static String getDeltaTimeDescription(int startTimeInSeconds, int endTimeInSeconds) {
        String result = AppConfig.mbText("mbuy_mictures_period_now");
        int deltaTimeInSeconds = endTimeInSeconds - startTimeInSeconds;

        final int ONE_MINUTE = 60;
        final int ONE_HOUR = ONE_MINUTE * 60;
        final int ONE_DAY = 24 * 60 * 60;

        if (deltaTimeInSeconds >= 2 * ONE_DAY) {
            int numOfDays = deltaTimeInSeconds / ONE_DAY;
            result = AppConfig.mbText("mbuy_mictures_period_days", numOfDays);
        } else if (deltaTimeInSeconds >= ONE_DAY) {
            result = AppConfig.mbText("mbuy_mictures_period_one_day");
        } else if (deltaTimeInSeconds >= 2 * ONE_HOUR) {
            int numOfHours = deltaTimeInSeconds / ONE_HOUR;
            result = AppConfig.mbText("mbuy_mictures_period_hours", numOfHours);
        } else if (deltaTimeInSeconds >= ONE_HOUR) {
            result = AppConfig.mbText("mbuy_mictures_period_one_hour");
        } else if (deltaTimeInSeconds >= 2 * ONE_MINUTE) {
            int numOfMinutes = deltaTimeInSeconds / ONE_MINUTE;
            result = AppConfig.mbText("mbuy_mictures_period_minutes", numOfMinutes);
        } else if (deltaTimeInSeconds >= ONE_MINUTE) {
            // The one-minute case reuses the minutes text with the string "1" instead of an int.
            result = AppConfig.mbText("mbuy_mictures_period_minutes", "1");
        }

        return result;
    }

    public static Bitmap getNewMictureImage() {
        Bitmap result = null;
        if (newMicture != null) {
            result = newMicture.getImage();
        }
        return result;
    }

    /**
     * These draft setters dereference newMicture, so startNewMicture or setNewMicture must have
     * run since the last init.
     */
    public static void setNewBitmap(Bitmap image) {
        newMicture.setImage(image);
    }
    public static void setNewDescription(String description) {
        newMicture.setDescription(description);
    }

    public static void setNewNickname(String nickname) {
        newMicture.setNickname(nickname);
    }

    public static void setNewEmail(String email) {
        newMicture.setEmail(email);
    }

    public static Micture getNewMicture() {
        return newMicture;
    }

    public static void setNewMicture(Micture newMicture) {
        MicturesMgr.newMicture = newMicture;
    }

    public static int getFoundUnvisitedMicturesCount() {
        return foundUnvisitedMicturesCount;
    }

    public static String buildFoundUnvisitedMicturesCountStr() {
        String result;
        // Caps the display text for badges: 99 gives "99" and 100 gives ">99".
        if (foundUnvisitedMicturesCount > 99) {
            result = ">99";
        } else {
            result = Integer.toString(foundUnvisitedMicturesCount);
        }
        return result;
    }

    public static void setFoundUnvisitedMicturesCount(int foundUnvisitedMicturesCount) {
        MicturesMgr.foundUnvisitedMicturesCount = foundUnvisitedMicturesCount;
    }

    public static int getCurrentServerTimeInSeconds() {
        return currentServerTimeInSeconds;
    }

    public static void setCurrentServerTimeInSeconds(int currentServerTimeInSeconds) {
        MicturesMgr.currentServerTimeInSeconds = currentServerTimeInSeconds;
    }

    public static Boolean getIsMictureFromGallery() {
        return isMictureFromGallery;
    }

    public static void setIsMictureFromGallery(Boolean isMictureFromGallery) {
        MicturesMgr.isMictureFromGallery = isMictureFromGallery;
    }
}
