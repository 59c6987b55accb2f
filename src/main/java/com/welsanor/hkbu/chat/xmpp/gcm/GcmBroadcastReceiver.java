/*
 * Forwards each incoming push intent to GcmIntentService and keeps the device awake until that
 * service is done with it.
 */
package com.welsanor.hkbu.chat.xmpp.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push and hands it to GcmIntentService under a wake lock, which the service releases
 * with completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The received intent itself is retargeted at the service, so the push extras arrive
        // unchanged.
        startWakefulService(context, intent.setComponent(service));
    }
}
