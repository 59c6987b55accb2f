/*
 * Searches contacts by keyword and opens a one-to-one ChatWindow with the tapped result. onCreate
 * wires the search box, search button and result list. A button click or keyboard Enter checks the
 * keyword, resets paging and starts a ContactSearchTask, while refreshSearchResults binds
 * searchResults to a ContactSearchAdapter. Scroll callbacks record the visible rows and the scroll
 * state. When the list goes idle with pages left and no search running, the next page is
 * requested. Paging state (keyword, currentPage, maxPage, searchInProgress) is kept in inherited
 * fields shared by these paths.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.mediastream.Version;

import unnamed.ChatRoom;
import unnamed.VCardContact;
import unnamed.ContactSearchAdapter;
import unnamed.ContactSearchTask;
import unnamed.ValueChecks;

public class StartOneToOneChat extends StartGroupChat {
    /**
     * Null until the first refresh; after that refreshSearchResults reuses it unless a reload is
     * asked for.
     */
    ContactSearchAdapter adapter;
    /**
     * Maps each existing room participant's Jabber ID to its contact, and is built only when
     * invitingTo names a room that has participants. Otherwise it stays null, and a repeated ID
     * keeps the last participant.
     */
    HashMap<String, VCardContact> invitedParticipants;
    ChatRoom invitingGroup;
    boolean loadingInProgress;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showMessageResource(int resourceId) {
        // Resolves the string resource and shows it through the same non-cancelable alert as
        // showAlert.
        showAlert(getString(resourceId));
    }

    @Override
    public void showAlert(String message) {
        AlertDialog itemizedOverlayDialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so the back key and outside taps leave it open and only the OK button
        // dismisses it.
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
        // Orientation is chosen from LinphoneActivity.getInstance().isTablet(); on x86 the fixed landscape mode is
        // requested instead of sensor landscape.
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
        // A non-empty invitingTo switches the screen into add-participants mode below.
        invitingTo = getIntent().getStringExtra("invitingTo");

        defaultIcon = getResources().getDrawable(R.drawable.hkbu_icon_05);
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.add_chat);

        loadingView = findViewById(R.id.loadingView);

        View backButton = findViewById(R.id.back);
        nameLayout = findViewById(R.id.nameLayout);

        this.searchEditText = (EditText) findViewById(R.id.searchText);
        this.searchEditText.requestFocus();
        // Start the search from the keyboard's action or Enter key
        this.searchEditText.setOnEditorActionListener(this.editorActionListener2);
        groupNameEdit = (EditText) findViewById(R.id.groupName);
        connection = HKBUService.getXmppConnection();
        windowHeading = (TextView) findViewById(R.id.windowHeading);
        emoticonButton.setVisibility(View.GONE);
        if (ValueChecks.isNotEmpty(invitingTo)) {
            // findRoom may return null; the heading still changes, but the participant map is then
            // not built.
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
        startSearchButton.setOnClickListener(this.searchClickListener2);

        searchResultsList = (ListView) findViewById(R.id.searchResults);
        searchResultsList.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            final View view, int position, long rowId) {

        if (this.selectedContacts == null) {
            this.selectedContacts = new ArrayList<VCardContact>();
        }
        // position indexes searchResults directly, so the list shown must be that same list in the
        // same order; refreshSearchResults ensures this by building the adapter over
        // searchResults.
        VCardContact clickedContact = searchResults.get(position);

        Intent intent;
        intent = new Intent(this, ChatWindow.class);
        // The contact's Jabber ID is sent to ChatWindow as other_id, and finish() removes this
        // screen so that back from the chat skips the search.
        intent.putExtra("other_id", clickedContact.vcard.getJabberId());
        startActivity(intent);
        finish();

    }

    @Override
    public void refreshSearchResults(boolean reload) {

        // When an adapter already wraps the searchResults list object, redrawing is enough; a
        // first call or reload=true builds a new adapter and attaches it.
        if (this.adapter != null && !reload) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new ContactSearchAdapter(this, searchResults);
            searchResultsList.setAdapter(adapter);
        }

        // Set on every refresh, so paging can only begin after the first results have been shown.
        searchResultsList.setOnScrollListener(this);

        if (ValueChecks.isListEmpty(searchResults)) {
        }
    }

    /*
    * Listeners
    */
    View.OnClickListener searchClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View paramAnonymousView) {

            disableSearchTemporarily();
            keyword = searchEditText.getText().toString();
            // The text is not trimmed, so spaces count toward the minimum; for example, "ab" shows
            // the toast and starts no task.
            if (keyword.length() < 3) {
                Toast.makeText(StartOneToOneChat.this, "At least 3 characters required", Toast.LENGTH_SHORT).show();

            } else {

                // With maxPage 0 and currentPage 1, maybeLoadNextPage stays blocked (1 < 0 is
                // false) until maxPage is raised above 1.
                maxPage = 0;
                currentPage = 1;

                Log.e("StartOneToOneChat", "keyword is " + keyword + " ValidateObjects.isNotEmptyOrNull(keyword) is " + ValueChecks.isNotEmpty(keyword));
                if (ValueChecks.isNotEmpty(keyword)) {
                    Log.e("StartOneToOneChat", "starting the async task");
                    ContactSearchTask task;
                    // From Honeycomb on, execute() runs AsyncTasks one after another, so the
                    // thread-pool executor lets this search run alongside other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task = new ContactSearchTask(keyword, connection, StartOneToOneChat.this);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        task = new ContactSearchTask(keyword, connection, StartOneToOneChat.this);
                        task.execute();
                    }
                    // Closes the soft keyboard so the result list is not covered.
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                } else {
                    Log.e("StartOneToOneChat", "didnt start the async task");
                }
            }


        }
    };
    TextView.OnEditorActionListener editorActionListener2 = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int arg1, KeyEvent event) {

            // Handles the Done action, IME_NULL (sent for a hardware Enter) and an Enter key
            // event; event is null for plain IME actions, hence the null check.
            if (arg1 == EditorInfo.IME_ACTION_DONE ||
                    arg1 == EditorInfo.IME_NULL || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                // Passing null works because the click listener never reads its view argument;
                // returning true consumes the key.
                searchClickListener2.onClick(null);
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
        // visibleItemCount > 0 tells maybeLoadNextPage that the list has rows on screen.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Paging is checked only on state changes, not on every onScroll call, so it runs once a
        // scroll or fling comes to rest.
        this.maybeLoadNextPage();
    }

    private void maybeLoadNextPage() {

        // Any idle state with rows visible qualifies, not only reaching the bottom. For example,
        // with currentPage 1, maxPage 3 and no search running, page 2 loads; at currentPage 3
        // nothing more loads.
        if (visibleItemCount > 0 && scrollState == SCROLL_STATE_IDLE && currentPage < maxPage && !searchInProgress) {
            this.loadNextPage();
        }

    }

    private void loadNextPage() {

        Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
        // The pre-increment hands the task the new page number, e.g. 2 after the first page; this
        // call uses plain execute().
        new ContactSearchTask(keyword, connection, this, ++currentPage).execute();

    }


}
