/*
 * Handles a broadcast that carries a "referrer" extra. It parses the extra as &-separated
 * key=value pairs. When a productId is present, it stores that id on SplashActivity and sends a
 * JUMP_TO_PRODUCT_SCREEN broadcast that carries the productId and the sharerId.
 */
package com.renravel.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renravel.sdk.screens.splashandtour.SplashActivity;

import java.util.HashMap;
import java.util.Map;

public class MasterInstallReferrerReceiver extends BroadcastReceiver {

  private static final Class<?> clazz = MasterInstallReferrerReceiver.class;

  public static final String DEEP_LINK_PRODUCT_ID = "DEEP_LINK_PRODUCT_ID";

  public static final String DEEP_LINK_SHARER_ID = "DEEP_LINK_SHARER_ID";


    @Override
    public void onReceive(Context context, Intent intent) {
    MbLog.i(clazz, "onReceive", "start. intent: " + intent);

    Map<String, String> referrerData = extractReferrerDataMap(intent);
    String productId = referrerData.get("productId");
    String sharerId = referrerData.get("sharerId");
    MbLog.i(clazz, "onReceive", "productId: " + productId + "  ,  sharerId: " + sharerId);

    // Without a productId nothing is stored or sent; a sharerId on its own is ignored.
    if (productId != null) {
      SplashActivity.setDeepLinkUninstalledProductId(productId);
      broadcastToJumpToProduct(productId, sharerId);
    }

    MbLog.i(clazz, "onReceive", "end");
  }

  private void broadcastToJumpToProduct(String productId, String sharerId) {
    Intent intent = new Intent("JUMP_TO_PRODUCT_SCREEN");
    intent.putExtra(MasterInstallReferrerReceiver.DEEP_LINK_PRODUCT_ID, productId);
    // sharerId may be null here, and the extra is still added.
    intent.putExtra(MasterInstallReferrerReceiver.DEEP_LINK_SHARER_ID, sharerId);
    RenravelLib.sendBroadcastMsg(intent);
  }


  private Map<String, String> extractReferrerDataMap(Intent intent) {
    MbLog.i(clazz, "extractReferrerDataMap", "start");
    String referrerStr = intent.getStringExtra("referrer");
    MbLog.i(clazz, "extractReferrerDataMap", "referrerStr: " + referrerStr);
    Map<String, String> result = new HashMap<String, String>();
    // A null or empty extra gives an empty map, so onReceive sees null for both ids.
    if (!TextUtils.isEmpty(referrerStr)) {
      // For example, "productId=42&sharerId=7" gives {productId=42, sharerId=7}. Values are not
      // URL-decoded, and a later duplicate key replaces an earlier one.
      String[] values = referrerStr.split("&");
      for (String query : values) {
        String[] parts = query.split("=");
        // skip entries without a value, e.g. "key" or "key="
        if (parts.length < 2) {
          continue;
        }
        String key = parts[0];
        // For "a=b=c" only "b" is kept, because parts after index 1 are ignored.
        String value = parts[1];
        result.put(key, value);
      }
    }
    MbLog.i(clazz, "extractReferrerDataMap", "end. result: " + result);
    return result;
  }


}
