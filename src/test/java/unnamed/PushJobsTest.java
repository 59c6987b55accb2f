/*
 * Checks the app's push handling against the backend: device registration after sign-in, a
 * registration sent again after one failed, sign-in without push services, and a call push opening
 * the incoming call screen. Tests set GooglePlayServicesUtil availability and the
 * GoogleCloudMessaging registration id through static setters. tearDown puts these back to
 * SERVICE_MISSING and null, so each test begins without push. Backend state is read as JSON
 * through AppHarness.backendState, and the kept id is read from the GcmRegistrar shared
 * preferences. Activity controllers a test opens go into screens and are taken down in list order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.gcm.GcmIntentService;

import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Push (J8): registration after sign-in, a call push, the voicemail notification. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final AppHarness harness = new AppHarness();
    /**
     * Destroyed in list order. The call screen is inserted at index 0, so it goes down before the
     * main screen that started it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Static settings outlive the test, so they are reset here to the no-push state the other
        // tests expect.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        GoogleCloudMessaging.setRegistrationId(null);
        harness.stop();
    }

    @Test
    public void signInWithPushRegistersTheDeviceOnTheBackend() throws Exception {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        // nanoTime makes the id unique, so an id left on the backend by an earlier run cannot
        // satisfy the wait.
        final String id = "reg-" + System.nanoTime();
        GoogleCloudMessaging.setRegistrationId(id);
        harness.startSignedIn("alice", "alicepass");
        AppHarness.await("the registration id on the backend", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // String.valueOf turns a missing devices array into "null", which contains no id,
                // so the wait keeps going instead of throwing.
                return String.valueOf(AppHarness.backendState().optJSONArray("devices")).contains("\"registrationId\":\"" + id + "\"");
            }
        });
        // The id is kept once the backend's answer is handled.
        AppHarness.await("the registration id kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty default means no id has been kept yet.
                return id.equals(harness.app().getSharedPreferences("GcmRegistrar", 0).getString("registration_id", ""));
            }
        });
    }

    /** J8 when the backend cannot be reached once: the id is not kept, so the next start sends it again. */
    @Test
    public void failedDeviceRegistrationIsSentAgainOnTheNextStart() throws Exception {
        // Signs in before push is made available, so the registration under test is only the one
        // started by init below.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        final String id = "reg-" + System.nanoTime();
        GoogleCloudMessaging.setRegistrationId(id);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
        // Points the backend host at port 1 on this machine, where no server is expected to
        // listen, so the registration call fails.
        settings.edit().putString("com.welsanor.hkbu.pref.server.host", "127.0.0.1:1").commit();
        new GcmRegistrar(service, service.session).init();
        AppHarness.await("the failed registration call", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failure is recognised only through the GcmRegistrar log tag: any message
                // starting with "Error: " counts.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GcmRegistrar")) {
                    if (item.msg.startsWith("Error: ")) {
                        return true;
                    }
                }
                return false;
            }
        });

        // With the override removed, the host returns to its default. A fresh GcmRegistrar then
        // sends the id again, because the failed attempt did not keep it.
        settings.edit().remove("com.welsanor.hkbu.pref.server.host").commit();
        new GcmRegistrar(service, service.session).init();
        AppHarness.await("the registration id on the backend", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    return String.valueOf(AppHarness.backendState().optJSONArray("devices")).contains("\"registrationId\":\"" + id + "\"");
                } catch (NoSuchFileException nothingSavedYet) {
                    return false;
                }
            }
        });
    }

    /**
     * With push services missing, sign-in must still finish. The push check must have reported
     * SERVICE_MISSING, and no registration id may be kept.
     */
    @Test
    public void signInWithoutPushStillCompletes() throws Exception {
        HKBUService service = harness.startSignedIn("alice", "alicepass");
        assertTrue(service.isLoggedIn());
        AppHarness.await("the push check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GooglePlayServicesUtil.getLastErrorShown() == ConnectionResult.SERVICE_MISSING;
            }
        });
        assertFalse(harness.app().getSharedPreferences("GcmRegistrar", 0).contains("registration_id"));
    }

    @Test
    public void callPushOpensTheIncomingCallScreen() throws Exception {
        HKBUService service = harness.startSignedIn("alice", "alicepass");
        // Builds the broadcast a push delivers, addressed to the app's own package, with the call
        // fields the app reads.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(harness.app().getPackageName())
                .putExtra("action", "call").putExtra("caller_name", "Bob Lee").putExtra("caller_number", "34110002");
        harness.app().sendBroadcast(push);
        // Idling the main looper lets the receiver run and queue its service intent.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Each hop is run by hand. GcmIntentService handles the receiver's intent, and the intent
        // it starts for HKBUService is passed to onStartCommand.
        Intent toGcm = nextService(GcmIntentService.class.getName());
        Robolectric.buildIntentService(GcmIntentService.class, toGcm).handleIntent();
        Intent toService = nextService(HKBUService.class.getName());
        service.onStartCommand(toService, 0, 2);

        Intent toMain = shadowOf(harness.app()).getNextStartedActivity();
        assertEquals(LinphoneActivity.class.getName(), toMain.getComponent().getClassName());
        // The main activity is set up with the intent the service started, and it must in turn
        // start IncomingCallActivity.
        ActivityController<LinphoneActivity> mainScreen = Robolectric.buildActivity(LinphoneActivity.class, toMain).setup();
        screens.add(mainScreen);
        Activity main = mainScreen.get();
        Intent toCall = shadowOf(main).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), toCall.getComponent().getClassName());
        ActivityController<IncomingCallActivity> callScreen = Robolectric.buildActivity(IncomingCallActivity.class, toCall).setup();
        screens.add(0, callScreen);
        Activity call = callScreen.get();
        assertFalse(call.isFinishing());
        // The caller name comes from the push extras, through the service and both activities.
        assertEquals("Bob Lee", ((TextView) call.findViewById(R.id.incoming_caller_name)).getText().toString());
    }

    private Intent nextService(String name) {
        // Takes started services off the queue in order and returns the first one whose component
        // has this class name. Skipped intents are used up, so a later call cannot find them. It
        // fails with AssertionError once the queue is empty.
        for (Intent next; (next = shadowOf(harness.app()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && name.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(name + " was not started");
    }
}
