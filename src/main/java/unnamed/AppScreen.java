/*
 * Models the app's screens and answers two navigation questions for a target screen given the
 * current one. isReachableFrom walks a fixed chain of predecessor screens through recursion, and
 * canTransitionFrom allows only single direct steps. Both methods log each query at error level,
 * and both need a non-null current screen because they call its toString before anything else.
 */
package unnamed;

import org.linphone.mediastream.Log;

public enum AppScreen
{
	UNKNOW,
	DIALER,
	HISTORY,
	HISTORY_DETAIL,
	CONTACTS,
	CONTACT,
	EDIT_CONTACT,
	ABOUT,
	ABOUT_INSTEAD_OF_SETTINGS,
	ABOUT_INSTEAD_OF_CHAT,
	ACCOUNT_SETTINGS,
	SETTINGS,
	MYSTATUS,
	CHATLIST,
	CHAT,
	STATUSMANAGER,
	STEPSACTIVITY,
	FRSIPCONTACTDETAIL,
	FRSIPCONTACTEDIT,
	FRSIPCONTACTOPTIONS,
	FRSIPSTATUSMANAGERNEW,
	FRSIPSTATUSEDITOR,
	TIMESLOTMANAGER,
	TIMESLOTEDITOR,
	TIMESLOTOVERVIEW,
	ADDOVERRIDE,
	NUMBERFORWARDINGVIEW,
	CHATSLIST,
	PUBLICGROUPS,
	HOTLINE_STUDENT,
	HOTLINE_AGENT,
	BROADCAST_LIST,
	PRIVATEGROUPS,
	BLOCK_LIST;

	/**
	 * Every constant reports true, since no case is checked.
	 */
	public boolean isAvailable() {
		return true;

	}

	/**
	 * Each case calls the same method on an earlier screen in the chain, so recursion ends at
	 * HISTORY, CONTACT, NUMBERFORWARDINGVIEW or the default case. Example: CONTACTS from HISTORY
	 * calls HISTORY_DETAIL, which calls HISTORY. That gives false, but HISTORY equals the current
	 * screen, so the result is true.
	 */
	public boolean isReachableFrom(AppScreen currScreen) {

		// Runs on every recursive step too, so one query can write several log lines.
		Log.e("Current is " + currScreen.toString(), " To is " + this.toString());

		switch (this) {

		case HISTORY: {

			return currScreen == UNKNOW;

		}

		case HISTORY_DETAIL: {

			return HISTORY.isReachableFrom(currScreen) || currScreen == HISTORY;

		}

		case CONTACTS: {

			return HISTORY_DETAIL.isReachableFrom(currScreen) || currScreen == HISTORY_DETAIL;

		}

		case CONTACT: {

			// Because CONTACT is always reachable, EDIT_CONTACT, DIALER, CHATLIST,
			// ABOUT_INSTEAD_OF_CHAT and CHAT all evaluate to true as well.
			return true;
		}
		case EDIT_CONTACT: {
			return CONTACT.isReachableFrom(currScreen) || currScreen == CONTACT;
		}

		case DIALER: {
			return EDIT_CONTACT.isReachableFrom(currScreen) || currScreen == EDIT_CONTACT;
		}

		case CHATLIST:
		case ABOUT_INSTEAD_OF_CHAT: {
			return DIALER.isReachableFrom(currScreen) || currScreen == DIALER;
		}

		case CHAT: {
			return CHATLIST.isReachableFrom(currScreen) || currScreen == CHATLIST;
		}

		case ACCOUNT_SETTINGS:
		case ABOUT: {
			// SETTINGS falls to the default false, so these two are reachable only when the
			// current screen is SETTINGS itself.
			return SETTINGS.isReachableFrom(currScreen) || currScreen == SETTINGS;
		}

		case NUMBERFORWARDINGVIEW: {
			return true;
		}
		default: {
			return false;
		}
		}
	}

	/**
	 * Unlike isReachableFrom, there is no recursion here: only the listed direct predecessors are
	 * accepted, and unlisted targets are refused.
	 */
	public boolean canTransitionFrom(AppScreen currScreen) {

		Log.e("Currently, " + currScreen.toString(), " is changing to " + this.toString());
		
		switch (this) {

		case HISTORY_DETAIL: {
			return (currScreen == HISTORY);
		}

		case CONTACT:
		case FRSIPCONTACTEDIT:
		case FRSIPCONTACTDETAIL:
		case FRSIPCONTACTOPTIONS:
		case BLOCK_LIST: {
			return true;
		}

		case EDIT_CONTACT: {

			return currScreen == CONTACT || currScreen == CONTACTS;

		}

		case CHAT: {
			return currScreen == CHATLIST;
		}

		default: {
			return false;
		}
		}
	}
}
