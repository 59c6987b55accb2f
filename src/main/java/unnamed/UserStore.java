/*
 * Holds the current user id and a JSON array of ids that were set, stored through PreferenceUtils
 * in a single file with a fixed name. AccountConfig reads the current user from here to choose its
 * own per-user file.
 */
package unnamed;

import android.content.SharedPreferences;

import org.json.JSONArray;

public class UserStore implements PreferenceUtils.PreferenceModel {
    private static UserStore instance = null;

    private String user = null;

    private JSONArray users = new JSONArray();

    public static UserStore getInstance() {
        if (instance == null) {
            instance = new UserStore();
        }
        return instance;
    }

    private UserStore() {
    }

    @Override
    public void writeTo(SharedPreferences.Editor prefs) {
        prefs.putString("user", user);
        prefs.putString("users", users.toString());
    }

    @Override
    public void readFrom(SharedPreferences prefs) {
        String usersStr = prefs.getString("users", null);
        if (usersStr != null) {
            try {
                // If the stored JSON is malformed, the exception is swallowed and the previous
                // array is kept.
                users = new JSONArray(usersStr);
            } catch (Exception e) {
            }
        }
        user = prefs.getString("user", null);
    }

    @Override
    public String getPreferencesName() {
        return "com.welsanor.hkbu-";
    }

    public void setUser(String user) {
        // Appends only when the id differs from the current one, so switching A, B, A adds A
        // twice. A null id clears the user and leaves the list unchanged.
        if (user != null && !user.equals(this.user)) {
            users.put(user);
        }
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
