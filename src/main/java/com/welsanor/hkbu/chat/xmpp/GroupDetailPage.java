/*
 * Shows one group chat room and lets the user manage it. The activity takes the room id from the
 * "roomDetailsFor" extra, looks the room up in HKBUService, and lists a copy of its participants
 * with the current user pinned first. onCreate wires the views, and onResume rebuilds the list,
 * decides from the group type and ownership which of rename, invite, kick, admin and leave are
 * shown, and registers a local broadcast receiver that onPause unregisters. Kick and admin modes
 * are toggles: while one is on, row taps collect contacts into pendingKicks or pendingAdmins, and
 * switching it off hands that list to a background task. Renaming and leaving go through
 * UChatApiRequest calls whose success handlers send XMPP messages and update local storage, while
 * avatar changes run from ImageChooser through onActivityResult to AvatarUploadTask.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welsanor.hkbu.R;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

import unnamed.ApiCallbacks;
import unnamed.ApiError;
import unnamed.AppScreen;
import unnamed.AvatarLoader;
import unnamed.AvatarSource;
import unnamed.AvatarUploadTask;
import unnamed.ChatDatabase;
import unnamed.ChatRoom;
import unnamed.VCardContact;
import unnamed.EmojiconFragmentHelper;
import unnamed.Emojicon;
import unnamed.FileIntentHelper;
import unnamed.FileLog;
import unnamed.FilePathUtils;
import unnamed.GroupExtension;
import unnamed.GroupMembersTask;
import unnamed.ImageChooser;
import unnamed.ImageChooserListener;
import unnamed.JidUtils;
import unnamed.KickMucTask;
import unnamed.MucPacketExtension;
import unnamed.OccupantListAdapter;
import unnamed.SetGroupAdminTask;
import unnamed.TextFormatter;
import unnamed.TitleExtension;
import unnamed.UChatApiRequest;
import unnamed.ValueChecks;

public class GroupDetailPage extends FragmentActivity implements AdapterView.OnItemClickListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EmojiconFragmentHelper.OnEmojiconClickListener {

    public static int galleryRequestCode = 23423;

    /**
     * Bare JID of the logged-in user, read in onCreate before findOwner runs, because findOwner
     * matches each occupant's jabber id against it.
     */
    public String myJabberId;

    /**
     * Room id from the launching intent; it is also the key for the avatar load, the avatar upload
     * and the leave-broadcast filter.
     */
    String roomId;
    /**
     * Looked up by roomId in onCreate, and looked up again before each kick or admin task so the
     * task gets what the service holds for roomId at that moment.
     */
    public ChatRoom room;
    /**
     * A copy of room.participants, so removing rows in kick mode changes only this list until
     * refreshOccupants builds a new copy.
     */
    ArrayList<VCardContact> occupants;
    OccupantListAdapter occupantAdapter;
    public Drawable defaultAvatar;

    /**
     * True between two taps on the kick toggle; while true, row taps queue kicks instead of
     * changing admins.
     */
    public boolean kickMode;
    private View kickButton;

    /**
     * Contacts tapped in kick mode; cleared when kick mode starts and in onPause, and still null
     * if no row has ever been tapped.
     */
    ArrayList<VCardContact> pendingKicks;

    /**
     * True between two taps on the admin toggle; the kick toggle is disabled meanwhile, so only
     * one mode is active at a time.
     */
    public boolean adminMode;
    private View manageAdminsButton;

    /**
     * The admin set being edited: buildAdminList seeds it from the selected flags when admin mode
     * starts, row taps change it, and SetGroupAdminTask receives it when admin mode ends.
     */
    ArrayList<VCardContact> pendingAdmins;
    private ImageChooser imageChooser;

    private View inviteButton;
    /**
     * Set once findOwner finds the current user and moves them to index 0; onItemClick then
     * refuses to queue row 0 for a kick. Nothing on this page sets it back to false.
     */
    boolean ownerPinned;
    /**
     * Whether the current user's row has selected set; computed by findOwner and read by onCreate
     * and onResume to decide which actions appear.
     */
    boolean isOwner;
    /**
     * Connection that the leave flow uses directly to send its two LEAVE messages.
     */
    XMPPConnection connection;

    ListView occupantsList;
    View leaveGroupButton;
    View destroyGroupButton;
    View groupNameTouchArea;
    ImageView groupAvatarView;
    EmojiconEditText groupNameEdit;
    View editNameButton;
    View saveNameButton;
    View emoticonButton;
    FrameLayout emojiconContainer;

    /**
     * Hides the emoticon keyboard first if it is showing.
     */
    @Override
    public void onBackPressed() {
        if (emojiconContainer.getVisibility() == View.VISIBLE){
            emojiconContainer.setVisibility(View.GONE);
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the tapped emoji into the group name field, the only input the emoji panel feeds
        // on this page.
        EmojiconsFragment.input(groupNameEdit, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(groupNameEdit);
    }

    public void setAvatar(Bitmap bitmap) {
        groupAvatarView.setImageBitmap(bitmap);
    }

    /**
     * Listener for the button to invite people to the conference
     */
    View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The invite screen gets the room id under "invitingTo"; request code 0 with result
            // code 1 is the one combination onActivityResult skips entirely.
            Intent intent = new Intent(GroupDetailPage.this, StartGroupChat.class);
            intent.putExtra("invitingTo", roomId);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Listener for the toggle to enter kick mode, which marks participants
     * for kicking.
     */
    View.OnClickListener kickToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The old mode is kept because leaving kick mode, not entering it, is what sends the
            // queued kicks to KickMucTask.
            boolean wasKickMode = kickMode;
            kickMode = !kickMode;
            kickButton.setSelected(kickMode);
            // Disabling the admin toggle while kicking keeps the two modes exclusive, so a row tap
            // is never read as both a kick and an admin change.
            manageAdminsButton.setEnabled(!kickMode);

            if (kickMode) {
                ((ImageView) kickButton).setImageResource(R.drawable.ok4);
                // A new kick session starts empty, so contacts tapped in an earlier session are
                // not sent again.
                if (pendingKicks != null) {
                    pendingKicks.clear();
                }
            } else {
                ((ImageView) kickButton).setImageResource(R.drawable.remove5);
            }

            if (wasKickMode) {
                // The room is fetched again so the task gets what the service currently holds for
                // roomId rather than the object cached in onCreate.
                room = HKBUService.getInstance().findRoom(roomId);
                KickMucTask kickTask = new KickMucTask(pendingKicks, room, GroupDetailPage.this);
                // From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared
                // serial executor, so the thread pool executor lets this kick run alongside other
                // tasks; older versions get plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    kickTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    kickTask.execute();
                }
            }

            // Redraws the rows after the mode change and any removals made by onItemClick.
            if (occupantAdapter != null) {
                occupantAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Listener for the toggle to add, or remove admin permissions for the participants.
     */
    View.OnClickListener adminToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean wasAdminMode = adminMode;
            adminMode = !adminMode;
            manageAdminsButton.setSelected(adminMode);
            kickButton.setEnabled(!adminMode);
            if (adminMode) {
                ((ImageView) manageAdminsButton).setImageResource(R.drawable.ok4);
            } else {
                ((ImageView) manageAdminsButton).setImageResource(R.drawable.manage_admin);
            }
            // Entering admin mode seeds pendingAdmins from the selected flags; leaving it submits
            // the edited list, so every admin session starts from the current selected flags
            // rather than from the last session's edits.
            if (wasAdminMode) {
                room = HKBUService.getInstance().findRoom(roomId);
                // Unlike the kick task this uses plain execute, so from Honeycomb on it runs on
                // the shared serial executor.
                new SetGroupAdminTask(pendingAdmins, room, GroupDetailPage.this).execute();
            } else {
                buildAdminList();
            }

            if (occupantAdapter != null) {
                occupantAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Build a list of contacts that will become admins when "OK" is pressed.
     */
    private void buildAdminList() {
        // A fresh list each time, dropping any earlier edits. Only occupants with selected set are
        // copied; for example, three occupants of which two are selected give two pending admins.
        pendingAdmins = new ArrayList<VCardContact>();
        if (ValueChecks.hasItems(occupants)) {
            for (int i = 0; i < occupants.size(); i++) {
                VCardContact vce = occupants.get(i);
                if (vce != null && vce.selected) {
                    pendingAdmins.add(vce);
                }
            }
        }
    }

    /**
     * Moves the current user to the top of the occupant list and records
     * whether they are an owner of this group.
     */
    public void findOwner() {
        // Reset first so a null room, an empty list or a user missing from the list all leave the
        // user counted as not an owner.
        isOwner = false;


        if (room != null && ValueChecks.hasItems(occupants)) {
            for (int i = 0; i < occupants.size(); i++) {
                VCardContact vce = occupants.get(i);
                FileLog.error("GroupDetailPageGetJabberId", "vce.vcard.getJabberId() is "
                        + (vce.vcard != null ? vce.vcard.getJabberId() : null));
                if (vce.vcard != null) {
                    // Calls equals on each vcard's jabber id, so every non-null vcard here is
                    // expected to carry one.
                    if (vce.vcard.getJabberId().equals(this.myJabberId)) {
                        // Removing and reinserting at 0 pins the user first, e.g. [A, B, me]
                        // becomes [me, A, B]; the break right after keeps the loop from reading
                        // the shifted indices.
                        occupants.remove(i);

                        occupants.add(0, vce);
                        ownerPinned = true;
                        // The selected flag on a participant is what marks an owner on this page.
                        // The same flag seeds pendingAdmins, which countOwners counts.
                        isOwner = vce.selected;

                        break;
                    }
                }
            }
        }
    }

    /**
     * Listener for the button that allows admins to disband the group
     */
    public View.OnClickListener destroyGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hands the room to GroupMembersTask with this activity passed twice; onResume sets
            // this button to GONE each time it runs.
            new GroupMembersTask(GroupDetailPage.this, room, GroupDetailPage.this).execute();
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 on request code 0 comes back from the invite screen and is ignored; every
        // other result falls through to the checks below.
        if (requestCode != 0 || resultCode != 1) {
            if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
                String filePath = FilePathUtils.getPath(this, data.getData());
                FileLog.error("XMPPClient", "path is  " + filePath);
                if (filePath != null && FileIntentHelper.isSupportedFile(filePath)) {
                }
            } else if ((requestCode == 294 || requestCode == 291) && resultCode == Activity.RESULT_OK
                    && imageChooser != null) {
                // 291 and 294 are the codes imageOptionsListener gives ImageChooser, so only its
                // results reach handleResult, which reports back through imageChooserListener.
                // Nothing happens if no chooser has been created yet.
                imageChooser.handleResult(requestCode, data);
            }
        }
    }

    /**
     * Rebuilds the occupant list from the room and sets a new adapter for it.
     */
    public void refreshOccupants() {
        // A fresh copy of the participants, or an empty list when the room or its participants are
        // null, so findOwner and the adapter always receive a list.
        occupants = room != null && room.participants != null ?
                new ArrayList<>(room.participants) :
                new ArrayList<VCardContact>();
        findOwner();
        // A new adapter is set rather than notifying the old one, because occupants is now a
        // different list object. The list's visibility is left as onCreate set it.
        occupantAdapter = new OccupantListAdapter(GroupDetailPage.this, occupants);
        occupantsList.setAdapter(occupantAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the page, so rows removed in kick mode and participant changes
        // made while away are rebuilt from the room.
        refreshOccupants();

        if (occupantAdapter != null) {
            occupantAdapter.notifyDataSetChanged();
        }

        if (room != null) {
            groupNameEdit.setText(TextFormatter.getGroupName(room));
        }
        FileLog.error("GroupDetailPage", "isOwner is " + isOwner);

        // All four flags start false, and each group type branch turns on only what that type
        // allows.
        boolean canInviteToGroup = false;
        boolean canLeaveGroup = false;
        boolean canManageAdmins = false;
        boolean canRenameGroup = false;

        // The group type is compared with the ChatDatabase.GroupType
        // values. A value that matches none of the three branches leaves every action hidden.
        if (room.groupType == ChatDatabase.GroupType.Public.getValue()) {
            // A public group grants renaming only when its id appears in the user's own room list;
            // otherwise every action stays hidden.
            if (HKBUService.getInstance().userData.rooms != null && HKBUService.getInstance().userData.rooms.size() > 0) {

                boolean contains = false;

                for (ChatRoom cr : HKBUService.getInstance().userData.rooms) {

                    if (cr.roomId.equals(room.roomId)) {
                        contains = true;
                        break;
                    }
                }

                if (contains) {
                    canInviteToGroup = false;
                    canRenameGroup = true;
                    canLeaveGroup = false;
                    canManageAdmins = false;
                }
            }

        } else if (room.groupType == ChatDatabase.GroupType.Private.getValue()) {

            canInviteToGroup = false;
            canRenameGroup = isOwner;
            canLeaveGroup = false;
            canManageAdmins = false;


        } else if (room.groupType == ChatDatabase.GroupType.IM.getValue()) {

            // IM groups let every member rename and leave, while invites, kicks and admin changes
            // need ownership.
            canInviteToGroup = isOwner;
            canRenameGroup = true;
            canLeaveGroup = true;
            canManageAdmins = isOwner;
        }


        if (canRenameGroup) {
            editNameButton.setVisibility(View.VISIBLE);
            groupNameTouchArea.setEnabled(true);
        } else {
            editNameButton.setVisibility(View.GONE);
            groupNameTouchArea.setEnabled(false);
        }

        // The kick toggle shares the invite permission, so whoever can invite can also remove
        // members.
        if (canInviteToGroup) {
            inviteButton.setVisibility(View.VISIBLE);
            kickButton.setVisibility(View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.GONE);
            kickButton.setVisibility(View.GONE);
        }

        if (canLeaveGroup) {
            leaveGroupButton.setVisibility(View.VISIBLE);
        } else {
            leaveGroupButton.setVisibility(View.GONE);
        }

        if (canManageAdmins) {
            manageAdminsButton.setVisibility(View.VISIBLE);
        } else {
            manageAdminsButton.setVisibility(View.GONE);
        }

        // The destroy button is hidden unconditionally, so the condition below depends only on
        // whether the leave button is visible.
        destroyGroupButton.setVisibility(View.GONE);

        if (destroyGroupButton.getVisibility() == View.GONE && leaveGroupButton.getVisibility() == View.VISIBLE) {
            // Pins the leave button to the bottom of its RelativeLayout parent when it is the only
            // one of the two buttons shown.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leaveGroupButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            leaveGroupButton.setLayoutParams(layoutParams);
            leaveGroupButton.invalidate();
        }

        //load and define default group image when group conversation is open
        AvatarLoader.loadAvatarWithPlaceholder(groupAvatarView, roomId, R.drawable.hkbu_icon_04, true);


        // Registered here and unregistered in onPause, so leave broadcasts are handled only
        // between those two callbacks.
        LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver, new IntentFilter(
                "com.welsanor.hkbu.broadcast.did.leave.room"
        ));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Kicks that were queued but never confirmed are dropped when the page pauses; the rows
        // they removed come back when onResume rebuilds occupants.
        if (pendingKicks != null) {
            pendingKicks.clear();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
    }

    private BroadcastReceiver leaveRoomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Success defaults to false, so a broadcast without the flag is handled as a failed
            // leave.
            boolean success = intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false);
            String id = intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id");
            // The leave flow sends room.roomId as the id. This page only reacts when that id equals
            // roomId.
            if (id.equals(roomId)) {
                if (success) {
                    // Result code 133123 is set before finishing, so a caller that started this
                    // page for a result can tell it closed after a successful leave;
                    // LinphoneActivity is then told through onRoomLeft.
                    GroupDetailPage.this.setResult(133123);
                    finish();
                    LinphoneActivity.getInstance().onRoomLeft();
                } else {
                    failToast.show();
                }
            }
        }
    };

    private Toast failToast;

    private String emptyText = "";

    @Override
    @SuppressLint("ShowToast")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail_page);
        leaveGroupButton = findViewById(R.id.leaveGroup);
        leaveGroupButton.setOnClickListener(leaveGroupClickListener);
        destroyGroupButton = findViewById(R.id.destroyGroup);
        destroyGroupButton.setOnClickListener(destroyGroupClickListener);
        // Connection and bare JID are read here, before findOwner runs further down, because
        // findOwner compares each occupant against myJabberId.
        this.connection = HKBUService.getXmppConnection();
        myJabberId = HKBUService.getBareJid();
        groupAvatarView = (ImageView) findViewById(R.id.group_name_label);
        groupNameTouchArea = findViewById(R.id.group_name_label_on_press);
        groupNameTouchArea.setOnClickListener(avatarClickListener);
        // The room id comes from the "roomDetailsFor" extra; if no room matches, the page finishes
        // after the views above are wired.
        roomId = getIntent().getStringExtra("roomDetailsFor");
        room = HKBUService.getInstance().findRoom(roomId);
        emojiconContainer = (FrameLayout) findViewById(R.id.flEmojicon);
        emoticonButton = findViewById(R.id.emoticonShow);
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emojiconContainer.getVisibility() == View.GONE) {
                    emojiconContainer.setVisibility(View.VISIBLE);
                    // Showing the emoji panel hides the soft keyboard, so only one input panel is
                    // on screen at a time.
                    ChatWindow.hideKeyboard(GroupDetailPage.this);
                } else {
                    emojiconContainer.setVisibility(View.GONE);
                }
            }
        });
        saveNameButton = findViewById(R.id.edit_save_group_name);
        saveNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save restores the read-only view state before checking the name, so the page
                // leaves edit mode even when nothing is sent.
                saveNameButton.setVisibility(View.GONE);
                emoticonButton.setVisibility(View.GONE);
                editNameButton.setVisibility(View.VISIBLE);
                groupNameEdit.setEnabled(false);
                if (!isTablet()) {
                    groupAvatarView.setVisibility(View.VISIBLE);
                }

                final String newName = groupNameEdit.getText().toString();

                // Only a non-empty name that differs from the current display name is sent; saving
                // the unchanged name, or an empty one, sends nothing.
                if (ValueChecks.isNotEmpty(newName) && !newName.equals(TextFormatter.getGroupName(
                        room))) {
                    // The local room takes the new name before the server answers, because the
                    // success handler and the database write both read room.roomName.
                    room.roomName = newName;

                    HashMap<String, String> params = new HashMap<String, String>();

                    // The server request identifies the room by JidUtils.toMucRoom of the room id
                    // and carries the new name.
                    params.put("muc_room", JidUtils.toMucRoom(room.roomId));
                    params.put("muc_room_name", room.roomName);

                    UChatApiRequest req = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.UpdateMUCRoomInfo, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject obj) {
                            try {
                                // Other members learn the new name through a groupchat message
                                // carrying a TitleExtension, sent only after the server reports
                                // success.
                                if (obj.getBoolean("success")) {
                                    //send xmpp packet when success update group chat name
                                    Message m = new Message(room.roomId, Message.Type.groupchat);
                                    m.setPacketID(HKBUService.generateMessageId());
                                    m.addExtension(new TitleExtension(room.roomName));
                                    // If sendMessage throws NotConnectedException, the catch below
                                    // skips the database save, the chats list refresh and the
                                    // toast.
                                    room.chat.sendMessage(m);

                                    //update group chat name in the database
                                    ChatDatabase.getInstance(HKBUService.getInstance()).saveOrUpdateRoom(room);
                                    //update group chat name in chats list when a new name confirmed
                                    if(LinphoneActivity.getInstance() != null) {
                                        LinphoneActivity.getInstance().changeScreen(AppScreen.CHATSLIST, null, true);
                                    }

                                    Toast.makeText(GroupDetailPage.this, getString(R.string.name_update_notify), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ApiCallbacks.ApiErrorListener() {
                        @Override
                        public void onError(ApiError error) {
                        }
                    });
                    // The request is queued on the shared session; its listeners run when the
                    // server answers.
                    HKBUService.getInstance().session.addRequest(req);
                }
                emojiconContainer.setVisibility(View.GONE);
            }
        });
        editNameButton = findViewById(R.id.edit_group_name);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode mirrors the save handler: save and emoji buttons shown, edit button
                // hidden, and the field enabled and focused with the soft keyboard requested.
                saveNameButton.setVisibility(View.VISIBLE);
                emoticonButton.setVisibility(View.VISIBLE);
                editNameButton.setVisibility(View.GONE);
                groupNameEdit.setEnabled(true);
                groupNameEdit.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(groupNameEdit, InputMethodManager.SHOW_IMPLICIT);
                // On non-tablet layouts the avatar is hidden while editing; the save handler shows
                // it again.
                if (!isTablet()) {
                    groupAvatarView.setVisibility(View.GONE);
                }
            }
        });
        // Without a room the rest of setup is skipped and the page closes, so views such as
        // groupNameEdit, kickButton and inviteButton, and failToast, are set only when a room
        // exists.
        if (room == null) {
            finish();
        } else {
            // Unlike refreshOccupants, this copy expects room.participants to be non-null.
            occupants = new ArrayList<>(this.room.participants);
            FileLog.error("JoinMUCTaskDetails", "id is " + room.roomId + " cr.roomName is " + room.roomName + " jids is " + occupants);
            // findOwner must run before the isOwner check below, which decides whether the member
            // list is shown at all.
            findOwner();

            defaultAvatar = getResources().getDrawable(R.drawable.hkbu_icon_05);
            this.kickMode = false;
            View backButton = findViewById(R.id.back);

            groupNameEdit = (EmojiconEditText) findViewById(R.id.groupName);
            groupNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojiconContainer.setVisibility(View.GONE);
                }
            });
            groupNameEdit.setText(TextFormatter.getGroupName(room));
            occupantsList = (ListView) findViewById(R.id.groupOccupants);

            if (room != null && room.groupType == ChatDatabase.GroupType.Public.getValue() && !isOwner) {
                //Public groups hide the member list from non-owners
                occupantsList.setVisibility(View.GONE);
            } else if (room != null) {

                FileLog.error("JoinMUCTaskDetails", "setting the adapter");
                // onResume calls refreshOccupants, which replaces this adapter with one over a
                // fresh copy of the participants.
                occupantAdapter = new OccupantListAdapter(this, occupants);
                occupantsList.setAdapter(occupantAdapter);
            }

            kickButton = findViewById(R.id.kickParticipants);
            manageAdminsButton = findViewById(R.id.manageAdmins);

            // Both toggles flip the mode flags that onItemClick reads to decide what a row tap
            // does.
            kickButton.setOnClickListener(kickToggleListener);
            manageAdminsButton.setOnClickListener(adminToggleListener);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            inviteButton = findViewById(R.id.buttonTwo);
            inviteButton.setOnClickListener(inviteClickListener);
            // Created once, and only when the room exists. leaveRoomReceiver shows it when a leave
            // fails.
            failToast = Toast.makeText(this, "Failed to leave room", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads a boolean resource, so the answer follows the resource qualifiers of the current
     * device configuration.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes occupants directly, so occupants must be the list the current
        // adapter shows.
        VCardContact vce = occupants.get(i);

        if (kickMode) {
            // With the current user pinned at 0, that row is never queued for a kick; if the user
            // was not found, every row can be.
            if (!ownerPinned || i != 0) {

                if (pendingKicks == null) {
                    pendingKicks = new ArrayList<VCardContact>();
                }

                // The tapped contact is queued and dropped from the local copy only; the server is
                // changed when the kick toggle is pressed again.
                pendingKicks.add(vce);
                occupants.remove(i);
                occupantAdapter.notifyDataSetChanged();
            }
        } else if (adminMode) {
            // Tapping a pending admin removes them only while more than one pending admin remains
            // among the occupants; with two pending, the first such tap removes one and a tap on
            // the last one shows a toast instead.
            if (isAdmin(vce)) {
                int currentOwners = countOwners();

                if (currentOwners > 1) {
                    removeAdmin(vce);
                } else {
                    Toast.makeText(this, getString(R.string.owner_count_too_low), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                if (pendingAdmins == null) {
                    pendingAdmins = new ArrayList<VCardContact>();
                }

                // Tapping anyone not yet pending adds them, with no check against adding the same
                // contact twice beyond isAdmin above.
                pendingAdmins.add(vce);
            }

            occupantAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches by jabber id rather than object identity, so a contact counts as pending even when
     * pendingAdmins holds a different object for the same user; both vcards must be non-null.
     */
    public boolean isAdmin(VCardContact vce) {
        boolean isAdmin = false;

        if (vce != null && ValueChecks.hasItems(pendingAdmins)) {
            for (int i = 0; i < pendingAdmins.size(); i++) {
                VCardContact vceIn = pendingAdmins.get(i);

                if (vceIn != null && vceIn.vcard.getJabberId().equals(vce.vcard.getJabberId())) {
                    isAdmin = true;
                    break;
                }
            }
        }

        return isAdmin;
    }

    /**
     * Removes the first pending entry with the same jabber id as vce, then stops.
     */
    void removeAdmin(VCardContact vce) {
        if (vce != null && ValueChecks.hasItems(pendingAdmins)) {
            for (int i = 0; i < pendingAdmins.size(); i++) {
                VCardContact vceIn = pendingAdmins.get(i);

                if (vceIn != null && vceIn.vcard.getJabberId().equals(vce.vcard.getJabberId())) {
                    pendingAdmins.remove(i);
                    break;
                }
            }
        }
    }

    private int countOwners() {
        int count = 0;
        // Counts occupants that are pending, so a pending admin no longer in occupants is not
        // counted; the log line below reads room.roomId, so a room is required.
        if (room != null && ValueChecks.hasItems(occupants)) {
            for (int i = 0; i < occupants.size(); i++) {
                VCardContact vce = occupants.get(i);
                // Only pending rows count: selected still marks an owner that a tap has taken off
                // pendingAdmins. For example, two selected owners with one taken off give 1.
                if (vce != null && isAdmin(vce)) {
                    count++;
                }
            }
        }

        FileLog.error("GroupDetailPageGetNumberOfOwners", " for group " + room.roomId + " returning owner count " + count);

        return count;
    }


    public View.OnClickListener leaveGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailPage.this);
            // Nothing is sent until the user confirms in this dialog; the cancel button does
            // nothing beyond closing it.
            builder.setTitle(R.string.leave_group).setMessage(R.string.leave_group_message)
                    .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("muc_room", JidUtils.toMucRoom(room.roomId));
                            // The jid parameter is a JSON array string holding the user's SSO id;
                            // an id u1 becomes ["u1"].
                            params.put("jid", "[\"" + HKBUService.getInstance().getSsoId() + "\"]");

                            UChatApiRequest req = new UChatApiRequest(HKBUService
                                    .getInstance().session,
                                    UChatApiRequest.ApiAction.RemoveGroupChatJID,
                                    params,
                                    new ApiCallbacks.ApiSuccessListener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject obj) {
                                            boolean success;
                                            try {
                                                success = obj.getBoolean("success");


                                                // The XMPP and local cleanup runs only when the
                                                // server reports success and the room still has a
                                                // chat; otherwise no broadcast is sent and the page
                                                // stays open.
                                                if (success && room != null && room.chat != null) {

                                                    // The room is told first, through a groupchat
                                                    // message with a LEAVE GroupExtension sent before
                                                    // room.chat.leave().
                                                    Message m = new Message(room.roomId, Message.Type.groupchat);
                                                    m.setPacketID(HKBUService.generateMessageId());
                                                    GroupExtension gp = new GroupExtension(GroupExtension.GroupAction.LEAVE, room.roomId);

                                                    m.addExtension(gp);

                                                    connection.sendPacket(m);
                                                    room.chat.leave();

                                                    // A second LEAVE notice, a normal message with
                                                    // MucPacketExtension and an empty third argument,
                                                    // goes to the user's own bare JID.
                                                    String toWho = HKBUService.getBareJid();
                                                    Message m2 = new Message(toWho, Message.Type.normal);
                                                    m2.setPacketID(HKBUService.generateMessageId());
                                                    MucPacketExtension ext = new MucPacketExtension(MucPacketExtension.Action.LEAVE, room.roomId, "");
                                                    m2.addExtension(ext);
                                                    connection.sendPacket(m2);


                                                    // The room is dropped from the service and the
                                                    // database before the broadcast, so anything
                                                    // reacting to it finds the room already removed.
                                                    HKBUService.getInstance().removeRoom(room);
                                                    ChatDatabase.getInstance(HKBUService.getInstance()).deleteRoom(room);
                                                    // leaveRoomReceiver on this page receives this
                                                    // broadcast and finishes the page.
                                                    Intent intent = new Intent("com.welsanor.hkbu.broadcast.did.leave.room");
                                                    intent.putExtra("com.welsanor.hkbu.broadcast.key.room.id",
                                                            room.roomId);
                                                    intent.putExtra("com.welsanor.hkbu.broadcast.key.success", true);
                                                    LocalBroadcastManager.getInstance(GroupDetailPage.this).sendBroadcast(intent);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (SmackException.NotConnectedException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                        },
                                    new ApiCallbacks.ApiErrorListener() {

                                        @Override
                                        public void onError(ApiError error) {
                                            FileLog.debug("volley", error.toString());
                                        }
                                    });

                                HKBUService.getInstance().session.addRequest(req);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Nope, not this time.
                        }
                    });
            builder.create().show();
        }
    };
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    };
    public View.OnClickListener avatarClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //allow users to choose between taking a photo and picking a photo from the gallery user photo list

            try
            {
                // Offers the image_options choices; imageOptionsListener turns the chosen index
                // into a request code.
                AlertDialog.Builder adb = new AlertDialog.Builder(GroupDetailPage.this);
                adb.setItems(getResources().getStringArray(R.array.image_options), imageOptionsListener).create().show();
            }
            catch(Throwable t)
            {
            }
        }
    };

    ImageChooserListener imageChooserListener = new ImageChooserListener() {
        @Override
        public void onImageChosen(final AvatarSource avatarSrc) {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The upload is posted to the main thread, where AsyncTask expects execute to
                    // be called, and sends the chosen image as JPEG keyed by roomId.
                    AvatarUploadTask task = new AvatarUploadTask(GroupDetailPage.this, avatarSrc, "image/jpeg", true, roomId);
                    task.execute();
                }
            });
        }

        @Override
        public void onError(String s) {
            FileLog.error("ImageChooserListener", "Error: " + s);
        }
    };
    public DialogInterface.OnClickListener imageOptionsListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();

            // Option 1 uses request code 294 and every other option 291; onActivityResult hands
            // both back to this chooser.
            int requestCode = 291;

            switch(which)
            {
                case 1: requestCode = 294; break;
                default: break;
            }

            // A new chooser replaces any previous one, so onActivityResult routes only the latest
            // choice.
            imageChooser = new ImageChooser(GroupDetailPage.this, requestCode, "myfolder", true);
            imageChooser.setListener(imageChooserListener);
            try
            {
                // If the chooser cannot start, the exception is printed and the dialog simply
                // stays closed.
                imageChooser.choose();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };
}
