/*
 * Keeps the account settings of the current user in one cached instance. The fields are read from
 * and written to a preferences file whose name ends with that user's ssoid. getInstance first
 * reloads UserStore, then builds and loads a new instance only on first use or when force is true.
 * While no user is set, it returns whatever instance already exists, or null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountConfig implements PreferenceUtils.PreferenceModel {
    private static AccountConfig instance = null;
    private String username;
    private String password;
    private String ssoid;
    private String ssoPassword;

    private AccountConfig(String ssoid) {
        this.ssoid = ssoid;
        // The SSO password stays null until readFrom finds a stored value or setSsoPassword is
        // called.
        this.ssoPassword = null;
    }


    @Override
    public void writeTo(SharedPreferences.Editor prefs) {
        prefs.putString("xmpp_username", username);
        prefs.putString("xmpp_password", password);
        prefs.putString("ssoid", ssoid);
        prefs.putString("sso_password", ssoPassword);

    }


    @Override
    public void readFrom(SharedPreferences prefs) {
        username = prefs.getString("xmpp_username", null);
        password = prefs.getString("xmpp_password", null);
        // Falls back to the ssoid given at construction, so a file without this key keeps the
        // instance tied to the same user.
        ssoid = prefs.getString("ssoid", ssoid);
        ssoPassword = prefs.getString("sso_password", null);

    }

    @Override
    public String getPreferencesName() {
        // The file name follows the current ssoid, so after setSsoid the settings map to a
        // different file.
        return "com.welsanor.hkbu-" + ssoid;
    }

    public String getSsoid() {
        return ssoid;
    }

    public void setSsoid(String ssoid) {
        this.ssoid = ssoid;
    }

    public String getSsoPassword() {
        return ssoPassword;
    }

    public void setSsoPassword(String ssoPassword) {
        this.ssoPassword = ssoPassword;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static AccountConfig getInstance(Context context, boolean force) {
        PreferenceUtils.loadPreferences(context, UserStore.getInstance());

        // Both conditions must hold: a user must be set, and there must be no instance yet or a
        // forced reload.
        if (UserStore.getInstance().getUser() != null && (instance == null || force)) {
            //first use or forced reload for the current user
            instance = new AccountConfig(UserStore.getInstance().getUser());
            PreferenceUtils.loadPreferences(context, instance);
        }

        return instance;
    }

    public static AccountConfig getInstance(Context context) {
        return getInstance(context, false);
    }
}
