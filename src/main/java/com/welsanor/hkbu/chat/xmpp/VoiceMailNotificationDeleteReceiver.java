package com.welsanor.hkbu.chat.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.HKBUService;

public class VoiceMailNotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast here clears field e on HKBUService.getInstance(); the intent's contents are ignored.
        HKBUService.getInstance().voiceMailNotificationShown = false;

    }
}
