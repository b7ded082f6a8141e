/*
 * Holds process-wide navigation state in static fields: one activity name to spare when others
 * finish, a staged future name, an opaque tag, and the set of started activity classes. Screens
 * call finishIfNeed, which closes them unless they are the spared one. The spared name is cleared
 * once it matches, which ends that finishing round.
 */
package com.renravel.sdk.core;

import android.app.Activity;

import com.renravel.sdk.utils.UiUtils;

import java.util.HashSet;
import java.util.Set;

public final class FlowMgr {

  private static final Class<?> clazz = FlowMgr.class;

  /**
   * Simple class name of the activity that finishIfNeed keeps open; while null, finishIfNeed
   * finishes nothing.
   */
  private static String activityNameNotToFinish;

  /**
   * Staged name that takes effect only when the no-argument setActivityNameNotToFinish copies it
   * over.
   */
  private static String activityNameNotToFinishFuture;

  private static Object tag;

  /**
   * Holds simple names, so two classes with the same simple name share one entry.
   */
  private static Set<String> startedBaseActivities = new HashSet<String>();

  public static void finishIfNeed(Activity currentActivity) {
    if (currentActivity != null) {
      MbLog.i(clazz, "finishIfNeed", "start. activityNameNotToFinish: " + activityNameNotToFinish + "  ,  currentActivity: " + currentActivity.getClass().getSimpleName());

      if (activityNameNotToFinish != null) {
        String classSimpleName = currentActivity.getClass().getSimpleName();
        MbLog.i(clazz, "finishIfNeed", "classSimpleName: " + classSimpleName);
        if (classSimpleName.equals(activityNameNotToFinish)) {
          // Clearing on a match means later calls finish nothing until a new name is set.
          activityNameNotToFinish = null;
        } else {
          UiUtils.finish(currentActivity);
        }
      }
    }

    MbLog.i(clazz, "finishIfNeed", "end");
  }


  public static void setActivityNameNotToFinish() {
    setActivityNameNotToFinish(activityNameNotToFinishFuture);
  }

  public static void setActivityNameNotToFinish(String activityNameNotToFinish_) {
    MbLog.i(clazz, "setActivityNameNotToFinish", "activityNameNotToFinish: " + activityNameNotToFinish_);
    activityNameNotToFinish = activityNameNotToFinish_;
  }

  public static void setActivityNameNotToFinishFuture(String activityNameNotToFinishFuture_) {
    activityNameNotToFinishFuture = activityNameNotToFinishFuture_;
  }


  public static void setTag(Object tag_) {
    tag = tag_;
  }

  public static Object getTag() {
    return tag;
  }


  public static void addActivity(Class<?> activityClass) {
    startedBaseActivities.add(activityClass.getSimpleName());
  }

  public static void removeActivity(Class<?> activityClass) {
    startedBaseActivities.remove(activityClass.getSimpleName());
  }

  /**
   * True while at least one class added through addActivity has not been removed.
   */
  public static boolean isAppStarted() {
    boolean result = startedBaseActivities.size() > 0;
    return result;
  }

}
