package org.linphone.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

/**
 * The sign-in screen: an SSO id and password, signed in through HKBUService.
 */
public class SetupActivity extends Activity {

    /** A user signed in on this screen since the app started. */
    public static boolean accountConfigured = false;
    /** A user signed in since the app started, here or as the stored user. */
    public static boolean setupDone = false;
    /** The backend's version, as its Initialize reply gives it. */
    public static boolean versionChecked = false;
    public static String serverVersion;
    /** The SIP user name of the signed-in user. */
    public static String sipUsername;
    /** The backend's refusal of the stored sign-in, shown when this screen opens next. */
    public static String refusal;

    private EditText ssoidField;
    private EditText passwordField;
    private Button signInButton;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        ssoidField = (EditText) findViewById(R.id.ssoid);
        passwordField = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.signIn);
        messageText = (TextView) findViewById(R.id.setupMessage);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        if (refusal != null) {
            showRefusal(refusal);
            refusal = null;
        }
    }

    private void signIn() {
        String ssoid = ssoidField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (ssoid.length() == 0 || password.length() == 0) {
            messageText.setText(R.string.setup_fields_required);
            return;
        }
        HKBUService service = HKBUService.getInstance();
        if (service == null) {
            startService(new Intent(this, HKBUService.class));
            messageText.setText(R.string.setup_service_starting);
            return;
        }
        signInButton.setEnabled(false);
        messageText.setText(R.string.please_wait);
        service.startAndLogin(ssoid, password, new HKBUService.LoginListener() {
            @Override
            public void onLoginResult(boolean success, String message) {
                signInButton.setEnabled(true);
                if (success) {
                    accountConfigured = true;
                    startActivity(new Intent(SetupActivity.this, LinphoneActivity.class));
                    finish();
                } else {
                    showRefusal(message);
                }
            }
        });
    }

    private void showRefusal(String message) {
        messageText.setText(getString(R.string.login_failed) + (message == null ? "" : ": " + message));
    }
}
