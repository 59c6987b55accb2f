/*
 * Shows an About/Contact screen with two tabs, the app version, the server, the SIP user and a
 * connection status, plus buttons to log out or clear stored credentials. onCreateView inflates
 * the layout, applies fonts, and wires the tab toggles, link taps and the two action listeners.
 * Each onResume starts a ServerStatusTask, which works out the status off the main thread into the
 * static lastStatus and then fills the status views on the main thread. Logout sends a request
 * through the HKBUService session; on success it wipes stored and cached credentials and hands
 * over to SetupActivity, and on error it shows an alert. The hosting activity is cast to
 * LinphoneActivity in several places, so the fragment must be shown inside one.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import com.welsanor.hkbu.R;

import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.setup.SetupActivity;

public class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * Localized "online" or "offline" text written by ServerStatusTask.doInBackground on a worker
     * thread and read back in its onPostExecute; being static, it outlives any single fragment
     * instance.
     */
    public static String lastStatus;
    View rootView;
    LinearLayout contactUsLayout;
    TextView contactUsButton;
    LinearLayout aboutUsLayout;
    TextView aboutUsButton;

    private final Handler handler = new Handler();
    private Typeface regularFont;
    private Typeface boldFont;
    /**
     * Attached to the logout button in onCreateView.
     */
    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When HKBUService.getInstance().session is null, no logout request is sent: the screen goes straight
            // to setup and the stored credentials are left as they are.
            if (HKBUService.getInstance().session == null) {
                // The tap does nothing unless LinphoneActivity.isInstantiated() is true.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.getInstance().closeForSignOut();
                    startActivity(new Intent(getActivity(), SetupActivity.class));
                }
            }
            else {
                // The dialog cannot be cancelled, so the screen stays blocked until one of the two
                // request callbacks dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The server receives the ANDROID_ID as "udid", manufacturer and model joined by a
                // space as "model" (for example "Samsung SM-G900"), and the fixed value "Android"
                // as "device".
                String installationId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                String device = Build.MANUFACTURER + " " + Build.MODEL;
                HashMap<String, String> arguments = new HashMap<String, String>();
                arguments.put("udid", installationId);
                arguments.put("model", device);
                arguments.put("device", "Android");
                UChatApiRequest request = new UChatApiRequest(
                        HKBUService.getInstance().session,
                        UChatApiRequest.ApiAction.Logout,
                        arguments,
                        new ApiCallbacks.ApiSuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Dismissed before anything else so the dialog does not stay on
                                // screen while the activity closes.
                                progressDialog.dismiss();
                                SharedPreferences sharedPref;
                                // Only the active credential keys are blanked here; the
                                // saved-profile keys that clearCredentialsListener also wipes are
                                // kept.
                                sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(getString(R.string.pref_username_toshow_key), "");
                                editor.putString(getString(R.string.pref_passwd_toshow_key), "");
                                editor.putString(getString(R.string.pref_domain_toshow_key), "");
                                // commit() writes synchronously, so the blanks are stored before
                                // the activity is closed below.
                                editor.commit();
                                // The in-memory copies are blanked as well as the stored ones.
                                CredentialsUtil.cachedUsername = "";
                                CredentialsUtil.cachedPassword = "";
                                // If no LinphoneActivity exists, credentials are still cleared but
                                // no screen change happens.
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.getInstance().closeForSignOut();
                                    AboutFragment.this.startActivity(new Intent(getActivity(), SetupActivity.class));
                                }
                            }
                        },
                        new ApiCallbacks.ApiErrorListener() {
                            @Override
                            public void onError(ApiError e) {
                                progressDialog.dismiss();
                                // On failure nothing is cleared, so the user stays signed in and
                                // can try again.
                                FileLog.error("AboutFragment", "Error: " + e.getMessage());
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle("Logout failed. Please try again later");
                                // The neutral button has an empty handler; tapping it only closes
                                // the alert.
                                alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        }
                );
                // The request is queued on the session; one of the callbacks above runs when it
                // completes.
                HKBUService.getInstance().session.addRequest(request);
            }
        }
    };


    /**
     * Blanks both the active and the saved-profile credentials plus the cached values, then tells
     * LinphoneActivity. No server request is made, unlike logoutListener.
     */
    View.OnClickListener clearCredentialsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPref.edit();
            String username = sharedPref.getString(getString(R.string.pref_username_toshow_key), "");
            String password = sharedPref.getString(getString(R.string.pref_passwd_toshow_key), "");
            String domain = sharedPref.getString(getString(R.string.pref_domain_toshow_key), "");

            editor.putString(getString(R.string.pref_username_toshow_key),"");
            editor.putString(getString(R.string.pref_passwd_toshow_key), "");
            editor.putString(getString(R.string.pref_domain_toshow_key), "");
            // The first commit stores the active-key blanks; the same editor is reused, and the
            // second commit stores the saved-profile blanks.
            editor.commit();
            CredentialsUtil.cachedUsername = "";
            CredentialsUtil.cachedPassword = "";
            editor.putString(getString(R.string.pref_username_toshow_saved_profile_key), "");
            editor.putString(getString(R.string.pref_passwd_toshow_saved_profile_key),"");
            editor.putString(getString(R.string.pref_domain_toshow_saved_profile_key), "");
            editor.commit();

            // Preferences are cleared even when no LinphoneActivity exists; only the notification
            // is skipped.
            if (LinphoneActivity.isInstantiated()) {
                LinphoneActivity.getInstance().onCredentialsCleared();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to
        // keep this task from queueing behind other AsyncTasks. Every resume refreshes the status.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new ServerStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new ServerStatusTask().execute();

    }

    @Override
    public void onDestroyView() {
        // Tells the activity the screen is gone; the cast needs the host to be a LinphoneActivity.
        super.onDestroyView();
        ((LinphoneActivity) getActivity()).onAboutClosed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.about, container, false);
        // Both typefaces are loaded again from assets on every view creation and are used for all
        // text styling below.
        regularFont = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
        boldFont    = Typeface.createFromAsset(getResources().getAssets(), "arialbd.ttf");
        // hiddenByAbout is hidden only when isTablet() is true and hiddenByAbout exists.
        if(((LinphoneActivity)getActivity()).isTablet() && ((LinphoneActivity)getActivity()).hiddenByAbout !=null){
            ((LinphoneActivity)getActivity()).hiddenByAbout.setVisibility(View.GONE);
        }

        contactUsButton = (TextView) rootView.findViewById(R.id.contact_us_button);
        aboutUsButton = (TextView) rootView.findViewById(R.id.about_us_button);

        contactUsLayout = (LinearLayout) rootView.findViewById(R.id.contact_us_layout);
        aboutUsLayout   = (LinearLayout) rootView.findViewById(R.id.about_us_layout);
        // The About tab starts out selected.
        aboutUsButton.setSelected(true);
        contactUsButton.setTypeface(regularFont);
        aboutUsButton.setTypeface(regularFont);

        TextView serverLabel = (TextView) rootView.findViewById(R.id.serverLabel);
        TextView serverText = (TextView) rootView.findViewById(R.id.serverText);
        TextView sipAccountLabel = (TextView) rootView.findViewById(R.id.sipUserLabel);
        TextView sipAccountText = (TextView) rootView.findViewById(R.id.sipUserText);

        TextView statusLabel = (TextView) rootView.findViewById(R.id.statusLabel);
        TextView statusText = (TextView) rootView.findViewById(R.id.statusText);

        TextView versionText = (TextView) rootView.findViewById(R.id.versiontext);

        try {
            // Any failure while reading the version is swallowed, and the version text keeps its
            // layout default.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = String.format(getString(R.string.version), pInfo.versionName);
            if(versionText!=null){
                versionText.setText(version);
            }
        } catch (Throwable e) {
        }

        serverLabel.setTypeface(boldFont);
        serverText.setTypeface(regularFont);
        sipAccountLabel.setTypeface(boldFont);
        sipAccountText.setTypeface(regularFont);
        statusLabel.setTypeface(boldFont);
        statusText.setTypeface(regularFont);
        versionText.setTypeface(boldFont);

        ((TextView)rootView.findViewById(R.id.about_label)).setTypeface(regularFont);

        // Children alternate label and value by index: even positions get bold, odd ones regular,
        // so index 0 is bold and index 1 regular. Non-TextView children still count toward this
        // parity.
        for(int i=0;i<aboutUsLayout.getChildCount();i++){
            View v = aboutUsLayout.getChildAt(i);
            if(v instanceof TextView){
                if(i%2 == 1){
                    ((TextView)v).setTypeface(regularFont);
                }else{
                    ((TextView)v).setTypeface(boldFont);
                }
            }
        }

        // Every TextView in the contact layout gets the regular typeface with the BOLD style.
        for(int i=0;i<contactUsLayout.getChildCount();i++){
            View v = contactUsLayout.getChildAt(i);
            if(v instanceof TextView){
                ((TextView)v).setTypeface(regularFont, Typeface.BOLD);
            }
        }

        // Selects About: it shows its layout, hides Contact, gives the selected button the fixed
        // rgb(31,180,222) color and returns the other button to the text_button color state list.
        aboutUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutUsButton.setSelected(true);
                contactUsButton.setSelected(false);
                aboutUsLayout.setVisibility(View.VISIBLE);
                contactUsLayout.setVisibility(View.GONE);
                aboutUsButton.setTextColor(Color.rgb(31, 180, 222));
                contactUsButton.setTextColor(AboutFragment.this.rootView.getResources().getColorStateList(R.drawable.text_button));
            }
        });

        // The mirror of the About handler: it shows Contact and restores About's default colors.
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactUsButton.setSelected(true);
                aboutUsButton.setSelected(false);
                contactUsLayout.setVisibility(View.VISIBLE);
                aboutUsLayout.setVisibility(View.GONE);
                contactUsButton.setTextColor(Color.rgb(31, 180, 222));
                aboutUsButton.setTextColor(AboutFragment.this.rootView.getResources().getColorStateList(R.drawable.text_button));
            }
        });

        // The logo and the link text below both open the same fixed address through a browsable
        // ACTION_VIEW intent.
        ImageView logo = (ImageView) rootView.findViewById(R.id.welsanorLogo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse("http://www.campus.example"));
                startActivity(browserIntent);
            }
        });

        TextView txt = (TextView) rootView.findViewById(R.id.delURLText);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse("http://www.campus.example"));
                startActivity(browserIntent);
            }
        });

        // Connects the two action buttons to the listeners defined as fields above.
        rootView.findViewById(R.id.logoutButton).setOnClickListener(logoutListener);
        rootView.findViewById(R.id.clearCredentialsButton).setOnClickListener(clearCredentialsListener);

        return rootView;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Computes the connection status off the main thread, then writes server, user and status into
     * the views.
     */
    class ServerStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Online only when HKBUService.getXmppConnection() is non-null and connected; a null value counts as
            // offline.
            // The service's resources, since the fragment may be detached by now.
            AboutFragment.lastStatus =  HKBUService.getInstance().getString(HKBUService.getXmppConnection() != null && HKBUService.getXmppConnection().isConnected() ? R.string.online : R.string.offline);
            return null;

        }

        /**
         * Runs on the main thread. The server text is a fixed string, and the SIP user is read
         * from default preferences under a literal key, showing "" when it is absent.
         */
        protected void onPostExecute(Void result) {
            // The task can finish after the screen is gone; when getActivity() is null, all view access is
            // skipped.
            if (getActivity() != null) {
                TextView serverText = (TextView) rootView.findViewById(R.id.serverText);
                TextView sipAccountText = (TextView) rootView.findViewById(R.id.sipUserText);
                TextView statusText = (TextView) rootView.findViewById(R.id.statusText);
                serverText.setText("voip.campus.example");
                sipAccountText.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("com.welsanor.hkbu.preference.key.username", ""));
                statusText.setText(AboutFragment.lastStatus);
            }
        }
    }
}
