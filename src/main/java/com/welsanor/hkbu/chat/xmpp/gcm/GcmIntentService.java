/*
 * Handles each intent the GCM receiver hands over, on the IntentService worker thread, choosing
 * the action from the message type that GoogleCloudMessaging reads from the intent. Send errors
 * and deleted-message notices become a notification that opens LinphoneActivity, while ordinary
 * messages are forwarded, extras and all, to HKBUService through startService. After any of these
 * branches the receiver's wake lock for the intent is released.
 */
package com.welsanor.hkbu.chat.xmpp.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

/**
 * This intent service processes received Gcm packets. Messages are passed on
 * to the HKBU Service, send errors and deleted messages are shown as a
 * notification.
 */
public class GcmIntentService extends IntentService {
    public static final String TAG = GcmIntentService.class.getSimpleName();

    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging helper = GoogleCloudMessaging.getInstance(this);
        String messageType = helper.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                showNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                showNotification("Deleted messages on server: "
                        + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.d(TAG,
                        "GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)");
                Intent i = new Intent();
                // An explicit component in this app's own package means only HKBUService gets the
                // forwarded message.
                i.setComponent(new ComponentName(getPackageName(),
                        HKBUService.class.getName()));
                // The whole GCM extras bundle travels under this single key rather than as
                // separate extras.
                i.putExtra("com.welsanor.megabox.broadcast.key.bundle",
                        extras);
                startService(i);
            }

            // Runs for every non-empty intent, including message types none of the branches above
            // recognise, so the wake lock is released in each of those cases.
            GcmBroadcastReceiver.completeWakefulIntent(intent);

        }

    }

    private void showNotification(String msg) {
        // The manager is fetched again on each call, so the field holds no state between
        // notifications.
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LinphoneActivity.class), 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg).setTicker(msg);

        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 makes each new error or deleted-message notice replace the previous one
        // instead of stacking.
        notificationManager.notify(1, mBuilder.build());
    }
}
