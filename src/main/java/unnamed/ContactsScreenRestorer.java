package unnamed;

// Nothing posts this (nor sets ContactsFragment.hidden): the app holds a SIP line only while a call
// borrows one, so a registration change says nothing of the contacts screen, whose lists come
// from the backend and the address book.
public class ContactsScreenRestorer implements Runnable {

	private static ContactsScreenRestorer instance;

	private ContactsScreenRestorer() {
		instance = this;
	}

	public static ContactsScreenRestorer getInstance() {
		if (instance == null)
			instance = new ContactsScreenRestorer();
		return instance;
	}

	boolean enabled = true;
	public void run() {
		// Acts only once per instance. Clearing instance lets getInstance hand out a new one.
		if (enabled) {
			enabled = false;
			FileLog.debug("LinphoneManagerOnRegistrationStateChanged", "getting all contacts back on screen");
			if (ContactsFragment.currentFragment != null)
				ContactsFragment.currentFragment.restoreContacts();
			instance = null;
		}
	}
}
