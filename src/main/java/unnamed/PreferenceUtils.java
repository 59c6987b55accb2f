/*
 * Connects objects that implement PreferenceModel to Android SharedPreferences. Each model names
 * its own private preferences file and copies its values into an editor or reads them back. Saving
 * uses the synchronous commit, and loading logs any exception the model throws and does not pass
 * it on.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceUtils {

	public static void savePreferences(Context context,
			PreferenceModel preference) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				preference.getPreferencesName(), Context.MODE_PRIVATE).edit();
		preference.writeTo(editor);
		editor.commit();
	}

	public static void loadPreferences(Context context,
			PreferenceModel preference) {
		try {
			SharedPreferences preferences = context
					.getSharedPreferences(preference.getPreferencesName(), Context.MODE_PRIVATE);
			preference.readFrom(preferences);
		} catch (Exception e) {
			Log.e("PreferenceUtils",
					"read %s failed." + preference.getClass().getSimpleName());
		}
	}

	public interface PreferenceModel {
		public void writeTo(SharedPreferences.Editor editor);

		public void readFrom(SharedPreferences preferences);

		public String getPreferencesName();
	}
}
