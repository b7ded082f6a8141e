/*
 * Base for flow screens: after BaseActivity's start and resume work, each onStart and onResume
 * asks FlowMgr.finishIfNeed whether this activity should close, logging around the call.
 */
package com.renravel.sdk.core.gui;

import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.core.IsStartedIf;
import com.renravel.sdk.core.MbLog;

public abstract class BaseFlowActivity extends BaseActivity implements IsStartedIf {
    private static final Class<?> clazz = BaseFlowActivity.class;

    @Override
    protected void onStart() {
        super.onStart();
        MbLog.i(clazz, "onStart", "start");
        FlowMgr.finishIfNeed(this);
        MbLog.i(clazz, "onStart", "end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MbLog.i(clazz, "onResume", "start");
        FlowMgr.finishIfNeed(this);
        MbLog.i(clazz, "onResume", "end");
    }
}
