/*
 * Holds one process-wide sign-out flag, stored through PreferenceUtils in a fixed preferences
 * file. Unlike AccountConfig, this file is shared by all users.
 */
package unnamed;

import android.content.SharedPreferences;

public class SignOutSettings implements PreferenceUtils.PreferenceModel {
    private static SignOutSettings instance = null;

    private boolean signedOut;

    public static SignOutSettings getInstance() {
        if (instance == null) {
            instance = new SignOutSettings();
        }
        return instance;
    }

    @Override
    public void writeTo(SharedPreferences.Editor prefs) {
        prefs.putBoolean("com.welsanor.hkbu.key.is-user-signouted", signedOut);
    }

    @Override
    public void readFrom(SharedPreferences prefs) {
        // Defaults to true, so the user counts as signed out until a value has been saved.
        signedOut = prefs.getBoolean("com.welsanor.hkbu.key.is-user-signouted", true);
    }

    @Override
    public String getPreferencesName() {
        return "hkbu_config";
    }

    public boolean getSignedOut() {
        return signedOut;
    }

    public void setSignedOut(boolean signedOut) {
        this.signedOut = signedOut;
    }
}
