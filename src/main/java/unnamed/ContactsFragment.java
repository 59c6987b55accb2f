/*
 * Shows a contact list in two modes chosen by the static onlyDisplayLinphoneContacts flag:
 * directory profiles loaded by a background task, or the device phonebook with letter sections and
 * a text filter. onCreateView binds the views and reads the arguments. onResume registers the
 * fragment as currentFragment and posts a reload through the handler. reloadContacts then either
 * starts ContactListObtainer, which fills sipProfiles and installs a ContactAdapter, or builds a
 * ContactListAdapter over the phonebook. Static fields such as selectedContact, selectedProfile,
 * viewingProfile and creatingContact carry the choice to the activity's detail screens. A manual
 * resync deletes the stored contacts and hands the refetch to a sync thread, gated by a data
 * prompt and a ten-minute interval kept in shared preferences.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.StartSearchHKBUContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.OnlineStatus;
import org.linphone.mediastream.Log;

/**
 * The fragment is itself the text watcher for the phonebook search box, the click listener for
 * both tabs and the new-contact button, and the item-click listener for phonebook rows. Profile
 * rows get profileClickListener instead.
 */
public class ContactsFragment extends Fragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

    EditText searchText;
    Button cancelSearchButton;
    private android.view.LayoutInflater inflater;
    private TextView allContactsTab, linphoneContactsTab;
    private Button newContactButton;
    ListView contactsList;
    TextView noSipContactText;
    private TextView noContactText;
    private ImageView resyncButton;
    private ProgressBar resyncProgress;
    /**
     * Records the list's first visible row when a phonebook contact is opened from onItemClick.
     */
    private int firstVisiblePosition;
    /**
     * Rebuilt on every phonebook reload. ContactListAdapter's SectionIndexer methods all delegate
     * to it, so it must be set before fast scroll asks for sections.
     */
    private AlphabetIndexer alphabetIndexer;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     */
    private final Handler handler = new Handler();
    public static boolean syncing = false;
    private Typeface typeface;

    /**
     * True on creation and again after every onPause. maybeShowSyncPrompt clears it when it shows
     * its dialog.
     */
    private boolean showSyncPrompt = true;
    
    String searchKeyword = "";
 	/**
 	 * Static selection state shared with the activity's detail screens. viewingProfile is true
 	 * after a directory profile is tapped and false when a contact is being created.
 	 */
 	public static boolean viewingProfile;
 	public static UserProfile selectedProfile;
 	public static boolean creatingContact;
    public static Contact selectedContact;
    private EditText hkbuSearchEdit;
    private FrameLayout phonebookSearchLayout;
    private RelativeLayout hkbuSearchLayout;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes the background write
     * visible to the UI thread callback.
     */
    public List<UserProfile> sipProfiles;
    /**
     * Set in onResume and cleared in onDestroyView, so it is non-null only while this fragment's
     * view exists.
     */
    public static ContactsFragment currentFragment;
    /** Set while the contacts screen is covered; the SIP state clearer then takes it away. */
    public static boolean hidden;
    /** Written by the directory search and the contact-order option. */
    public static boolean openContactDetail;
    public static boolean fromSearch;
    public static boolean contactsOrderChanged;
    /**
     * True shows directory profiles and false shows the phonebook. Because it is static, a new
     * instance starts in whatever mode the last one left until onDestroyView resets it.
     */
    public static boolean onlyDisplayLinphoneContacts = true;

	@Override
	public void onPause() {
		super.onPause();
		// Re-arms the empty-database prompt, so it can appear once more after the fragment
		// resumes.
		showSyncPrompt = true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        Log.e("In onDestroyView", "ok");
		// Resets the shared mode to SIP contacts and drops the static reference set in onResume().
		onlyDisplayLinphoneContacts = true;
		currentFragment = null;
	}

	/**
	 * Acts only in SIP-contacts mode. While LinphoneActivity.syncComplete is false it shows the wait spinner
	 * and hides search. Once it is set, it shows the resync button and search instead.
	 */
	private void refreshSyncState() {
		if (onlyDisplayLinphoneContacts) {
			if (!LinphoneActivity.syncComplete) {
				resyncButton.setVisibility(View.GONE);
				resyncProgress.setVisibility(View.VISIBLE);
				noSipContactText.setText(getString(R.string.please_wait));
				noSipContactText.setVisibility(View.VISIBLE);
				hkbuSearchLayout.setVisibility(View.GONE);
			} else {
				resyncButton.setVisibility(View.VISIBLE);
				resyncProgress.setVisibility(View.GONE);
				noSipContactText.setVisibility(View.GONE);
				hkbuSearchLayout.setVisibility(View.VISIBLE);
				// Focus goes to the directory search field. Tapping that field opens the separate
				// search activity instead of accepting typed text here.
				hkbuSearchEdit.requestFocus();
			}
		}
	}

    /**
     * Stored contacts for the current key are deleted before the refetch starts. The list is
     * emptied and hidden so rows from the deleted data cannot be tapped.
     */
    private void syncContacts(boolean removeSelectedBefore) {
    	HKBUService.getBareJid();
    	Toast.makeText(getActivity(),getString(R.string.syncing_frsip_contacts), Toast.LENGTH_LONG).show();
    	
    	// When removeSelectedBefore is false and LinphoneActivity.isTablet() holds, the selected profile
    	// is cleared before the detail screen is reopened with null.
    	if (!removeSelectedBefore && ((LinphoneActivity) getActivity()).isTablet()) {
    		ContactsFragment.selectedProfile = null;
            LinphoneActivity.getInstance().changeScreen(AppScreen.FRSIPCONTACTDETAIL, null, false);
		}
    	
		ContactDatabase.getInstance(getActivity()).deleteContacts(HKBUService.getInstance().session.getAccountId());

        // With the adapter removed, refreshReceiver's null-adapter check skips its delayed redraw
        // until a new list is installed.
        contactsList.setAdapter(null);
        contactsList.setVisibility(View.GONE);
        resyncButton.setVisibility(View.GONE);
        hkbuSearchLayout.setVisibility(View.GONE);
        resyncProgress.setVisibility(View.VISIBLE);
        noSipContactText.setText(getString(R.string.please_wait));
        noSipContactText.setVisibility(View.VISIBLE);
    	
    	// The refetch runs on the shared ContactSyncThread instance. This method returns without
    	// waiting, which leaves the wait state on screen.
    	ContactSyncThread.getInstance(getActivity()).startRefetch(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Kept for ContactListAdapter.getView, which inflates phonebook rows with this inflater.
    	this.inflater = inflater;
        View view = inflater.inflate(R.layout.contacts_list, container, false);
        
        // Loaded once per view creation and applied to the tabs, the status texts, both search
        // fields and the phonebook rows.
        typeface = Typeface.createFromAsset(getResources().getAssets(),"myriad_pro_regular.otf");
        
        searchText = (EditText) view.findViewById(R.id.search_text);
        // Every edit runs afterTextChanged, which shows the cancel button and filters the
        // phonebook list.
        searchText.addTextChangedListener(this);
        
        hkbuSearchEdit = (EditText) view.findViewById(R.id.search_hkbu_contacts);
        // Both the field and its layout use searchClickListener, so a tap anywhere on the
        // directory search bar starts the search activity.
        hkbuSearchEdit.setOnClickListener(searchClickListener);
        
        cancelSearchButton = (Button) view.findViewById(R.id.cancelsearch);
        resyncButton = (ImageView) view.findViewById(R.id.resync);
        resyncProgress = (ProgressBar) view.findViewById(R.id.resyncLoading);
        phonebookSearchLayout = (FrameLayout) view.findViewById(R.id.phonebookSearchLayout);
        hkbuSearchLayout = (RelativeLayout) view.findViewById(R.id.hkbuSearchLayout);
        hkbuSearchLayout.setOnClickListener(searchClickListener);

		// Only one search bar is visible, and it matches the current mode.
		if (onlyDisplayLinphoneContacts) {
			hkbuSearchEdit.requestFocus();
            hkbuSearchLayout.setVisibility(View.VISIBLE);
            phonebookSearchLayout.setVisibility(View.GONE);
		} else {
            hkbuSearchLayout.setVisibility(View.GONE);
            phonebookSearchLayout.setVisibility(View.VISIBLE);
		}

        resyncButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Goes through the data prompt and the minimum interval, so a tap does not always
            	// sync.
            	confirmFetchContacts();
            }
        });
        
        cancelSearchButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Clearing the text already notifies the watcher. The explicit call then runs the
            	// filter once more with the empty text, which restores the full phonebook.
            	searchText.setText("");
            	afterTextChanged(searchText.getEditableText());
            }
        });
        
        // Missing arguments keep the defaults: no edit on click, no SIP address, and not
        // chat-address-only.
        if(getArguments() != null) {
        	editOnClick = getArguments().getBoolean("EditOnClick");
        	sipAddress = getArguments().getString("SipAddress");
        	chatAddressOnly = getArguments().getBoolean("ChatAddressOnly");
        }
        
        // This text serves both as the wait message during loading and as the empty-directory
        // message.
        noSipContactText = (TextView) view.findViewById(R.id.noSipContact);
        noContactText = (TextView) view.findViewById(R.id.noContact);

        contactsList = (ListView) view.findViewById(R.id.contactsList);
        // Phonebook taps go to this fragment. showResult swaps in profileClickListener once
        // directory profiles are shown.
        contactsList.setOnItemClickListener(this);

        allContactsTab = (TextView) view.findViewById(R.id.allContacts);
        allContactsTab.setOnClickListener(this);

        linphoneContactsTab = (TextView) view.findViewById(R.id.linphoneContacts);
        linphoneContactsTab.setOnClickListener(this);

        newContactButton = (Button) view.findViewById(R.id.newContact);
        newContactButton.setOnClickListener(this);
        // New contacts can be added only while there are no calls. With no core, the button keeps
        // its layout state.
        LinphoneCore lc = LinphoneManager.getCore();
        if (lc != null) {
        	// Example: with one call in progress getCallsNb() is 1, so the button is disabled.
        	newContactButton.setEnabled(lc.getCallsNb() == 0);
        }

        // The enabled tab is the one not being shown. Tapping it switches modes.
        allContactsTab.setEnabled(onlyDisplayLinphoneContacts);
        linphoneContactsTab.setEnabled(!allContactsTab.isEnabled());

        allContactsTab.setTypeface(typeface);
        linphoneContactsTab.setTypeface(typeface);
        noSipContactText.setTypeface(typeface);
        noContactText.setTypeface(typeface);
        searchText.setTypeface(typeface);
        hkbuSearchEdit.setTypeface(typeface);
        
        return view;
    }
    
    /**
     * editOnClick picks the edit path in onItemClick. sipAddress is passed to both createContact
     * and editContact. chatAddressOnly is passed to viewContact.
     */
    private boolean editOnClick = false;
    private String sipAddress;
	private boolean chatAddressOnly = false;

    // Minimum time between two manual contact syncs (10 minutes)
    private final long syncIntervalMillis = 600000L;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views refreshSyncState touches already exist.
        refreshSyncState();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.allContacts) {
        	// The mode flag is static, so the choice is shared by all instances until
        	// onDestroyView() resets it to true.
        	onlyDisplayLinphoneContacts = false;
            // The phonebook search bar is shown only after reloadContacts has run, replacing the
            // directory search bar.
            reloadContacts();
            phonebookSearchLayout.setVisibility(View.VISIBLE);
            hkbuSearchLayout.setVisibility(View.GONE);
		} else if (id == R.id.linphoneContacts) {
            refreshSyncState();

        	// The flag must be set before reloadContacts, which branches on it.
        	onlyDisplayLinphoneContacts = true;
            reloadContacts();
            phonebookSearchLayout.setVisibility(View.GONE);
            hkbuSearchEdit.requestFocus();
		} else if (id == R.id.newContact) {
			// pendingNewContact makes the next onResume drop editOnClick and sipAddress. The
			// contact is created with no name and with the address passed in the arguments.
			pendingNewContact = true;
			creatingContact = true;
			ContactsFragment.viewingProfile = false;
            LinphoneActivity.getInstance().createContact((String) null, sipAddress);
        }
    }

    void reloadContacts() {
        // invalidateList posts this call, so it can run after the fragment has been detached. The
        // check keeps getActivity() and getString() from being used then.
        if(isAdded()) {
        	updateTabs();

        	// Clearing the field fires afterTextChanged, whose errors are swallowed. The adapter
        	// set below then replaces whatever that filter left in place.
        	searchText.setText("");
            cancelSearchButton.setVisibility(View.GONE);
        	// In phonebook mode this cursor feeds both the empty check and the alphabet indexer.
        	Cursor cursor = LinphoneActivity.getInstance().queryPhonebook();
        	noSipContactText.setVisibility(View.GONE);
        	noContactText.setVisibility(View.GONE);
        	contactsList.setVisibility(View.VISIBLE);
            FileLog.error("ContactsFragmentInvalidatechangeContactsAdapter", "I'm in changeContactsAdapter running onlyDisplayLinphoneContacts is " + onlyDisplayLinphoneContacts);

		    if(onlyDisplayLinphoneContacts) {
                hkbuSearchLayout.setVisibility(View.GONE);
		    	// On tablets the detail pane is reset to the directory detail screen with no
		    	// profile while the list reloads.
		    	if (((LinphoneActivity) getActivity()).isTablet()) {
		    		LinphoneActivity.getInstance().changeScreen(AppScreen.FRSIPCONTACTDETAIL, null, false);
				}
                FileLog.error("LinphoneManagerOnRegistrationStateChanged", "contact list obtainer starting");
                // From API 11 plain execute() runs tasks one after another on a single thread. The
                // thread pool lets this load run in parallel with other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	// ContactListObtainer shows its own wait state in onPreExecute and replaces
                	// the list in onPostExecute.
                	new ContactListObtainer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
                else {
                	new ContactListObtainer().execute();
                }
		    }else {
		    	searchText.setVisibility(View.VISIBLE);
                resyncButton.setVisibility(View.GONE);
                resyncProgress.setVisibility(View.GONE);
				// Fast scroll uses the adapter's SectionIndexer here. showResult turns it off
				// again in directory mode.
				contactsList.setFastScrollEnabled(true);
				// Restores the real listener, which ContactListObtainer.onPreExecute replaced with
				// a no-op.
				newContactButton.setOnClickListener(this);

                // An empty phonebook shows only noContactText and hides the list.
                if(cursor.getCount()==0) {
                    noContactText.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);
                } else {
                    // Sections are a space followed by A to Z, taken from the cursor's name
                    // column.
                    alphabetIndexer = new AlphabetIndexer(cursor, CursorUtils.getNameColumn(cursor), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");

                    List<Contact> contacts = LinphoneActivity.getInstance().loadPhonebook();
                    try{
                        // The sort is case-insensitive on displayName. Section headers are marked
                        // only after it, on the sorted order. Any error leaves the list as it was,
                        // and it is still shown.
                        if (contacts.size() > 0) Collections.sort(contacts, new Comparator<Contact>() {
                            public int compare(Contact o1, Contact o2) { return compareContacts(o1, o2); }
                            public int compareContacts(Contact o1, Contact o2) { return o1.displayName.toLowerCase().compareTo(o2.displayName.toLowerCase()); }
                        });
                        Contact.markSectionHeaders(contacts);
                    } catch(final Throwable theError) {}

                    // The adapter holds its own reference to this list. filterContacts later
                    // replaces it with a filtered or reloaded one.
                    ContactListAdapter adapter = new ContactListAdapter(contacts, cursor);
                    contactsList.setAdapter(adapter);

                    // When nothing is selected yet, the first contact becomes the selection.
                    if (selectedContact == null && adapter != null && adapter.getCount() > 0) {
                        // Example: with no earlier selection and contacts "Ann" and "Bob" after
                        // sorting, "Ann" becomes selectedContact.
                        selectedContact = (Contact) adapter.getItem(0);
                    }
					// On tablets the selected contact is opened at once in the detail pane next to
					// the list.
					if (selectedContact != null && ((LinphoneActivity) getActivity()).isTablet()) {
						LinphoneActivity.getInstance().viewContact(selectedContact, chatAddressOnly);
					}
                    // Set again because the directory branch swaps this listener for
                    // profileClickListener.
                    contactsList.setOnItemClickListener(this);
                }
            }
	      // Runs after either branch, so the activity always learns which mode the list is now in.
	      LinphoneActivity.getInstance().setContactsShowDirectory(onlyDisplayLinphoneContacts);
        }
    }

    /**
     * The new-contact button is kept invisible in SIP-contacts mode, so it still takes up its
     * space in the layout.
     */
    private void updateTabs() {
    	// Example: in directory mode the all-contacts tab is the one enabled, so tapping it
    	// switches to the phonebook.
    	if (onlyDisplayLinphoneContacts) {
            allContactsTab.setEnabled(true);
            linphoneContactsTab.setEnabled(false);
            newContactButton.setVisibility(View.INVISIBLE);
		} else {
            allContactsTab.setEnabled(false);
            linphoneContactsTab.setEnabled(true);
            newContactButton.setVisibility(View.VISIBLE);
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact contact = (Contact) parent.getItemAtPosition(position);
        // Stores the tapped contact in the static field the detail screens read. Clearing
        // creatingContact marks this as an existing contact.
        selectedContact = contact;
        creatingContact = false;
        if (editOnClick) {
        	// This marks the edit as pending so the next onResume() drops editOnClick and sipAddress.
        	pendingNewContact = true;
            LinphoneActivity.getInstance().editContact(contact, sipAddress);
        } else {
            // The scroll position is saved before leaving the list for the contact.
            firstVisiblePosition = contactsList.getFirstVisiblePosition();
            LinphoneActivity.getInstance().viewContact(contact, chatAddressOnly);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("In contactsfragment onresume", "ok");
        // This fragment becomes the static currentFragment. onDestroyView() clears it again.
        currentFragment = ContactsFragment.this;
        
        // pendingNewContact is set when leaving for the editor. Coming back then drops the
        // edit-on-click mode and address passed in the arguments, so they apply only once.
        if (pendingNewContact) {
        	editOnClick = false;
        	sipAddress = null;
        }
        
        // Both tabs are made visible on every resume.
        allContactsTab.setVisibility(View.VISIBLE);
        linphoneContactsTab.setVisibility(View.VISIBLE);
        refreshSyncState();
        // The reload is posted, so it runs after onResume returns and after onContactsShown has
        // been called.
        invalidateList();
        ((LinphoneActivity) getActivity()).onContactsShown();
    }

	/**
	 * Prompts only in SIP-contacts mode, with an empty contact database, and while showSyncPrompt
	 * is set. Clearing the flag limits the prompt to once until onPause() sets it again.
	 */
	private void maybeShowSyncPrompt() {
		long now = new Date().getTime();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		long syncTimestamp = preferences.getLong(HKBUService.getBareJid() + ":contactsFragment:syncTimestamp", 0);		
		if (onlyDisplayLinphoneContacts
				&& ContactDatabase.getInstance(getActivity()).getContacts(HKBUService.getInstance().session.getAccountId()).size() == 0
				&& showSyncPrompt) {
			showSyncPrompt = false;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			android.util.Log.d("Resync", "no contacts in database. need to sync");
			alertDialogBuilder.setTitle("Fetch Phonebook");
			alertDialogBuilder.setMessage("You don't have any record in Acme Contacts yet. Would you like to fetch from the server now?");
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// The positive choice still goes through the data prompt and the interval check.
			alertDialogBuilder.setPositiveButton("Fetch", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					confirmFetchContacts();
				}
			});
			alertDialogBuilder.show();
		}
	}
	
	/**
	 * Fetching is gated twice: first by the data-usage prompt, then by the minimum interval in
	 * fetchContactsIfAllowed.
	 */
	private void confirmFetchContacts() {
		// fetchContactsIfAllowed is called only from onConfirm, the one callback given here.
		NetworkUtils.showDataPrompt(LinphoneActivity.getInstance(), false, new NetworkUtils.Callback() {

			@Override
			public void onConfirm() {
				fetchContactsIfAllowed();
			}

		});
	}

    private void fetchContactsIfAllowed() {
		long now = new Date().getTime();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The timestamp key is prefixed with the value of HKBUService.getBareJid(), so each such value
		// keeps its own sync time.
		long syncTimestamp = preferences.getLong(HKBUService.getBareJid() + ":contactsFragment:syncTimestamp", 0);
		// A stored timestamp of 0, the default when no value exists yet, always passes this check,
		// so the first fetch is never delayed.
		boolean allowed = (now - syncTimestamp > syncIntervalMillis);
		// Example: a last sync 700000 ms ago exceeds 600000, so the sync starts. Exactly 600000 ms
		// ago does not, because the test is strict.
		if (allowed) {
			// Passing false means that on tablets the selected profile is cleared and the detail
			// pane reopened before the data is deleted.
			syncContacts(false);
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			// Rounds the remaining wait up to whole minutes. Example: last sync 270000 ms ago
			// leaves 330000 ms, which is 5.5 minutes and is shown as 6.
			int minutesLeft = (int)Math.ceil((syncIntervalMillis - (now - syncTimestamp)) / 1000.0 / 60.0);
	        alertDialogBuilder.setTitle("Information");
	        alertDialogBuilder.setMessage("Kindly sync the contacts again after " + minutesLeft + " minutes.");
        	alertDialogBuilder.setPositiveButton("Okay", new AlertDialog.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
	            }
	        });
	        alertDialogBuilder.show();
		}
	}

    /** Reloads the list (after the SIP registration came back). */
    public void restoreContacts() {
        // Goes through the same posted reload as onResume, so it never rebuilds the list directly
        // on the caller's thread.
        invalidateList();
    }

    /**
     * Each call queues its own reload. Several calls in a row each run reloadContacts, and in
     * directory mode each starts its own ContactListObtainer.
     */
    public void invalidateList() {
        FileLog.error("ContactsFragmentInvalidate", "I'm in invalidate");
        // The handler belongs to the looper of the thread that created this fragment, so the
        // reload runs there after the current work, whichever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLog.error("ContactsFragmentInvalidateRun", "I'm in invalidate running");
                reloadContacts();
            }
        });
    }

    /**
     * Runs a directory load in three steps. onPreExecute shows the wait state on the UI thread.
     * doInBackground fetches and sorts the profiles into the outer sipProfiles. onPostExecute
     * installs them through showResult.
     */
    class ContactListObtainer extends AsyncTask<Void, Void, Void>{
    	
        @Override
        public void onPreExecute() {
        	// Views are touched only while the fragment is attached, because getString needs the
        	// activity.
        	if (getActivity() != null) {
                FileLog.error("LinphoneManagerOnRegistrationStateChanged", "ContactListObtainer on preexceute");
                searchText.setVisibility(View.GONE);
                hkbuSearchLayout.setVisibility(View.GONE);
                resyncButton.setVisibility(View.GONE);
                resyncProgress.setVisibility(View.VISIBLE);
                noSipContactText.setText(getString(R.string.please_wait));
                noSipContactText.setVisibility(View.VISIBLE);
                // The list stays hidden until showResult decides whether there is anything to
                // show.
                contactsList.setVisibility(View.GONE);
                // Taps on the new-contact button do nothing while loading. reloadContacts sets
                // this fragment back as its listener in all-contacts mode.
                newContactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        	}
        }
    	
		@Override
		protected Void doInBackground(Void... arg0) {
        	// The task can outlive the fragment's attachment, so a null activity skips the work
        	// and leaves sipProfiles unchanged.
        	if (getActivity() != null) {
				FileLog.error("LinphoneManagerOnRegistrationStateChanged", "In getsipcontacts part ok");

        		if(LinphoneActivity.getInstance() != null){
					// When the activity instance is null, sipProfiles keeps whatever an earlier
					// load stored.
					sipProfiles = LinphoneActivity.getInstance().getSipContacts(getActivity());
				}
                if (sipProfiles != null) {
                    // Sorting happens here, off the UI thread, so the list is already ordered when
                    // onPostExecute builds the adapter.
                    Collections.sort(sipProfiles, new LinphoneManager.ContactNameComparator());
                }
        	}
			return null;
		}

        @Override
        public void onPostExecute(Void result) {
            showResult(result);
        }

        public void showResult(Void result) {
        	if (onlyDisplayLinphoneContacts) {
				resyncButton.setVisibility(View.VISIBLE);
			}

            resyncProgress.setVisibility(View.GONE);
        	if (getActivity() != null) {
        		// A null or empty result goes to the else branch. Only a non-empty list replaces
        		// the adapter.
        		if (sipProfiles != null && sipProfiles.size() != 0) {
        			if(onlyDisplayLinphoneContacts){
                        Log.e("In the SIP Contacts Block", "ok");
        				if (getActivity() == null) return;
                        // Rows use the contact_cell layout for every profile.
                        ContactAdapter adapter = new ContactAdapter(getActivity(), com.welsanor.hkbu.R.id.contactsList, com.welsanor.hkbu.R.layout.contact_cell, sipProfiles);
        				contactsList.setAdapter(adapter);
        				// ContactAdapter has no section indexer, so fast scroll is turned off for
        				// profile rows.
        				contactsList.setFastScrollEnabled(false);
        				// Taps on profile rows now open the directory detail screen instead of
        				// reaching this fragment's onItemClick.
        				contactsList.setOnItemClickListener(profileClickListener);
        				contactsList.setVisibility(View.VISIBLE);
        				noSipContactText.setVisibility(View.GONE);

                        hkbuSearchLayout.setVisibility(View.VISIBLE);
        				// A detail reload runs only if a profile was already selected and this
        				// fragment is the activity's z. The first profile then becomes the
        				// selection.
        				if (selectedProfile != null && ((LinphoneActivity) getActivity()).currentFragment instanceof ContactsFragment) {
            				if (((LinphoneActivity) getActivity()).isTablet()) {
                				selectedProfile = sipProfiles.get(0);
                        		LinphoneActivity.getInstance().changeScreen(AppScreen.FRSIPCONTACTDETAIL, null, false);
        					}
        					
        				}

        				// This sets the text that a later empty result will show. The view itself
        				// stays hidden here.
        				noSipContactText.setText(getString(R.string.no_sip_contact));
        			}
        		} else {
                    FileLog.error("LinphoneManagerOnRegistrationStateChanged", "LinphoneActivity.syncComplete is " + LinphoneActivity.syncComplete);
                    // Nothing was loaded and LinphoneActivity.syncComplete is set. The empty state is shown
                    // and the method returns before refreshSyncState. Otherwise refreshSyncState
                    // shows the wait state.
                    if (LinphoneActivity.syncComplete) {
                        FileLog.error("LinphoneManagerOnRegistrationStateChanged", "inside if block");
                        contactsList.setAdapter(null);
                        contactsList.setVisibility(View.GONE);
                        noSipContactText.setVisibility(View.VISIBLE);
                        noSipContactText.setText(getText(R.string.no_sip_contact));
                        // Offers a fetch only when the local contact database is empty and the
                        // prompt has not shown since the last pause.
                        maybeShowSyncPrompt();
                        return;
                    }
		    	}
        		// If profiles are shown while syncComplete is still false, this brings the wait
        		// spinner and message back over the loaded list.
        		refreshSyncState();
			}
        }
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.e("In after text changed block");
        // Example: typing "a" gives length 1, which shows the cancel button. Deleting it hides the
        // button again.
        if(s.toString().length() >= 1) {
            cancelSearchButton.setVisibility(View.VISIBLE);
        } else {
        	cancelSearchButton.setVisibility(View.GONE);
        }

        try {
			// Only the all-contacts list uses a ContactListAdapter. In the other mode the adapter
			// is a ContactAdapter or null, so the cast must not run there.
			if(!onlyDisplayLinphoneContacts){
            	ContactListAdapter adapter = (ContactListAdapter) contactsList.getAdapter();
            	// filterContacts rebuilds the adapter's list from the phonebook and attaches the
            	// adapter again.
            	adapter.filterContacts(s.toString());
			}
            // Any failure here, such as a null adapter while a sync has cleared the list, is
            // swallowed so that typing never crashes the screen.
            contactsList.smoothScrollToPosition(0);
        } catch( final Throwable theError ) { }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Phonebook rows come from a list of Contact objects, which filterContacts can swap. Section
     * queries for fast scroll go to the fragment's alphabetIndexer.
     */
    class ContactListAdapter extends BaseAdapter implements SectionIndexer{
        private List<Contact> contacts;
        private final Cursor cursor;
        private final int padding;

        private final Bitmap defaultIcon;

        ContactListAdapter(List<Contact> contacts, Cursor c) {
            this.contacts = contacts;
            cursor = c;
            // The 10 dp row padding is converted to pixels once per adapter.
            padding = CallUtils.dpToPx(getResources(), 10);
            // Decoded once here and reused for every row that has no photo.
            defaultIcon = BitmapFactory.decodeResource(getResources(), com.welsanor.hkbu.R.drawable.hkbu_icon_05);
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }

        public int getCount() {
            // Follows the current list, so the count drops after a filter and comes back when the
            // keyword is cleared.
            return contacts.size();
        }

        public Object getItem(int position) {
            return contacts.get(position);
        }

        public long getItemId(int position) {
            // The id is only the position, so ids shift whenever the list is filtered.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Uses the inflater saved in onCreateView, with the list as parent but not
                // attached.
                view = inflater.inflate(com.welsanor.hkbu.R.layout.contact_cell, parent, false);
            }
            // The list can shrink after filtering while old positions are still being drawn. Rows
            // past the end are hidden instead of read.
            if (position < contacts.size()) {
                Contact contact = (Contact) getItem(position);
                view.setVisibility(View.VISIBLE);
                TextView name = (TextView) view.findViewById(com.welsanor.hkbu.R.id.name);
                name.setText(contact.displayName);
                name.setTypeface(typeface);

                TextView sectionHeader = (TextView) view.findViewById(com.welsanor.hkbu.R.id.separator);
                LinearLayout layout = (LinearLayout) view.findViewById(com.welsanor.hkbu.R.id.layout);

                // A section header shows the uppercased first character of the name. Rows with a
                // header drop their top padding, because the header already sits above them.
                if (contacts.get(position).sectionHeader) {
                    sectionHeader.setVisibility(View.VISIBLE);
                    // Example: displayName "bob" gives the header text "B".
                    sectionHeader.setText(String.valueOf(contact.getDisplayName().charAt(0)).toUpperCase());
                    sectionHeader.setTypeface(typeface);

                    layout.setPadding(0, 0, 0, padding);
                } else {
                    sectionHeader.setVisibility(View.GONE);
                    layout.setPadding(0, padding, 0, padding);
                }
                
                ImageView pictureView = (ImageView) view.findViewById(com.welsanor.hkbu.R.id.icon);
                
                // Photo precedence: bitmap first, then URI, then the default icon decoded once in
                // the constructor.
                if (contact.getPhoto() != null){
                	pictureView.setImageBitmap(contact.getPhoto());
                } 
		 		else if (contact.getPhotoUri() != null) {
		 			pictureView.setImageURI(contact.getPhotoUri());
				}
                else {
                	pictureView.setImageBitmap(defaultIcon);
                }
                
                ImageView friendStatus = (ImageView) view.findViewById(com.welsanor.hkbu.R.id.friendStatus);
                LinphoneFriend friend = contact.getFriend();
                if(!LinphoneActivity.getInstance().hidesContactPresence()){
                	if (friend != null) {
                        friendStatus.setVisibility(View.VISIBLE);
                		// Status maps to icons: Online, then Busy or DoNotDisturb, then Away or
                		// BeRightBack, then Offline. Any other status gets the quality-0 icon.
                		if (friend.getStatus() == OnlineStatus.Online) {
                			friendStatus.setImageResource(com.welsanor.hkbu.R.drawable.led_connected);
                		} else if (friend.getStatus() == OnlineStatus.Busy
                				|| friend.getStatus() == OnlineStatus.DoNotDisturb) {
                			friendStatus.setImageResource(com.welsanor.hkbu.R.drawable.led_error);
                		} else if (friend.getStatus() == OnlineStatus.Away
                				|| friend.getStatus() == OnlineStatus.BeRightBack) {
                			friendStatus.setImageResource(com.welsanor.hkbu.R.drawable.led_inprogress);
                		} else if (friend.getStatus() == OnlineStatus.Offline) {
                			friendStatus.setImageResource(com.welsanor.hkbu.R.drawable.led_disconnected);
                		} else {
                			friendStatus.setImageResource(com.welsanor.hkbu.R.drawable.call_quality_indicator_0);
                		}
                	}
                } 
                
            } else {
                view.setVisibility(View.GONE);
            }
            return view;
        }

		@Override
		public int getPositionForSection(int section) {
			// Sections are indexed in the order of the indexer's alphabet, so section 0 is the
			// space and section 1 is "A".
			return alphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			try {
				// Any exception from the indexer maps the position to section 0.
				return alphabetIndexer.getSectionForPosition(position);
			} catch(final Throwable theError) {
				 return 0;
			}
		}

		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}

		/**
		 * Matching always starts from a fresh loadPhonebook() result, not from the list currently
		 * shown. Example: "an" matches "Anna" and "Dan".
		 */
		public void filterContacts(String keyword) {
	        Log.e("Inside phonebook contacts filter method", "string is "+keyword);
			
			// Matching is a case-insensitive substring test on displayName. An empty keyword
			// restores the full list.
			if(keyword.length() > 0) {
				List<Contact> filteredContacts = new ArrayList<Contact>();
				
				List<Contact> allContacts = ((LinphoneActivity) getActivity()).loadPhonebook();
				for (int i = 0; i < allContacts.size(); i++) {
					Contact current = allContacts.get(i);

					if(current.displayName.toLowerCase().contains(keyword.toLowerCase()))
						filteredContacts.add(current);
				}
				
				contacts = filteredContacts;
			} else {
				contacts = ((LinphoneActivity) getActivity()).loadPhonebook();
			}
	        Log.e("contacts.size() is",""+contacts.size());
			
			// Rows still attached from the previous list are hidden before the adapter is set
			// again, so stale rows are not shown.
			for (int i = 0; i < contactsList.getChildCount(); i++) {
				contactsList.getChildAt(i).setVisibility(View.GONE);
			}

			// Setting the adapter again makes the list rebuild its rows from the new contacts
			// list.
			contactsList.setAdapter(this);
	        Log.e("contactsList.size() is",""+contactsList.getCount());
		}
    }	
    
    /**
     * Marks profile-viewing mode and stores the tapped profile before the detail screen opens.
     */
    AdapterView.OnItemClickListener profileClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ContactsFragment.viewingProfile = true;
            ContactsFragment.creatingContact = false;
            // In directory mode the list's items come from ContactAdapter, so the item is a
            // UserProfile.
            ContactsFragment.selectedProfile = (UserProfile) adapterView.getItemAtPosition(i);
            LinphoneActivity.getInstance().changeScreen(AppScreen.FRSIPCONTACTDETAIL, null, false);
        }
    };
    
    /**
     * A static nested class, so it holds no reference to the fragment. It takes its typeface,
     * padding and inflater from the context it is given.
     */
    public static class ContactAdapter extends ArrayAdapter<UserProfile> {

    	private final Typeface typeface;
        private final int padding;
        private Filter filter;
        private LayoutInflater layoutInflater;

        public ContactAdapter(FragmentActivity context, int builtInTextViewId, int xmlTextViewId, List<UserProfile> objects) {
            // getView below builds its own rows and does not call the base version, so list rows
            // do not use the two ids given to the base class.
            super(context, builtInTextViewId, xmlTextViewId, objects);
            
            typeface = Typeface.createFromAsset(getContext().getResources().getAssets(),"myriad_pro_regular.otf");
            padding = CallUtils.dpToPx(getContext().getResources(), 10);
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // ArrayAdapter.getItem returns items from the list currently in use, which can be a
            // filtered one.
            UserProfile contactInfo = getItem(position);
            
            if (convertView == null) {
                // The holder is built only when a row is inflated and kept as the view's tag, so
                // findViewById runs once per recycled view.
                holder = new ViewHolder();
                // Inflated without a parent, so the row's own layout params come from the list
                // when it is added.
                convertView = layoutInflater.inflate(com.welsanor.hkbu.R.layout.contact_cell, null);
                holder.layout = (LinearLayout) convertView.findViewById(com.welsanor.hkbu.R.id.layout);
                holder.name = (TextView) convertView.findViewById(com.welsanor.hkbu.R.id.name);
                holder.separator = (TextView) convertView.findViewById(com.welsanor.hkbu.R.id.separator);
                holder.icon = (ImageView) convertView.findViewById(com.welsanor.hkbu.R.id.icon);
                holder.friendStatus = (ImageView) convertView.findViewById(com.welsanor.hkbu.R.id.friendStatus);
                convertView.setTag(holder);
            }
            
            if (contactInfo != null) {
                if (convertView != null) {
                	holder = (ViewHolder) convertView.getTag();
                	
	               	// Students show department and year; everyone else shows jid and office
	               	// number. Example: "Name - Physics, Yr 2".
	               	String name = contactInfo.getStatus().equals("STUDENT") ? contactInfo.getFullName() + " - " + contactInfo.getDepartment() + ", Yr " + contactInfo.getTitle()
	               			: contactInfo.getFullName() + " - " + contactInfo.getJid() + ", " + contactInfo.getOfficeNumber();
                    
                	holder.name.setText(name);
                    holder.name.setTypeface(typeface);
                    
                    // A letter header is shown on the first row and wherever the first letter
                    // differs from the previous row's. Example: "Adam", "Alan", "Bea" gives
                    // headers on "Adam" and "Bea" only.
                    if (position != 0 && getItem(position - 1).getFullName().regionMatches(true, 0, getItem(position).getFullName(), 0, 1)) {
                    	holder.separator.setVisibility(View.GONE);
                    	holder.layout.setPadding(0, padding, 0, padding);
                    } else {
                    	holder.separator.setVisibility(View.VISIBLE);
                    	// An empty full name gives an empty header text instead of throwing.
                    	holder.separator.setText(getItem(position).getFullName().length() > 0 ? getItem(position).getFullName().substring(0, 1).toUpperCase() : "");
                        holder.separator.setTypeface(typeface);
                    	holder.layout.setPadding(0, 0, 0, padding);
                    }
                    
                    // The cached avatar is shown when present; otherwise the default icon.
                    Bitmap userImage = AvatarLoader.getCachedAvatar(HKBUService.toFullAddress(contactInfo.getJid()));
                    if (userImage != null) {
                    	holder.icon.setImageBitmap(userImage);
                    } else {
                    	 holder.icon.setImageResource(com.welsanor.hkbu.R.drawable.hkbu_icon_05);
                    }
                }
            }
            return convertView;
        }

        @Override
    	public Filter getFilter() {
    		// The filter is created on first use and reused for the life of the adapter.
    		if (filter == null)
    			filter = new ContactFilter(this);
    		return filter;
    	}
        
        /**
         * Caches the row's child views so that recycled rows skip findViewById.
         */
        private static class ViewHolder {
            LinearLayout layout;
			TextView name;
			TextView separator;
			ImageView icon;
			ImageView friendStatus;
		}
    }
    
	/**
	 * Set by the new-contact button and by edit-on-click taps, and read in onResume.
	 */
	private boolean pendingNewContact = false;
	
	private android.view.View.OnClickListener searchClickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Starts the separate contact search activity. Nothing is passed in the intent.
			Intent emptyActivity = new Intent(getActivity(),StartSearchHKBUContacts.class);
			startActivity(emptyActivity);
		}
	};

    /**
     * On any broadcast delivered to it, schedules a redraw of the current profile rows, for
     * example so that newly cached avatars appear.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Rows are redrawn 1000 ms after the broadcast, and only while a list with an adapter
            // exists.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (contactsList != null && contactsList.getAdapter() != null) {
                        ContactAdapter adapter = (ContactAdapter) contactsList.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }, 1000);
        }

    };

}
