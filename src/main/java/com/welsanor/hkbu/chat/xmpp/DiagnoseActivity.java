/*
 * Runs a step-by-step diagnosis of messaging and calling, shows its progress in a scrolling text
 * view and uploads the assembled HTML report. A button click starts a background thread that
 * checks network reachability, then opens and logs in a separate XMPP connection, then refreshes
 * or acquires a SIP registration and places a test call while sampling audio statistics. Each step
 * goes through appendLog or appendError, which add to both the HTML report string and the
 * on-screen log. The Linphone listener callbacks set volatile status fields that the worker thread
 * polls. A report that fails to upload is kept in the activity's private preferences and offered
 * again on the next onCreate.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.hkbu.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Log;

import unnamed.AccountRegistrationTask;
import unnamed.AcquireAccountTask;
import unnamed.ApiCallbacks;
import unnamed.ApiError;
import unnamed.CallStateListenerHolder;
import unnamed.CallUtils;
import unnamed.CallVideoPolicy;
import unnamed.NetworkUtils;
import unnamed.PresenceManager;
import unnamed.UChatApiRequest;
import unnamed.LinphoneManager;

public class DiagnoseActivity extends AppCompatActivity implements CallStateListenerHolder.CallStateListener, CallStateListenerHolder.RegistrationListener {

    /**
     * Separate connection used only to test connect and login during the messaging stage; it is
     * set to null once that stage ends.
     */
    private XMPPTCPConnection xmppConnection = null;
    /**
     * HTML report built by the worker thread, reloaded into the web view in onResume and kept
     * across instance-state saves.
     */
    private String report = "";
    /**
     * Plain-text snapshot of the log view taken by resetDiagnosisState when a run ends, put back
     * into the view by onResume.
     */
    private String savedLogText = "";
    private Button diagnoseButton;

    /**
     * Registration outcome: 0 while waiting, 1 on success, -1 on failure. Written by the Linphone
     * listener and the account callbacks, polled by the worker thread, and set back to 0 on the UI
     * thread after each run.
     */
    private volatile int registrationStatus = 0;
    /**
     * Account acquisition outcome with the same 0, 1 and -1 scheme, set only by the
     * AccountRegistrationTask callbacks.
     */
    private volatile int accountStatus = 0;
    /**
     * Set when the test call reaches CallReleased; ends the worker thread's wait loop around the
     * call.
     */
    private volatile boolean callReleased = false;

    /**
     * Cleared by onBackPressed. The worker thread checks it before each stage, so a run stops
     * between stages rather than mid-step, and sendReport returns without sending while it is
     * false.
     */
    private volatile boolean diagnosing = true;
    /**
     * True while the test call's streams run; the worker thread reads audio statistics only while
     * it holds.
     */
    private volatile boolean collectingStats = false;

    /**
     * Kept so onBackPressed and onDestroy can terminate the test call if its streams are still
     * running.
     */
    private LinphoneCall diagnosisCall;

    private TextView logView;
    private WebView diagnoseWebView;

    /**
     * Used both as the dialed URL and as the call's display name; onCallStateChanged matches this
     * display name to tell the test call apart from other calls.
     */
    private static final String DIAGNOSE_CALL_DISPLAY_NAME = "Diagnosis-Call";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnose);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.im_global_header));
        getSupportActionBar().setTitle("Diagnose");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        diagnoseWebView = (WebView) findViewById(R.id.wvDiagnose);
        logView = (TextView) findViewById(R.id.tvDiagnose);
        logView.setMovementMethod(new ScrollingMovementMethod());
        diagnoseButton = (Button) findViewById(R.id.btnDiagnose);
        diagnoseWebView.setVisibility(View.GONE);

        // A report left by saveUnsentReport sits under the "Diagnose" key. Both dialog answers
        // clear that key, so the prompt appears once per unsent report.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        final String pendingReport = prefs.getString("Diagnose", "");
        if (pendingReport.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Information");
            builder.setMessage("Your previous diagnosis report wasn't sent successfully. Do you want to re-send it now?");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Diagnose", "");
                    editor.commit();
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The button stays disabled while the resent report is in flight; sendReport's
                    // success callback enables it again. sendReport sends here because diagnosing
                    // starts out true.
                    diagnoseButton.setEnabled(false);
                    sendReport(pendingReport);
                    dialog.dismiss();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Diagnose", "");
                    editor.commit();
                }
            });
            builder.show();
        }
    }

    /**
     * Builds the same red markup as toRedFontSpanned, but as raw HTML for the report string, while
     * the Spanned form is for the TextView.
     */
    private static String toRedFontHtml(String str) {
        return "<font color=\"red\">" + str + "</font>";
    }

    private static Spanned toRedFontSpanned(String str) {
        return Html.fromHtml("<font color=\"red\">" + str + "</font>");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores what a finished or restored run produced; loadData is given a null encoding.
        if (this.report.length() > 0)
            diagnoseWebView.loadData(this.report, "text/html", null);
        if (savedLogText.length() > 0)
            logView.setText(savedLogText);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The test call is terminated only while its streams run; calls in other states are left
        // to the core.
        if (diagnosisCall != null && diagnosisCall.getState() == LinphoneCall.State.StreamsRunning) {
            if (LinphoneManager.getCore() != null)
                LinphoneManager.getCore().terminateCall(diagnosisCall);
        }
        // Stops registration and call events from reaching this activity after it is destroyed;
        // the listener was added in onDiagnoseClicked.
        LinphoneManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an HTML block with lines separated by <br>: user, OS, API level, device, screen class
     * and width, device id and app version. The screen width in dp is pixels divided by density,
     * so 1080 pixels at density 3.0 gives 360.
     */
    private static String buildDeviceInfo(Context context) {
        String str = "";
        str += "=========================";
        str += "<br>SSOID: " + HKBUService.getInstance().session.getUsername();
        int version = Build.VERSION.SDK_INT;
        String versionRelease = Build.VERSION.RELEASE;
        str += "<br>OS: Android " + getAndroidVersionName(version) + "(" + versionRelease + ")";
        str += "<br>API Level: " + version;
        str += "<br>Device: " + Build.MANUFACTURER + " " + Build.MODEL;
        int widthDp = (int) (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density);
        str += "<br>Density: " + getDensityName(context) + "(" + widthDp + ")";
        if (LinphoneActivity.getInstance().isTablet()) {
            str += "(tablet)";
        } else {
            str += "(handset)";
        }
        str += "<br>Using UDID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        PackageInfo pInfo = null;
        try {
            // Reads this app's own package info; a lookup failure only prints the stack trace.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        str += "<br>Version " + pInfo.versionName + " (" + pInfo.versionCode + ")";
        str += "<br>=========================<br><br>";
        return str;
    }

    /**
     * Compares the density exactly against four bucket values; any other value, such as 3.0 or
     * 1.33, is reported as "XXHDPI".
     */
    private static String getDensityName(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        String str;
        if (density == 0.75f) {
            str = "LDPI";
        } else if (density == 1.0f) {
            str = "MDPI";
        } else if (density == 1.5f) {
            str = "HDPI";
        } else if (density == 2.0f) {
            str = "XHDPI";
        } else {
            str = "XXHDPI";
        }
        return str;
    }

    /**
     * Names API levels 11 through 22 by codename; every other level, lower or higher, falls to the
     * default label.
     */
    private static String getAndroidVersionName(int sdkVersion) {
        String str;
        switch (sdkVersion) {
            case 11:
            case 12:
            case 13:
                str = "Honeycomb";
                break;
            case 14:
            case 15:
                str = "Ice Cream Sandwich";
                break;
            case 16:
            case 17:
            case 18:
                str = "Jelly Bean";
                break;
            case 19:
            case 20:
                str = "Kitkat";
                break;
            case 21:
            case 22:
                str = "Lollipop";
                break;
            default:
                str = "GingerBread";
                break;
        }
        return str;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; clearing the flag afterwards makes the worker
        // thread stop at its next check and makes sendReport skip the upload.
        super.onBackPressed();
        this.diagnosing = false;
        if (diagnosisCall != null && diagnosisCall.getState() == LinphoneCall.State.StreamsRunning) {
            if (LinphoneManager.getCore() != null)
                LinphoneManager.getCore().terminateCall(diagnosisCall);
        }
    }

    public void onDiagnoseClicked(View view) {
        // Registered before the thread starts, so registration and call events raised during the
        // run reach the status fields; it stays registered until onDestroy.
        LinphoneManager.addListener(this);
        logView.setText("");
        diagnoseButton.setEnabled(false);

        // Connect, login and the 50 ms polling loops block, so the steps run on a named background
        // thread; every view update is posted to the UI thread through appendToView or
        // appendSpannedToView.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DiagnoseActivity.this.diagnosing) {

                    // The report is rebuilt from scratch on each run. Device info goes to the
                    // report as HTML and to the view with each <br> turned into a newline.
                    report = "<html><body>";
                    report += buildDeviceInfo(DiagnoseActivity.this);
                    appendToView(buildDeviceInfo(DiagnoseActivity.this).replace("<br>", "\n"));

                    appendLog("Checking device connection to server...", true);

                    // Only Wi-Fi and mobile get a line. For mobile the pieces add up on one line,
                    // for example " (slow connection)" when the speed string is empty, or " (fast
                    // connection, " plus the speed plus ")" otherwise.
                    if (NetworkUtils.isConnected(DiagnoseActivity.this)) {
                        if (NetworkUtils.isWifi(DiagnoseActivity.this)) {
                            appendLog("Reachable via Wi-Fi.", true);
                        } else if (NetworkUtils.isMobile(DiagnoseActivity.this)) {
                            appendLog("Reachable via Mobile network.", true);
                            String connectionSpeed = NetworkUtils.getConnectionSpeed(DiagnoseActivity.this);
                            if (NetworkUtils.isFastMobile(DiagnoseActivity.this))
                                appendLog(" (fast connection", false);
                            else
                                appendLog(" (slow connection", false);
                            if (connectionSpeed.length() > 0)
                                appendLog(", " + connectionSpeed + ")", false);
                            else
                                appendLog(")", false);
                        }
                    } else {
                        appendError("Not reachable");
                    }

                    if (DiagnoseActivity.this.diagnosing) {
                        /*****************************
                         Messaging diagnose
                         *****************************/
                        appendLog("About to diagnose Messaging", true);
                        appendLog("Current messaging connection status:", true);
                        // The status is written twice because the report takes HTML while the view
                        // takes a Spanned; both come from the app's own messaging connection, not
                        // the new one.
                        report += getHtmlTimestamp();
                        if (PresenceManager.getInstance(DiagnoseActivity.this).isConnected()) {
                            report += "Connected";
                        } else {
                            report += toRedFontHtml("Not Connected");
                        }

                        appendToView(getTextTimestamp());
                        if (PresenceManager.getInstance(DiagnoseActivity.this).isConnected()) {
                            appendToView("Connected");
                        } else {
                            appendSpannedToView(toRedFontSpanned("Not Connected"));
                        }

                        appendLog("Trying to establish a new connection", true);
                        // Built from the app's connection configuration, so the test reaches the
                        // same server without using the app's live connection.
                        xmppConnection = new XMPPTCPConnection(PresenceManager.getInstance(DiagnoseActivity.this).getConnectionConfig());

                        if (diagnosing) {

                            // Stored XMPP credentials come from the default shared preferences,
                            // with empty strings when absent.
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DiagnoseActivity.this);
                            String username = pref.getString("com.welsanor.hkbu.pref.xmpp.username", "");
                            String password = pref.getString("com.welsanor.hkbu.pref.xmpp.password", "");

                            // A connect failure is logged as a red line but login is still
                            // attempted; each catch logs the exception type and its message.
                            try {
                                appendLog("Connecting..", true);
                                xmppConnection.connect();
                                appendLog("Messaging server connected.", true);
                            } catch (SmackException e) {
                                appendError("SmackExceptionOccurred: " + e.getMessage());
                                e.printStackTrace();
                            } catch (IOException e) {
                                appendError("IOException occurred: " + e.getMessage());
                                e.printStackTrace();
                            } catch (XMPPException e) {
                                appendError("XMPPException occurred: " + e.getMessage());
                                e.printStackTrace();
                            }

                            try {
                                appendLog("Authenticating..", true);
                                xmppConnection.login(username, password, HKBUService.getXmppResource()+"-diagnose");
                                appendLog("Connection authenticated", true);
                            } catch (XMPPException e) {
                                appendError("XMPPException occurred: " + e.getMessage());
                                e.printStackTrace();
                            } catch (SmackException e) {
                                appendError("SmackExceptionOccurred: " + e.getMessage());
                                e.printStackTrace();
                            } catch (IOException e) {
                                appendError("IOException occurred: " + e.getMessage());
                                e.printStackTrace();
                            }

                            // The test connection is closed only if it connected, then dropped, so
                            // nothing from this stage outlives it.
                            if (xmppConnection.isConnected())
                                xmppConnection.disconnect();
                            xmppConnection = null;

                            appendLog("Messaging server diagnose finished", true);

                            if (DiagnoseActivity.this.diagnosing) {

                                // The call stage runs only when the app's own messaging connection
                                // is up; otherwise the run logs "Network unreachable" and goes on
                                // to send the report.
                                if (PresenceManager.getInstance(DiagnoseActivity.this).isConnected()) {

                                    /*****************************
                                     Call diagnose
                                     *****************************/
                                    appendLog("About to diagnose Call", true);
                                    // When hasOwnSipAccount() returns true, the default proxy config is
                                    // refreshed. Otherwise an account is acquired and registered.
                                    if (HKBUService.getInstance().hasOwnSipAccount()) {
                                        appendLog("current SIP account:", true);
                                        appendLog(LinphoneManager.getCore().getDefaultProxyConfig().getIdentity(), true);
                                        if (LinphoneManager.getCore().getDefaultProxyConfig().isRegistered()) {
                                            appendLog("registered", true);
                                        } else {
                                            appendError("not registered");
                                        }
                                        appendLog("Refreshing registration", true);
                                        appendLog("Registration in progress", true);
                                        // The refresh result arrives through
                                        // onRegistrationStateChanged, which sets
                                        // registrationStatus; the thread polls every 50 ms until
                                        // that value is no longer 0.
                                        LinphoneManager.getCore().refreshRegisters();
                                        while (registrationStatus == 0) {
                                            SystemClock.sleep(50);
                                        }
                                        if (registrationStatus == 1)
                                            appendLog("Registration successful", true);
                                        else if (registrationStatus == -1)
                                            appendError("Registration failed");
                                    } else {
                                        appendLog("No fixed extension", true);
                                        appendLog("Acquiring account and registering", true);
                                        // acquireAccount posts the task to the UI thread and
                                        // returns at once. Its callbacks set accountStatus first
                                        // and registrationStatus later, and registration is waited
                                        // for only when the account was acquired.
                                        acquireAccount();
                                        while (accountStatus == 0) {
                                            SystemClock.sleep(50);
                                        }
                                        if (accountStatus == 1) {
                                            appendLog("Acquired", true);
                                        } else if (accountStatus == -1) {
                                            appendError("failed to acquire account");
                                        }
                                        if (accountStatus == 1) {
                                            while (registrationStatus == 0) {
                                                SystemClock.sleep(50);
                                            }
                                            if (registrationStatus == 1) {
                                                appendLog("Registered", true);
                                            } else if (registrationStatus == -1) {
                                                appendError("Registration failed");
                                            }
                                        }
                                    }

                                    if (!DiagnoseActivity.this.diagnosing)
                                        return;

                                    // An own account needs a successful registration; an acquired
                                    // account needs both acquisition and registration to have
                                    // succeeded before the call is placed.
                                    if ((HKBUService.getInstance().hasOwnSipAccount() && registrationStatus == 1)
                                            || (!HKBUService.getInstance().hasOwnSipAccount() && accountStatus == 1 && registrationStatus == 1)) {
                                        appendLog("Testing call..", true);
                                        LinphoneCore linphoneCore = LinphoneManager.getCore();
                                        LinphoneAddress address;
                                        try {
                                            // The display name set on the address is what
                                            // onCallStateChanged checks to recognise this call.
                                            address = linphoneCore.interpretUrl(DIAGNOSE_CALL_DISPLAY_NAME);
                                            address.setDisplayName(DIAGNOSE_CALL_DISPLAY_NAME);
                                            LinphoneCallParams params = linphoneCore.createDefaultCallParameters();
                                            CallVideoPolicy.getInstance().applyCallParams(linphoneCore, params);
                                            // Video is switched off after the shared policy is
                                            // applied, so the test is audio only; low-bandwidth
                                            // mode is added when the connection is not rated high
                                            // bandwidth.
                                            params.setVideoEnabled(false);
                                            boolean isLowBandwidthConnection = !CallUtils.isHighBandwidthConnection(HKBUService.getInstance().getApplicationContext());
                                            if (isLowBandwidthConnection) {
                                                params.enableLowBandwidth(true);
                                                Log.d("Low bandwidth enabled in call params");
                                            }
                                            diagnosisCall = linphoneCore.inviteAddressWithParams(address, params);
                                            // The outer loop spins until CallReleased. The inner
                                            // loop runs while streams run: each pass writes six
                                            // audio values to the report and the view, then sleeps
                                            // one second. After the eleventh sample, when
                                            // statCount exceeds 10, the call is terminated, and
                                            // the resulting state changes clear collectingStats
                                            // and set callReleased. statCount restarts at 0 each
                                            // time the inner loop is entered again.
                                            while (!callReleased) {
                                                int statCount = 0;
                                                while (collectingStats) {
                                                    LinphoneCallStats stat = diagnosisCall.getAudioStats();
                                                    if(stat != null) {
                                                        statCount++;
                                                        appendLog("***** call audio stats updated *****", true);
                                                        String str = "<br>upload bandwith: " + stat.getUploadBandwidth();
                                                        report += str;
                                                        appendToView(str.replace("<br>", "\n"));
                                                        str = "<br>download bandwith: " + stat.getDownloadBandwidth();
                                                        report += str;
                                                        appendToView(str.replace("<br>", "\n"));
                                                        str = "<br>receiver inter arrival jitter: " + stat.getReceiverInterarrivalJitter();
                                                        report += str;
                                                        appendToView(str.replace("<br>", "\n"));
                                                        str = "<br>receiver loss rate: " + stat.getReceiverLossRate();
                                                        report += str;
                                                        appendToView(str.replace("<br>", "\n"));
                                                        str = "<br>sender arrival jitter: " + stat.getSenderInterarrivalJitter();
                                                        report += str;
                                                        appendToView(str.replace("<br>", "\n"));
                                                        str = "<br>sender loss rate: " + stat.getSenderLossRate();
                                                        report += str;
                                                        appendToView(str.replace("<br>", "\n"));
                                                        SystemClock.sleep(1000);
                                                        if (statCount > 10)
                                                            linphoneCore.terminateCall(diagnosisCall);
                                                    }
                                                }
                                            }
                                        } catch (LinphoneCoreException e) {
                                            appendError("LinphoneCoreException: " + e.getMessage());
                                        }
                                        // Short pause after the call before the account release
                                        // step.
                                        SystemClock.sleep(500);
                                    } else {
                                        appendError("Abort call diagnose");
                                    }
                                    // The account is released only when this run acquired
                                    // one through acquireAccount, whether or not its
                                    // registration and call test succeeded. A refreshed
                                    // existing registration is left as is.
                                    if (accountStatus == 1) {
                                        appendLog("Releasing account", true);
                                        // Drops the local registration first, then asks the server
                                        // to release the acquired account for this SSO id with the
                                        // "releaseAccount" action.
                                        LinphoneManager.getInstance().resetRegistration();
                                        AcquireAccountTask.requestAccount(
                                                HKBUService.getInstance(),
                                                HKBUService.getInstance().getSsoId(),
                                                "releaseAccount");
                                        appendLog("Account released", true);
                                    }
                                } else {
                                    appendError("Network unreachable. Abort call diagnose");
                                }
                                // Closes the HTML, sends it, and schedules the state reset on the
                                // UI thread; the report string itself is kept for onResume and
                                // onSaveInstanceState.
                                report += getHtmlTimestamp();
                                report += "Diagnose finished</body></html>";
                                appendToView(getTextTimestamp() + "Diagnose finished");
                                sendReport(report);
                                resetDiagnosisState();
                            }
                        }
                    }
                }
            }
        }, "DiagnoseThread").start();
    }

    private void sendReport(final String report) {
        // Skipped after the user has left, so an abandoned run sends nothing.
        if (!diagnosing)
            return;
        // The whole HTML report travels as the single "log" parameter of the logDiagnosis request,
        // queued on the app session.
        HashMap<String, String> params = new HashMap<>();
        params.put("log", report);
        UChatApiRequest request = new UChatApiRequest(
                HKBUService.getInstance().session,
                UChatApiRequest.ApiAction.logDiagnosis,
                params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    diagnoseButton.setEnabled(true);
                    // A "success" value of false saves the report for a later resend; either way
                    // the activity finishes. A response without that field lands in the catch,
                    // which saves the report but does not finish.
                    if (result.getBoolean("success")) {
                        Toast.makeText(DiagnoseActivity.this,
                                "Diagnosis successfully sent! Thank you.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        saveUnsentReport(report);
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    saveUnsentReport(report);
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                // On a request error the report is saved and the activity finishes without
                // enabling the button.
                saveUnsentReport(report);
                finish();
            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    /**
     * Shows a toast and stores the report under "Diagnose", replacing any earlier unsent report;
     * onCreate offers it on the next visit. commit writes the value before returning.
     */
    private void saveUnsentReport(String report) {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Toast.makeText(DiagnoseActivity.this,
                "Unable to send this time. Please try again.",
                Toast.LENGTH_LONG).show();
        editor.putString("Diagnose", report);
        editor.commit();
    }

    private void resetDiagnosisState() {
        // Runs on the UI thread because it reads logView. The status fields return to 0 or false
        // so the next run waits afresh; the report string is not cleared, since the next run
        // overwrites it at its start.
        runOnUiThread(new Runnable() {
            public void run() {
                savedLogText = logView.getText().toString();
                diagnoseButton.setEnabled(true);
                registrationStatus = 0;
                accountStatus = 0;
                callReleased = false;
                collectingStats = false;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the report, the log text and registrationStatus are saved; accountStatus,
        // callReleased and collectingStats are not.
        outState.putString("diagnose", report);
        outState.putString("diagnoseText", savedLogText);
        outState.putInt("registrationStatus", registrationStatus);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the keys written by onSaveInstanceState; onResume then puts them on screen.
        report = savedInstanceState.getString("diagnose");
        savedLogText = savedInstanceState.getString("diagnoseText");
        registrationStatus = savedInstanceState.getInt("registrationStatus");
    }

    private void acquireAccount() {
        // The task is created and started on the UI thread, as AsyncTask requires on older
        // platform versions. Credentials acquired set accountStatus to 1 and onFailed sets it to
        // -1; onRegistered and onRegistrationFailed set registrationStatus to 1 or -1.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountRegistrationTask asyncTask = new AccountRegistrationTask(HKBUService.getInstance(), HKBUService.getInstance().getSsoId(),
                        new AccountRegistrationTask.AccountCallback() {
                            @Override
                            public void onCredentialsAcquired(String extension, String sipPassword) {
                                accountStatus = 1;

                            }

                            @Override
                            public void onRegistered() {
                                registrationStatus = 1;
                            }

                            @Override
                            public void onRegistrationFailed() {
                                registrationStatus = -1;
                            }

                            @Override
                            public void onFailed(String reason) {
                                accountStatus = -1;
                            }
                        });

                // executeOnExecutor with the thread-pool executor exists from Honeycomb on; older
                // versions use the plain execute call.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // Run the task in parallel with other AsyncTasks
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    // Sequential execution if under HC
                    asyncTask.execute();
                }
            }
        });
    }

    /**
     * With a timestamp the entry starts a new line in both outputs; without one it continues the
     * current line, as the mobile connection details do after "Reachable via Mobile network.".
     */
    private void appendLog(String log, boolean withTimestamp) {
        if (withTimestamp) {
            report += getHtmlTimestamp();
            appendToView(getTextTimestamp());
        }
        report += log;
        appendToView(log);
    }

    /**
     * Errors always start a new timestamped line and are red in both the report and the view.
     */
    private void appendError(String errorMessage) {
        report += getHtmlTimestamp() + toRedFontHtml(errorMessage);
        appendToView(getTextTimestamp());
        appendSpannedToView(toRedFontSpanned(errorMessage));
    }

    /**
     * A new formatter is made on each call, so the worker thread shares none; it uses the default
     * locale and time zone and gives a "<br>[HH:mm:ss] " prefix.
     */
    private String getHtmlTimestamp() {
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return "<br>[" + sdf.format(new Date(timestamp)) + "] ";
    }

    /**
     * Same time prefix as getHtmlTimestamp, but starting with a newline for the text view.
     */
    private String getTextTimestamp() {
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return "\n[" + sdf.format(new Date(timestamp)) + "] ";
    }

    private void appendToView(final String text) {
        // Views may only be touched on the UI thread, so the append is posted there. Posts from
        // the worker thread run in the order they were made, which keeps the log in order.
        runOnUiThread(new Runnable() {
            public void run() {
                logView.append(text);
            }
        });
    }

    private void appendSpannedToView(final Spanned text) {
        runOnUiThread(new Runnable() {
            public void run() {
                logView.append(text);
            }
        });
    }

    @Override
    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
        // Only the first outcome after a reset counts; later registration states are ignored until
        // resetDiagnosisState sets the value back to 0. States other than ok and failed are
        // ignored too.
        if (registrationStatus == 0) {
            if (state == LinphoneCore.RegistrationState.RegistrationOk)
                registrationStatus = 1;
            else if (state == LinphoneCore.RegistrationState.RegistrationFailed)
                registrationStatus = -1;
        }
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        // Only the test call, recognised by its display name, is logged and tracked; other calls
        // are ignored.
        if (DIAGNOSE_CALL_DISPLAY_NAME.equals(call.getRemoteAddress().getDisplayName())) {
            if (state == LinphoneCall.State.CallReleased) {
                callReleased = true;
                appendLog("CallReleased", true);
            } else {
                appendLog(state.toString(), true);
            }
            // Ending, release or error stops sampling; StreamsRunning starts it. CallReleased also
            // sets callReleased, which ends the worker thread's wait on the call.
            if (state == LinphoneCall.State.CallEnd ||
                    state == LinphoneCall.State.CallReleased ||
                    state == LinphoneCall.State.Error) {
                collectingStats = false;
            }
            if (state == LinphoneCall.State.StreamsRunning) {
                collectingStats = true;
            }
        }
    }
}
