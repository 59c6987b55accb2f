package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GcmRegistrar {
    private static final String TAG = GcmRegistrar.class.getSimpleName();

    private GoogleCloudMessaging gcm;
    private String registrationId;
    private Context context;
    private ApiSession requestQueue;
    private String ssoid;
    String senderId = "YOUR_GCM_SENDER_ID";

    /**
     * The application context is kept, so this object does not hold an activity.
     */
    public GcmRegistrar(Context context, ApiSession aReq) {
        this.context = context.getApplicationContext();
        this.requestQueue = aReq;
        ssoid = requestQueue.getUsername();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // This is unchecked, so it goes up through init, unregister and the store calls.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Checks that Google Play Services is available; if so, registers with GCM when no registration ID is stored.
     */
    public void init() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            registrationId = getRegistrationId(context);

            // An empty ID means none is stored, or it was stored by another app version.
            if ("".equals(registrationId)) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Only the local copy is removed. The next init registers again.
     */
    public void unregister() {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Removing regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("registration_id");
        editor.remove("appVersion");
        editor.commit();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        // 0 means Play Services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any non-zero result returns false, so init does not register in either branch.
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.showErrorNotification(resultCode, context);
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Registers the application with GCM servers asynchronously. Stores the registration ID and the app versionCode in the application's shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // Registration does network I/O, so it runs off the calling thread.
                return doRegistration((Void[]) params);
            }

            protected String doRegistration(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
                    }

                    // If this throws IOException, nothing is sent or stored, so the next init
                    // tries again.
                    registrationId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + registrationId;

                    // The ID is saved once the server has taken it (sendRegistrationToServer), so
                    // after a failed call the next init registers and sends it again.
                    sendRegistrationToServer();

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

        }.execute(new Void[]{null, null, null});
    }

    /**
     * Gets the current registration ID for application on GCM service,
     * if there is one.
     * <p>
     * If result is empty, no valid registration is stored.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if ("".equals(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A registration ID stored by another app version is not used.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The file is named after the class, so renaming the class loses stored registrations.
        return context.getSharedPreferences(GcmRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Sends the registration ID to the server
     */
    private void sendRegistrationToServer() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "deviceRegistration");
        params.put("ssoid", ssoid);
        params.put("device", "Android");

        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        String model_text = model;

        //if model doesn't start with manufacturer
        if (!model.startsWith(manufacturer)) {
            model_text = manufacturer + " " + model;
        }
        try {
            model_text = URLEncoder.encode(model_text, "UTF-8");
            params.put("model", model_text);
        } catch (UnsupportedEncodingException e) {
            //use the previous built one by string concat
            params.put("model", model_text);
        }
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("version", version);
        final String udid = Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        params.put("udid", udid);

        params.put("registrationId", registrationId);

        Log.d(TAG, params.toString());
        UChatApiRequest sr = new UChatApiRequest(requestQueue, UChatApiRequest.ApiAction.DeviceRegistration, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                Log.d(TAG, result.toString());
                // Persist the regID - no need to register again.
                if (result.optBoolean("success")) {
                    storeRegistrationId(context.getApplicationContext(), registrationId);
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                FileLog.error(TAG, "Error: "+error.getMessage());
            }
        });
        requestQueue.addRequest(sr);
    }
}
