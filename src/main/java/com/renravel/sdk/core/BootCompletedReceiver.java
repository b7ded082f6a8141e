/*
 * When its broadcast arrives, checks whether the device can use beacons and then runs the mictures
 * alarm setup in MicturesMgr.
 */
package com.renravel.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renravel.sdk.mictures.MicturesMgr;
import com.renravel.sdk.utils.DeviceInfo;

public class BootCompletedReceiver extends BroadcastReceiver {

  private void handleBeaconService(Context context) {
    boolean canUseBeacons = DeviceInfo.canUseBeacons(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    handleBeaconService(context);
    // Runs on every delivery of this broadcast, so the alarm setup is repeated each time.
    MicturesMgr.initAlarmManager();
  }

}  //end class
