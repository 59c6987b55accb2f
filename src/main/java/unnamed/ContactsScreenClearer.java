package unnamed;

import org.linphone.LinphoneActivity;

// Nothing posts this (nor sets ContactsFragment.hidden): the app holds a SIP line only while a call
// borrows one, so a registration change says nothing of the contacts screen, whose lists come
// from the backend and the address book.
public class ContactsScreenClearer implements Runnable {

	private static ContactsScreenClearer instance;

	private ContactsScreenClearer() {
		instance = this;
	}

	public static ContactsScreenClearer getInstance() {
		if (instance == null)
			instance = new ContactsScreenClearer();
		return instance;
	}

	boolean enabled = true;
	public void run() {
		FileLog.debug("LinphoneManagerOnRegistrationStateChanged", "in run of ContactsScreenClearer");
		LinphoneActivity activity = LinphoneActivity.getInstance();
		if (activity != null && enabled) {
			FileLog.debug("LinphoneManagerOnRegistrationStateChanged", "in if of run of ContactsScreenClearer");
			// Runs once per instance, so repeat posts of the same object do nothing.
			enabled = false;
			if (ContactsFragment.hidden) {
				if (ContactsFragment.currentFragment != null || unnamed.DirectoryContactDetailFragment.current != null) {
					FileLog.debug("LinphoneManagerOnRegistrationStateChanged", "in if of if of run of ContactsScreenClearer");
					activity.clearContactsScreen();
				}
			}
			// The next getInstance then builds a new instance that is enabled again.
			instance = null;
		}
	}
}
