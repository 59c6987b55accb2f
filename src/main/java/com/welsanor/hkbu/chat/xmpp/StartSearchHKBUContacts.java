/*
 * Searches contacts by keyword and, when a result is tapped, opens the contact detail screen of
 * LinphoneActivity instead of a chat. The search and paging flow matches StartOneToOneChat. The
 * button or keyboard Enter checks the keyword, resets currentPage and maxPage, and starts a
 * ContactSearchTask; idle scroll states then request further pages. Results are shown through the
 * inner ContactAdapter. For each row it converts the VCardContact to a UserProfile with
 * toContactInfo, then renders a summary line, an initial-letter header and an avatar.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.mediastream.Version;

import unnamed.AppScreen;
import unnamed.ContactsFragment;
import unnamed.AvatarLoader;
import unnamed.CallUtils;
import unnamed.ChatRoom;
import unnamed.VCardContact;
import unnamed.ContactSearchTask;
import unnamed.JidUtils;
import unnamed.UserProfile;
import unnamed.ValueChecks;

public class StartSearchHKBUContacts extends StartGroupChat {
    /**
     * Null until the first refresh; it is rebuilt on reload, otherwise only notified.
     */
    ContactAdapter adapter;
    ChatRoom invitingGroup;
    /**
     * Jabber ID to participant for the room named by invitingTo; null when no such room or
     * participants exist.
     */
    HashMap<String, VCardContact> invitedParticipants;
    boolean loadingInProgress;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showMessageResource(int resourceId) {
        showAlert(getString(resourceId));
    }

    @Override
    public void showAlert(String message) {
        AlertDialog itemizedOverlayDialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so only the OK button closes the alert.
        itemizedOverlayDialog.setCancelable(false);
        itemizedOverlayDialog.setMessage(message);
        itemizedOverlayDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        itemizedOverlayDialog.show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LinphoneActivity.getInstance().isTablet()) {
            if (!Version.isX86()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        layoutInflater = LayoutInflater.from(this);
        // A non-empty invitingTo switches the heading to add-participants and loads that room's
        // members.
        invitingTo = getIntent().getStringExtra("invitingTo");

        defaultIcon = getResources().getDrawable(R.drawable.hkbu_icon_05);
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.search_hkbu_contacts);

        loadingView = findViewById(R.id.loadingView);

        View backButton = findViewById(R.id.back);
        nameLayout = findViewById(R.id.nameLayout);

        // Unlike the one-to-one screen, focus is not requested here, so the keyboard does not open
        // by itself.
        this.searchEditText = (EditText) findViewById(R.id.searchText);
        // Start the search from the keyboard's action or Enter key
        this.searchEditText.setOnEditorActionListener(this.editorActionListener3);
        groupNameEdit = (EditText) findViewById(R.id.groupName);
        emoticonButton.setVisibility(View.GONE);
        connection = HKBUService.getXmppConnection();
        windowHeading = (TextView) findViewById(R.id.windowHeading);
        if (ValueChecks.isNotEmpty(invitingTo)) {
            // A null room still changes the heading but leaves invitedParticipants null.
            invitingGroup = HKBUService.getInstance().findRoom(invitingTo);
            windowHeading.setText(R.string.add_participants);
            if (invitingGroup != null && ValueChecks.hasItems(invitingGroup.participants)) {
                invitedParticipants = new HashMap<String, VCardContact>();
                for (int i = 0; i < invitingGroup.participants.size(); i++) {
                    VCardContact participant = invitingGroup.participants.get(i);
                    invitedParticipants.put(participant.vcard.getJabberId(), participant);
                }
            }

        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startSearchButton = findViewById(R.id.startSearch);
        startSearchButton.setOnClickListener(this.searchClickListener3);

        searchResultsList = (ListView) findViewById(R.id.searchResults);
        searchResultsList.setOnItemClickListener(this);

    }

    /**
     * The static ContactsFragment fields must be set before switching screens, because the detail
     * screen reads the selected contact from them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent,
                            final View view, int position, long rowId) {

        ContactsFragment.openContactDetail = true;
        ContactsFragment.fromSearch = false;
        // getItemAtPosition reads through the attached ContactAdapter, so it yields the
        // VCardContact shown in the tapped row.
        ContactsFragment.selectedProfile = toContactInfo((VCardContact) parent.getItemAtPosition(position));
        LinphoneActivity.getInstance().changeScreen(AppScreen.FRSIPCONTACTDETAIL, null, false);
        // Closes the search once LinphoneActivity has switched to the detail screen.
        finish();

    }

    @Override
    public void refreshSearchResults(boolean reload) {

        // An existing adapter over the same searchResults list only needs a redraw; a first call
        // or reload=true creates and attaches a new one.
        if (this.adapter != null && !reload) {
            adapter.notifyDataSetChanged();
        } else {
            // Resource IDs of 0 are acceptable because getView inflates contact_cell itself and
            // never asks ArrayAdapter to build a view.
            adapter = new ContactAdapter(this, 0, 0, searchResults);
            searchResultsList.setAdapter(adapter);
        }

        // Registered on each refresh, so paging starts only after results exist.
        searchResultsList.setOnScrollListener(this);

        if (ValueChecks.isListEmpty(searchResults)) {
        }
    }

    /*
    * Listeners
    */
    View.OnClickListener searchClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View paramAnonymousView) {

            disableSearchTemporarily();
            keyword = searchEditText.getText().toString();
            // Text is used untrimmed and must be at least 3 characters; shorter input shows a
            // toast and no task starts.
            if (keyword.length() < 3) {
                Toast.makeText(StartSearchHKBUContacts.this, "At least 3 characters required", Toast.LENGTH_SHORT).show();

            } else {

                // Resets paging for a new keyword; with maxPage 0 no further page loads until
                // maxPage rises above currentPage.
                maxPage = 0;
                currentPage = 1;

                Log.e("StartOneToOneChat", "keyword is " + keyword + " ValidateObjects.isNotEmptyOrNull(keyword) is " + ValueChecks.isNotEmpty(keyword));
                if (ValueChecks.isNotEmpty(keyword)) {
                    Log.e("StartOneToOneChat", "starting the async task");
                    ContactSearchTask task;
                    // From Honeycomb on, the thread-pool executor stops this search from waiting
                    // behind other AsyncTasks in the serial queue.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task = new ContactSearchTask(keyword, connection, StartSearchHKBUContacts.this);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        task = new ContactSearchTask(keyword, connection, StartSearchHKBUContacts.this);
                        task.execute();
                    }
                    // Hides the keyboard once the search has started.
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                } else {
                    Log.e("StartOneToOneChat", "didnt start the async task");
                }
            }


        }
    };
    TextView.OnEditorActionListener editorActionListener3 = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int arg1, KeyEvent event) {

            // Accepts Done, IME_NULL or an Enter key event; event can be null for IME actions.
            if (arg1 == EditorInfo.IME_ACTION_DONE ||
                    arg1 == EditorInfo.IME_NULL || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                // Safe to pass null since the listener ignores its view; returning true consumes
                // the action.
                searchClickListener3.onClick(null);
                return true;

            } else {

                return false;
            }
        }
    };
    private InputMethodManager inputMethodManager;
    private int scrollState;
    private int firstVisibleItem;
    private int visibleItemCount;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // Only visibleItemCount feeds the paging check below.
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Checked on each scroll-state change, so a load can fire when scrolling stops.
        this.maybeLoadNextPage();
    }

    private void maybeLoadNextPage() {

        // Example: with currentPage 2, maxPage 4, an idle list and no search in progress, page 3
        // is requested. Any idle moment qualifies, not just reaching the list's end.
        if (visibleItemCount > 0 && scrollState == SCROLL_STATE_IDLE && currentPage < maxPage && !searchInProgress) {
            this.loadNextPage();
        }

    }

    private void loadNextPage() {

        Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
        // ++currentPage raises the stored page before the task starts, so a repeated idle event
        // asks for the page after it.
        new ContactSearchTask(keyword, connection, this, ++currentPage).execute();

    }

    /**
     * Each UserProfile setter receives the VCardContact getter beside it. getView reads status,
     * department, title, jid and office number back through this same pairing, so changing a
     * pairing changes the row text.
     */
    public static UserProfile toContactInfo(VCardContact contact) {

        // Builds a new profile on every call; getView calls this for each row it binds, so nothing
        // is cached.
        UserProfile contactInfo = new UserProfile();
        // The email comes from the bare JID of HKBUService.getFullJidWithResource(), not from the contact.
        contactInfo.setEmail(JidUtils.getBareJid(HKBUService.getFullJidWithResource()));
        contactInfo.setFullName(contact.getFullName());
        contactInfo.setJid(contact.getSsoId());
        contactInfo.setMobile(contact.getFacultyOffice());
        contactInfo.setOfficeNumber(contact.getDeptUnitCode());
        contactInfo.setDepartment(contact.getStudyProgramme());
        contactInfo.setTitle(contact.getStudyYear());
        contactInfo.setCompany(contact.getPosition());
        contactInfo.setAvatarUrl(contact.getTelephone());
        contactInfo.setStatus(contact.getEmployeeType());

        return contactInfo;
    }

    public class ContactAdapter extends ArrayAdapter<VCardContact> {
        private final Typeface font;
        private final int padding;

        public ContactAdapter(Activity activity, int paramInt1, int paramInt2,
                              ArrayList<VCardContact> paramArrayList) {
            super(activity, paramInt1, paramInt2, paramArrayList);
            font = Typeface.createFromAsset(activity.getResources().getAssets(), "myriad_pro_regular.otf");
            // 10 dp converted to pixels for the device density, used as row padding in getView.
            padding = CallUtils.dpToPx(getContext().getResources(), 10);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            UserProfile user = toContactInfo(getItem(position));
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflates only when there is no recycled row; attachToRoot is false because
                // ListView attaches rows itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_cell, parent, false);
            }
            // Lookup view for data population
            TextView tvName = (TextView) convertView.findViewById(R.id.name);
            // Populate the data into the template view using the data object
            tvName.setText(user.getStatus().equals("STUDENT") ? user.getFullName() + " - " + user.getDepartment() + ", Yr " + user.getTitle() : user.getFullName() + " - " + user.getJid() + ", " + user.getOfficeNumber());
            tvName.setTypeface(font);
            TextView tvSeparator = (TextView) convertView.findViewById(R.id.separator);
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout);
            // A letter header appears on the first row and wherever the first letter differs from
            // the previous row's, ignoring case; "alex" after "Adam" gets none. An empty name
            // fails regionMatches, so it always gets a header. An unsorted list can repeat a
            // letter.
            if (position == 0 || !getItem(position - 1).getFullName().regionMatches(true, 0, getItem(position).getFullName(), 0, 1)) {
                tvSeparator.setVisibility(View.VISIBLE);
                // First character uppercased, e.g. "b" for "bob" shows "B"; an empty name shows a
                // blank header.
                tvSeparator.setText(getItem(position).getFullName().length() > 0 ? getItem(position).getFullName().substring(0, 1).toUpperCase() : "");
                tvSeparator.setTypeface(font);
                // Header rows drop top padding because the separator sits above; other rows get
                // padding top and bottom.
                layout.setPadding(0, 0, 0, padding);
            } else {
                tvSeparator.setVisibility(View.GONE);
                layout.setPadding(0, padding, 0, padding);
            }
            // Return the completed view to render on screen
            ImageView iv = (ImageView) convertView.findViewById(R.id.icon);

            // The avatar key is the full address built from getJid, which toContactInfo fills from
            // getSsoId.
            AvatarLoader.loadAvatarDefault(iv, HKBUService.toFullAddress(user.getJid()));
            ImageView friendStatus = (ImageView) convertView.findViewById(R.id.friendStatus);
            return convertView;
        }
    }
}
