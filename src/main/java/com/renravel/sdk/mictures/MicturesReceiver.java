/*
 * Receives the repeating alarm broadcast that MicturesMgr schedules and starts MicturesService on
 * each delivery.
 */
package com.renravel.sdk.mictures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// We need to register this receiver at AndroidManifest.xml
public class MicturesReceiver extends BroadcastReceiver {
    public MicturesReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MicturesService.class);
        context.startService(service);
    }
}
