/*
 * A background thread that either reloads contacts from ContactDatabase and re-sorts them, or only
 * re-sorts them, depending on the first-launch preference, SetupActivity.accountConfigured and
 * LinphoneActivity.syncComplete. getInstance hands out one shared instance, and startRefetch
 * records the force flag and starts it unless it is already running. When run finishes, it clears
 * the static instance so the next getInstance call builds a fresh thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.linphone.LinphoneActivity;
import org.linphone.setup.SetupActivity;

public class ContactSyncThread extends Thread {

	private static ContactSyncThread instance;
	Context context;
	SharedPreferences preferences;
	private boolean needsRefresh;

	private ContactSyncThread() {
	}

	private boolean forceRefetch = false;

	private ContactSyncThread(Context context) {
		needsRefresh = true;
		if (context != null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		this.context = context;
	}

	public void startRefetch(boolean forceRefetch) {
		// Set before start so run reads it; a call while the thread is alive only changes the
		// flag, which still counts if run has not reached fetchContacts.
		this.forceRefetch = forceRefetch;
		if (!isAlive()) {
			start();
		}
	}

	public static ContactSyncThread getInstance(Context context) {
		if (instance == null) {
			instance = new ContactSyncThread(context);
		}
		return instance;
	}

	public void run() {
		needsRefresh = false;

		FileLog.debug("LinphoneManagerOnRegistrationStateChanged", " LinphoneActivity.syncComplete is " + LinphoneActivity.syncComplete + " mPref.getBoolean(LinphoneActivity.PREF_FIRST_LAUNCH, true) is " + preferences.getBoolean("pref_first_launch", true));

		// refetch only on first launch or after setup, and only once the previous sync has completed
		if (!preferences.getBoolean("pref_first_launch", true) && !SetupActivity.accountConfigured || !LinphoneActivity.syncComplete) {
			// Sort-only path, taken when syncComplete is false, or when first launch is over and
			// no account was configured. For example, pref_first_launch false, accountConfigured
			// true and syncComplete true give false || false, so run takes the refetch branch.
			ContactListHelper.sortContacts(context);
		} else {
			FileLog.debug("LinphoneManagerOnRegistrationStateChanged", " really starting refetch ");
			LinphoneActivity.setContactsAvailable(false);
			// syncComplete stays false for the whole fetch, so a run started meanwhile takes the
			// sort-only branch.
			LinphoneActivity.syncComplete = false;
			ContactDatabase.getInstance(context).fetchContacts(forceRefetch);
			LinphoneActivity.syncComplete = true;
			ContactListHelper.sortContacts(context);
			FileLog.debug("LinphoneManagerOnRegistrationStateChanged", "ContactsFragment.instance  is " + ContactsFragment.currentFragment);
			if (ContactsFragment.currentFragment != null) {
				FileLog.debug("LinphoneManagerOnRegistrationStateChanged", "tryToGetContactsListOnScreen");
				ContactListHelper.refreshContactsView();
			}
		}
		// A finished Thread cannot be started again, so dropping the reference makes getInstance
		// create a new one.
		instance = null;
	}
}
