/*
 * Runs on an IntentService worker thread each time MicturesReceiver starts it. It only logs a
 * background-request analytics event and ignores the intent's contents.
 */
package com.renravel.sdk.mictures;

import android.app.IntentService;
import android.content.Intent;

import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;

public class MicturesService extends IntentService {
    // Used to name the worker thread, important only for debugging.
    public MicturesService() {
        super(MicturesService.class.getSimpleName());
    }

    public MicturesService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MbAnalytics.log(MbEvent.Type.ExpBackgoundRequestToServer, false);
    }
}
