/*
 * Drives the app under Robolectric as a device would. storeUser writes the sign-in preferences.
 * startService takes the service start that the application queued and runs that service through
 * create and startCommand. await idles the main looper while it polls a condition. startSignedIn
 * chains these three steps, so the stored user exists before the service is created. stop ends the
 * session and then nulls the static singleton fields by reflection, so the next test builds fresh
 * ones. backendState and otherUser reach outside the app: the backend's JSON state file, and a
 * separate XMPP login on localhost.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app the way the system would under Robolectric: the application (made by Robolectric
 * from the manifest) asks for HKBUService at its start; the harness creates the service it asked
 * for. Prosody and the backend stand-in (stubs/start-hosts.sh) must be running.
 */
public class AppHarness {

    /**
     * Set by startService so that stop can end the same service. It stays null when no service was
     * started, and then stop only clears the singletons.
     */
    private ServiceController<HKBUService> service;

    public Application app() {
        // Robolectric builds this application from the manifest for each test. Every preference
        // write and every started-service lookup in this class goes through it.
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a signed-in user on the device, as an earlier sign-in would have. */
    public void storeUser(String ssoid, String ssoPassword) {
        // Each of the three settings is first set on its in-memory singleton and then written with
        // savePreferences. This must happen before startService, so the new service finds a user
        // already on the device.
        UserStore.getInstance().setUser(ssoid);
        PreferenceUtils.savePreferences(app(), UserStore.getInstance());
        // The account config is fetched with the flag true before the SSO id and password are set
        // on it and saved.
        AccountConfig config = AccountConfig.getInstance(app(), true);
        config.setSsoid(ssoid);
        config.setSsoPassword(ssoPassword);
        PreferenceUtils.savePreferences(app(), config);
        // The signed-out flag is stored as false next to the credentials, like the other two
        // settings.
        SignOutSettings.getInstance().setSignedOut(false);
        PreferenceUtils.savePreferences(app(), SignOutSettings.getInstance());
    }

    /** Creates the service that the application's start asked for, on a device with its default tone. */
    public HKBUService startService() {
        // ShadowMediaPlayer has no media info for a source until one is registered. This line
        // registers the default ringtone URI, so a player the service points at that tone can be
        // prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI), new MediaInfo());
        // getNextStartedService removes the queued intent. The assert fails when the application
        // queued nothing, or when the first queued start is for another class.
        Intent asked = shadowOf(app()).getNextStartedService();
        assertTrue("the application did not start HKBUService",
                asked != null && HKBUService.class.getName().equals(asked.getComponent().getClassName()));
        // Robolectric does not start the service by itself. create and then startCommand with
        // flags 0 and startId 1 stand for the system's first start, using the application's own
        // intent.
        service = Robolectric.buildService(HKBUService.class, asked).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Stores the user, starts the service, then waits up to 20 s for isLoggedIn. It throws an
     * AssertionError if the login never completes.
     */
    public HKBUService startSignedIn(String ssoid, String ssoPassword) throws Exception {
        storeUser(ssoid, ssoPassword);
        final HKBUService started = startService();
        await("signed in as " + ssoid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started.isLoggedIn();
            }
        });
        return started;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Uses a wall-clock deadline of 20000 ms. The condition is checked right after each idle,
        // so a condition that is already true returns on the first pass. The 50 ms sleep gives
        // network threads time to post their replies. That makes about 400 polls before the
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Callbacks that background threads post to the main looper run only during this idle.
            // So a condition that depends on them can turn true only after an idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    /** The backend stand-in's saved state (stubs/start-hosts.sh); reading changes nothing. */
    public static JSONObject backendState() throws Exception {
        // The environment variable overrides the default path. The whole file is read as UTF-8,
        // and a missing file makes readAllBytes throw.
        String path = System.getenv("HKBU_BACKEND_STATE");
        File state = new File(path != null ? path : "/tmp/hkbu-backend/state.json");
        return new JSONObject(new String(Files.readAllBytes(state.toPath()), "UTF-8"));
    }

    /** A second account, plain Smack, as another user's phone. */
    public static XMPPTCPConnection otherUser(String ssoid, String resource) throws Exception {
        // The XMPP password comes from the SSO id with a suffix, so "bob" logs in with "bob-xmpp".
        String password = ssoid + "-xmpp";
        // Connects over plain TCP to localhost:5222 with TLS disabled and service name localhost,
        // so the user's JID is ssoid@localhost/resource. connect and login both block and throw on
        // failure.
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost").setHost("localhost").setPort(5222)
                .setUsernameAndPassword(ssoid, password).setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        connection.login();
        return connection;
    }

    /** Ends the session and forgets the process-wide singletons, as a new process would. */
    public void stop() throws Exception {
        // The main screen is finished before the service goes.
        if (LinphoneActivity.getInstance() != null) {
            LinphoneActivity.getInstance().finish();
        }
        if (service != null) {
            // Replies still in flight are handled while the service runs, as in a live process;
            // then the service goes without running the looper again.
            PresenceManager.getInstance(app()).stopPresence();
            // The first idle runs what is already queued. The 200 ms sleep lets replies to
            // stopPresence arrive, and the second idle handles them. onDestroy is then called
            // directly on the service, with no looper run after it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            service.get().onDestroy();
        }
        // These clears come after onDestroy, which may still use the singletons. With each static
        // "instance" set to null, the next getInstance builds a new object.
        clear(PresenceManager.class, "instance");
        clear(ChatDatabase.class, "instance");
        clear(UserStore.class, "instance");
        clear(AccountConfig.class, "instance");
        clear(SignOutSettings.class, "instance");
        clear(LinphoneActivity.class, "instance");
    }

    /**
     * Works only on static fields, because set(null, …) on an instance field throws
     * NullPointerException. getDeclaredField throws NoSuchFieldException when the class has no
     * field of that name.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
