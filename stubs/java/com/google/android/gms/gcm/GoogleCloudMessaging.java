// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (push registration, message types).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Push registration and the type of a received push intent. No push service is reachable here:
 * register fails unless a test has set the registration id with setRegistrationId.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static GoogleCloudMessaging instance;
    private static String registrationId;
    private static String[] lastSenderIds;

    private GoogleCloudMessaging() {
    }

    /** For tests: the id register returns from now on; null makes register fail again. */
    public static void setRegistrationId(String id) {
        registrationId = id;
    }

    /** For tests: the sender ids of the last register call. */
    public static String[] getLastSenderIds() {
        return lastSenderIds;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        lastSenderIds = senderIds;
        // Never blocks on a network call; the answer is only the preset id.
        String id = registrationId;
        if (id == null) {
            throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
        }
        return id;
    }

    /**
     * Contacts no server, and fails only when no id is set, even if register was never called.
     */
    public void unregister() throws IOException {
        if (registrationId == null) {
            throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
        }
    }

    /** The push intent's message_type extra; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
