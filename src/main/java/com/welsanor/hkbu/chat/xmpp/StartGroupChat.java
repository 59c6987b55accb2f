/*
 * Lets the user search the directory for contacts, collect a selection, and then either create a
 * new multi-user chat room or add the selection to an existing room named by the "invitingTo"
 * intent extra. Searches run in ContactSearchTask, which is handed this activity, keyword and
 * connection; later pages load as the list is scrolled, tracked by currentPage and maxPage.
 * Tapping a result moves it into selectedContacts, and tapping a selected avatar moves it back.
 * The create button queues a UChatApiRequest first, and only a response with "success" true goes
 * on to send the XMPP packets, save the room and close the screen. The group name can take emojis
 * from a fragment panel, and an optional avatar is picked with ImageChooser and uploaded for the
 * new room.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.hkbu.R;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.mediastream.Version;

import unnamed.JidUtils;
import unnamed.ApiCallbacks;
import unnamed.ApiError;
import unnamed.AvatarLoader;
import unnamed.ImageDecoder;
import unnamed.ChatDatabase;
import unnamed.ChatRoom;
import unnamed.ContactSearchAdapter;
import unnamed.ContactSearchTask;
import unnamed.GroupExtension;
import unnamed.MucPacketExtension;
import unnamed.VCardContact;
import unnamed.ValueChecks;
import unnamed.ChatUtils;
import unnamed.UChatApiRequest;
import unnamed.AvatarUploadTask;
import unnamed.AvatarSource;
import unnamed.ImageChooserListener;
import unnamed.ImageChooser;
import unnamed.EmojiconFragmentHelper;
import unnamed.Emojicon;

/**
 * Implements the scroll listener to drive paging, the item click listener to select results, and
 * the emoji callbacks, which both edit groupNameEdit.
 */
public class StartGroupChat extends FragmentActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconFragmentHelper.OnEmojiconClickListener {

    EditText searchEditText, groupNameEdit;
    TextView searchResultText;
	View nameLayout;
	FrameLayout emojiconContainer;
    public View startSearchButton, loadingView;
    View emoticonButton;
    private LinearLayout groupAvatarLayout;
    private ImageView groupAvatarView;
    /**
     * Stays null until an image is chosen; while null, creating a room starts no avatar upload.
     */
    private AvatarSource avatarSource;
    /**
     * Created at the end of onCreate on the main thread, so runnables posted to it update views
     * there.
     */
    private Handler handler;
    private InputMethodManager inputMethodManager;
    
    /** search result **/
    public ListView searchResultsList;
    ContactSearchAdapter searchAdapter;
    /**
     * Search results shared with the adapter: selected items are removed by position and
     * deselected ones are reinserted at index 0.
     */
    public ArrayList<VCardContact> searchResults;
    /**
     * While true, maybeLoadNextPage starts no further page load.
     */
    public boolean searchInProgress;
    /**
     * Written by the scroll callbacks and read only by maybeLoadNextPage.
     */
    private int visibleItemCount, firstVisibleItem, scrollState;

    
    /** VCardContact Suggestions **/
    Drawable defaultIcon;
    LayoutInflater layoutInflater;
    ViewGroup addedContactsLayout;
    /**
     * Stays null until the first result is tapped; hasItems treats null as empty. In create mode
     * this same list becomes the new room's participant list.
     */
    ArrayList<VCardContact> selectedContacts;
    /**
     * Keyed by jabber id; only built in invite mode when the room already has participants, and
     * used to reject current members on selection.
     */
    HashMap<String, VCardContact> existingMembers;
    
	// multi-page keyword search
	String keyword;
	ChatRoom existingRoom;
	XMPPConnection connection;
	// starting from page 1
	int currentPage = 1;
	/**
	 * Zero means there is no further page, so paging stays off until a search sets it.
	 */
	public int maxPage = 0;
	private ImageChooser imagePicker;
	
	
	/**
	 * Room id taken from the intent; a non-empty value switches the screen into add-participants
	 * mode.
	 */
	String invitingTo;
	TextView windowHeading;
	
    View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button is disabled for 1.5 seconds even when the keyword turns out to be too
			// short.
			disableSearchTemporarily();
			keyword = searchEditText.getText().toString();
			if (keyword.length()<3) {
				Toast.makeText(StartGroupChat.this, "At least 3 characters required", Toast.LENGTH_SHORT).show();
			} else {
				// A new keyword restarts paging at page 1, so loads from an earlier search cannot
				// continue.
				maxPage = 0;
				currentPage = 1;
				
				Log.e("StartGroupChat", "keyword is "+keyword+" ValidateObjects.isNotEmptyOrNull(keyword) is "+ValueChecks.isNotEmpty(keyword));
				if (ValueChecks.isNotEmpty(keyword)) {
					Log.e("StartGroupChat", "starting the async task");
					ContactSearchTask searchTask = new ContactSearchTask(keyword, connection, StartGroupChat.this);
					// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the
					// thread pool executor is used to keep the search from waiting behind other
					// tasks.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						searchTask.executeOnExecutor(ContactSearchTask.THREAD_POOL_EXECUTOR, (Void[])null);
					} else {
						searchTask.execute();
					}
					// Hides the keyboard so the results list can be seen.
					inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				} else {
					Log.e("StartGroupChat", "didnt start the async task");
				}
			}
		}
	};
	
	View.OnClickListener createGroupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String groupName = null;
			if(groupNameEdit.getText() == null){
				groupName = null;
			}else{
				groupName = groupNameEdit.getText().toString();
			}
			// The name is only required when creating a room; invite mode hides the name field and
			// skips this check.
			if ((groupName!=null && groupName.length() !=0) || invitingTo!=null) {
				if (ValueChecks.hasItems(selectedContacts)) {
					for (int i=0; i<selectedContacts.size(); i++) {
						AvatarLoader.saveAvatar(selectedContacts.get(i));
					}
					
					// add participant
					if (ValueChecks.isNotEmpty(invitingTo)) {
						// The room is looked up again; if it is not found or has no chat, nothing
						// is sent and no message is shown.
						final ChatRoom room = HKBUService.getInstance().findRoom(invitingTo);
						if (room!=null && room.chat!=null) {
							final String roomName = room.roomId;
							HashMap<String, String> params = new HashMap<String, String>();
							// Unlike participantsToJson, the jid list holds only the selected
							// contacts and not the current user.
							params.put("muc_room", JidUtils.getLocalPart(room.roomId));
							params.put("jid", jabberIdsToJson(selectedContacts));
							
							UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session,
									UChatApiRequest.ApiAction.AddGroupChatJID, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
								@Override
								public void onResponse(JSONObject content) {
									Log.v("StartGroupChat", content.toString());
									try {
										// Only a true "success" proceeds; a missing key throws
										// JSONException, which is only printed.
										if (content.getBoolean("success")) {
											// The packet id of this room announcement is passed
											// into each personal invite below.
											Message inviteMsg = new Message(roomName, Message.Type.groupchat);
							                String packetId = HKBUService.generateMessageId();
							                inviteMsg.setPacketID(packetId);

							                // announce the selected new members to the room, leaving out ourselves
							                ArrayList<String> jids = new ArrayList<String>();
							                for (VCardContact selected : selectedContacts) {
							                	if (!selected.vcard.getJabberId().equals(HKBUService.getBareJid())) {
							                		jids.add(selected.vcard.getJabberId());
							                	}
							                }
							                GroupExtension groupExt = new GroupExtension(GroupExtension.GroupAction.INVITE, jids);
							                inviteMsg.addExtension(groupExt);
							                connection.sendPacket(inviteMsg);
							                
											// Each selected contact is checked against
											// room.participants by jabber id. Example: a room with
											// A and B and a selection of B and C adds and invites
											// only C.
											for (int i=0; i<selectedContacts.size(); i++) {
												VCardContact selected = selectedContacts.get(i);
												boolean isNewParticipant = true;
												// now compare with the existing participants to see if we are adding him again
												for(int pindex = 0; ValueChecks.hasItems(room.participants) && pindex < room.participants.size(); pindex++) {
													final VCardContact participant = room.participants.get(pindex);
													if (participant!=null && ValueChecks.isNotEmpty(participant.vcard.getJabberId())) {
														if (participant.vcard.getJabberId().equals(selected.vcard.getJabberId())) {
															isNewParticipant = false;
															break;
														}
													}
												}
												if (isNewParticipant) {
													// The room's participant list is changed in place
													// before updateRoomInfo stores it.
													room.participants.add(selected);
													// existing members get no invite; each new member gets
													// a personal invite to the room.
													final String participantJid = selected.vcard.getJabberId();
													Message msg = new Message(participantJid, Message.Type.normal);
										            String threadId = HKBUService.generateMessageId();
										            msg.setPacketID(threadId);
										            msg.addExtension(new GroupExtension(GroupExtension.GroupAction.INVITE, roomName, packetId));
										            connection.sendPacket(msg);
												}
											}
											// Stores the room and closes the screen without
											// opening the chat.
											ChatDatabase.getInstance(StartGroupChat.this).updateRoomInfo(room);
											finish();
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
							
							// The request is queued on the session; the callbacks above run when
							// its response arrives.
							HKBUService.getInstance().session.addRequest(request);
						}
					} else {
						final String roomJid = ChatUtils.createRoomJid(connection);
						// The avatar upload starts before the membership request and does not
						// depend on its result; it is tied to the new room jid.
						if (avatarSource!=null) {
							AvatarUploadTask avatarUploadTask = new AvatarUploadTask(StartGroupChat.this, avatarSource, "image/jpeg", true, null);
							avatarUploadTask.setTargetId(roomJid);
							avatarUploadTask.execute();
						}
						
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("muc_room", JidUtils.getLocalPart(roomJid));
						params.put("muc_room_name", groupName);
						// The member list includes the creator, and the owner is given as the SSO
						// id.
						params.put("jid", participantsToJson(StartGroupChat.this));
						params.put("owner", HKBUService.getInstance().getSsoId());
						// Copied to a final local so the anonymous callback can read it.
						final String nameForRoom = groupName;
						
						UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session,
								UChatApiRequest.ApiAction.AddGroupChatJID, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
							@Override
							public void onResponse(JSONObject content) {
								Log.v("StartGroupChat", content.toString());
								try {
									if (content.getBoolean("success")) {
										MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(connection);
										final MultiUserChat multiUserChat = mucManager.getMultiUserChat(roomJid);
										// Order matters: the room is created (which joins it),
										// then configured. Under XEP-0045 a new room stays locked
										// until its owner submits a configuration, and an empty
										// submit form accepts the defaults.
										multiUserChat.create(HKBUService.getFullJidWithResource());
										
										// submit the default room configuration
										Form submitForm = new Form(new DataForm(DataForm.Type.submit));
										multiUserChat.sendConfigurationForm(submitForm);
										
										// announce the invited participants to the room
										Message newMsg = new Message(roomJid, Message.Type.groupchat);
							            String threadId = HKBUService.generateMessageId();
							            newMsg.setPacketID(threadId);
										ArrayList<String> jids = new ArrayList<String>();
										for (VCardContact vcard: selectedContacts) {
											if (!vcard.vcard.getJabberId().equals(HKBUService.getBareJid())) {
												jids.add(vcard.vcard.getJabberId());
											}
										}
										
										GroupExtension ext = new GroupExtension(GroupExtension.GroupAction.INVITE, jids);
										newMsg.addExtension(ext);
										connection.sendPacket(newMsg);
										
										//individually create the invitation for each participant
										for (int i = 0; i < selectedContacts.size(); i++) {
											VCardContact vce = selectedContacts.get(i);
											String participantJid = vce.vcard.getJabberId();
											if (!participantJid.equals(HKBUService.getBareJid())) {
												Message msg = new Message(participantJid, Message.Type.normal);
									            String singleThreadId = HKBUService.generateMessageId();
									            msg.setPacketID(singleThreadId);
									            GroupExtension message_ext = new GroupExtension(GroupExtension.GroupAction.INVITE, roomJid, threadId);
									            msg.addExtension(message_ext);
									            connection.sendPacket(msg);
											}
										}

										// send the join msg to ourselves
										String participantJid = HKBUService.getBareJid();
										Message msg = new Message(participantJid, Message.Type.normal);
										String oneThreadId = HKBUService.generateMessageId();
										msg.setPacketID(oneThreadId);
					                    MucPacketExtension message_ext_join = new MucPacketExtension(MucPacketExtension.Action.JOIN, roomJid, threadId);
					                    msg.addExtension(message_ext_join);
										connection.sendPacket(msg);
										
										// now we save the room into the database
										ChatDatabase chatDatabase = ChatDatabase.getInstance(HKBUService.getInstance());
										
										// participants is the same list object as
										// selectedContacts, so adding the user's own vcard also
										// adds it to the selection.
										ChatRoom chatRoom = new ChatRoom();
										chatRoom.roomId = roomJid;
										chatRoom.roomName = nameForRoom;
										chatRoom.participants = selectedContacts;
										
										VCardContact selfVce = chatDatabase.getVCard(HKBUService.getBareJid());
										selfVce.selected = true;
										chatRoom.participants.add(selfVce);
										
										chatRoom.groupType = ChatDatabase.GroupType.IM.getValue();
										// The live MultiUserChat is stored with the room so later
										// code can use the joined chat.
										chatRoom.chat = multiUserChat;
										chatDatabase.saveRoom(chatRoom);
										
										// Now sends the user to the ChatWindow
										Intent chatIntent = new Intent(StartGroupChat.this, ChatWindow.class);
										// Opens the chat window on the new room, marked as a
										// multi-user chat, and closes this screen.
										chatIntent.putExtra("other_id", roomJid);
										chatIntent.putExtra("isMUC", true);
										startActivity(chatIntent);
										finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (SmackException.NoResponseException e) {
									e.printStackTrace();
									showMessageResource(R.string.error_create_group);
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
									showMessageResource(R.string.error_create_group);
								} catch (XMPPException.XMPPErrorException e) {
									e.printStackTrace();
									showMessageResource(R.string.error_create_group);
								} catch (SmackException e) {
									e.printStackTrace();
									showMessageResource(R.string.error_create_group);
								}
							}
						}, new ApiCallbacks.ApiErrorListener() {
							@Override
							public void onError(ApiError error) {
							}
						});
						
						HKBUService.getInstance().session.addRequest(request);
					}
				} else {
					showMessageResource(R.string.atleast_one_other_participant);
				}
			} else {
				showMessageResource(R.string.please_enter_group_name);
			}
		}
	};

	/**
	 * Done, IME_NULL or an Enter key runs the same search as the button; returning true consumes
	 * the event.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
			boolean akcija = false;
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				// Passing null is allowed because the search listener never reads its view
				// argument.
				searchClickListener.onClick(null);
				akcija = true;
			}
			return akcija;
		}
	};

    /**
     * Opens a list dialog built from the image_options array; the chosen index goes to
     * imageOptionListener.
     */
    View.OnClickListener avatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartGroupChat.this);
            alertDialogBuilder.setItems(getResources().getStringArray(R.array.image_options), imageOptionListener);
            
            // show the image option dialog
            AlertDialog imageOptionDialog = alertDialogBuilder.create();
            imageOptionDialog.show();
		}
	};
	
    private DialogInterface.OnClickListener imageOptionListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int selected) {
			dialog.dismiss();
			// request code 291 picks an image, 294 takes a photo
			int type = 291;
			switch (selected) {
				case 1:
					type = 294;
					break;
			}
			// The chooser is kept in a field so onActivityResult can hand it the result for the
			// same request code.
			imagePicker = new ImageChooser(StartGroupChat.this, type, "myfolder", true);
			imagePicker.setListener(imageCallback);
			try {
				// A failure to launch the chooser is only printed; no message is shown.
				imagePicker.choose();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
    private Runnable updateAvatarRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the file of the most recently chosen source, so it relies on avatarSource
			// being set before this is posted.
			File imageFile = new File(avatarSource.getFilePath());
			Bitmap decodedImage = ImageDecoder.decodeRotatedFile(imageFile, 0, 0);
			groupAvatarView.setImageBitmap(decodedImage);
		}
	};

	private ImageChooserListener imageCallback = new ImageChooserListener () {
    	@Override
		public void onImageChosen(final AvatarSource source) {
    		avatarSource = source;
    		// Posting to handler makes the preview update run on the main thread.
    		handler.post(updateAvatarRunnable);
		}

		@Override
		public void onError(final String errmsg) {
			// The error dialog is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(StartGroupChat.this).setMessage(errmsg).setNeutralButton(R.string.ok, null).create().show();
				}
			});
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back first closes an open emoji panel and leaves the screen only when the panel is
		// already hidden.
		if(emojiconContainer.getVisibility() == View.VISIBLE){
			emojiconContainer.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
	}
	
	// prevent from searching multiple times
	public void disableSearchTemporarily() {
		startSearchButton.setEnabled(false);
		// Runs 1500 ms with ignored 500 ms ticks; onFinish re-enables the button. Taps in between
		// are blocked, but the keyboard action calls the listener directly.
		new CountDownTimer(1500, 500) {
			public void onTick(long millisUntilFinished) {
				// do nothing
			}
			
			public void onFinish() {
				startSearchButton.setEnabled(true);
			}
		}.start();
	}
	
	/**
	 * Returns null for a null or empty list; otherwise a JSON array of each contact's jid local
	 * part, e.g. two contacts give ["u1","u2"].
	 */
	public static String jabberIdsToJson(ArrayList<VCardContact> contacts) {
		String jsonJabberId = null;
		if (ValueChecks.hasItems(contacts)) {
			JSONArray jsonArr = new JSONArray();
			for (VCardContact vce: contacts) {
				jsonArr.put(JidUtils.getLocalPart(vce.vcard.getJabberId()));
			}
			jsonJabberId = jsonArr.toString();
		}
		return jsonJabberId;
	}
	
	/**
	 * Like jabberIdsToJson but reads the activity's selection and appends the current user as the
	 * last entry; returns null, without the creator, when the activity is null or nothing is
	 * selected.
	 */
	public static String participantsToJson(StartGroupChat activity) {
		String jsonJabberId = null;
		if (activity!=null && ValueChecks.hasItems(activity.selectedContacts)) {
			JSONArray jsonArr = new JSONArray();
			for (int i = 0; i < activity.selectedContacts.size(); i++) {
				VCardContact vce = activity.selectedContacts.get(i);
				jsonArr.put(JidUtils.getLocalPart(vce.vcard.getJabberId()));
			}

			// now we add the current user as well, who is the creator of the group.
			jsonArr.put(JidUtils.getLocalPart(HKBUService.getBareJid()));
			jsonJabberId = jsonArr.toString();
		}
		return jsonJabberId;
	}

	/***
     * Shows the string resource in an alert via {@link #showAlert(String)}.
     *
     * @param resId
     */
    public void showMessageResource(int resId) {
        showAlert(getString(resId));
    }

    /**
     * Builds a dialog that cannot be cancelled with back or an outside tap; only its OK button
     * dismisses it.
     */
    public void showAlert(String message) {
        AlertDialog alert = (new AlertDialog.Builder(this)).create();
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets are kept in landscape (sensor landscape, or fixed landscape on x86); phones use
		// sensor portrait.
		if (LinphoneActivity.getInstance().isTablet()) {
			if (!Version.isX86()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				// On x86 cpu, we force landscape only
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		layoutInflater = LayoutInflater.from(this);
		// Null when the intent carries no "invitingTo" extra, which means create mode.
		invitingTo = getIntent().getStringExtra("invitingTo");
		defaultIcon = getResources().getDrawable(R.drawable.hkbu_icon_05);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		setContentView(R.layout.add_group_chat);
        loadingView = findViewById(R.id.loadingView);

        View back = findViewById(R.id.back);
		nameLayout = findViewById(R.id.nameLayout);
		emojiconContainer = (FrameLayout) findViewById(R.id.flEmojicon);

		emoticonButton = findViewById(R.id.emoticonShow);
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard before showing the emoji panel and focuses the name field so
				// chosen emojis go there; a second tap hides the panel.
				if(emojiconContainer.getVisibility() == View.GONE){
					ChatWindow.hideKeyboard(StartGroupChat.this);
					emojiconContainer.setVisibility(View.VISIBLE);
					groupNameEdit.requestFocus();
				}else{
					emojiconContainer.setVisibility(View.GONE);
				}
			}
		});
		
		groupAvatarLayout = (LinearLayout) findViewById(R.id.groupAvatarLayout);
		groupAvatarLayout.setOnClickListener(avatarClickListener);
		
		groupAvatarView = (ImageView) findViewById(R.id.groupAvatarImageView);
		
		searchEditText = (EditText) findViewById(R.id.searchText);
		searchEditText.setOnEditorActionListener(editorActionListener);
		
		searchResultText = (TextView) findViewById(R.id.tvSearchResult);
		
		groupNameEdit = (EditText) findViewById(R.id.groupName);
		groupNameEdit.requestFocus();
		groupNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// Losing focus closes the panel, as does tapping the field below, so the panel and
				// keyboard are not shown together.
				if(!b){
					emojiconContainer.setVisibility(View.GONE);
				}
			}
		});
		groupNameEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emojiconContainer.setVisibility(View.GONE);
			}
		});
		
		// One connection is shared by the search tasks and both create flows.
		connection = HKBUService.getXmppConnection();
		addedContactsLayout = (ViewGroup) findViewById(R.id.addedContacts);
		windowHeading = (TextView) findViewById(R.id.windowHeading);

		// Invite mode changes the heading and builds existingMembers from the room's current
		// participants.
		if (ValueChecks.isNotEmpty(invitingTo)) {
			existingRoom = HKBUService.getInstance().findRoom(invitingTo);
			windowHeading.setText(R.string.add_participants);
			if (existingRoom!=null && ValueChecks.hasItems(existingRoom.participants)) {
				existingMembers = new HashMap<String, VCardContact>();
				for (int i=0; i<existingRoom.participants.size(); i++) {
					VCardContact member = existingRoom.participants.get(i);
					existingMembers.put(member.vcard.getJabberId(), member);
				}
			}
		}
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		startSearchButton = findViewById(R.id.startSearch);
		startSearchButton.setOnClickListener(searchClickListener);
		// One button both creates a room and adds participants; createGroupListener picks the path
		// by invitingTo.
		findViewById(R.id.buttonTwo).setOnClickListener(createGroupListener);
		searchResultsList = (ListView) findViewById(R.id.searchResults);
		searchResultsList.setOnItemClickListener(this);
		
		// Hides the group name section in invite mode, matching the skipped name check in
		// createGroupListener.
		if (ValueChecks.isNotEmpty(invitingTo)) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.addGroupNameLayout);
			layout.setVisibility(View.GONE);
		}
		// Created last; imageCallback posts to it only after an image is chosen.
		handler = new Handler();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the two chooser request codes with RESULT_OK go to the picker; anything else,
		// cancelled results included, goes to the superclass.
		if ((requestCode == 294 || requestCode == 291)
				&& resultCode == Activity.RESULT_OK) {
			if (imagePicker != null) {
				imagePicker.submit(requestCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (selectedContacts==null) {
			selectedContacts = new ArrayList<VCardContact>();
		}
		// pos is used directly as an index into searchResults.
		VCardContact vce = searchResults.get(pos);
		boolean notContains = true;
		for (int j = 0; ValueChecks.hasItems(selectedContacts) && j < selectedContacts.size(); j++) {
			VCardContact vceSel = selectedContacts.get(j);
			Log.e("SearchResultSelection", "vce is "+vce+" vceSel "+vceSel);
			// Duplicates are found by equals on the vcard objects, not by jabber id.
			if (vce.vcard.equals(vceSel.vcard)) {
				notContains = false;
				break;
			}
		}
		Log.e("SearchResultSelection", "notContains is "+notContains);
		// In invite mode the membership check is added, so only contacts not already chosen
		// and not already in the room pass.
		boolean doneSelect = notContains;
		if (existingMembers!=null) {
			// In invite mode a contact is also rejected when its jabber id is already a room
			// member.
			doneSelect = notContains && existingMembers.get(vce.vcard.getJabberId())==null;
		}
		if (doneSelect) {
			// The current user passes only while the selection is empty. Example: with one contact
			// selected, tapping one's own entry adds nothing and leaves it in the results.
			if (selectedContacts.size() < 1 || !vce.vcard.getJabberId().equals(HKBUService.getBareJid())) {
				selectedContacts.add(vce);
				searchResults.remove(pos);
			}
		}
		// Runs even when nothing changed, so the chips and list are redrawn on every tap.
		refreshSelectedContacts();
	}
	
	/**
	 * Remember to call this when adding/removing a selected contact.
	 */
	public void refreshSelectedContacts() {
		// All chips are rebuilt on each call, so every click listener holds an index matching the
		// current list.
		addedContactsLayout.removeAllViews();
		if (searchAdapter != null) {
			searchAdapter.notifyDataSetChanged();
		}
		for (int i = 0; ValueChecks.hasItems(selectedContacts) && i < selectedContacts.size(); i++) {
			VCardContact vce = selectedContacts.get(i);
			View selectedContact = layoutInflater.inflate(R.layout.group_chat_selected_contact, null);
			ImageView selectedContactPicture = (ImageView) selectedContact.findViewById(R.id.selectedContactPicture);
			
			// change the default icon to be the vcard picture
			final int index = i;
			AvatarLoader.loadAvatar(selectedContactPicture, 
					selectedContacts.get(i).vcard.getJabberId(), false);
			
			// tapping a selected contact moves it back to the search results
			selectedContactPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VCardContact vce = selectedContacts.get(index);
					selectedContacts.remove(index);
					// A removed contact goes back to the top of the results; this runs
					// refreshSelectedContacts, which also refreshes the adapter.
					searchResults.add(0, vce);
					refreshSelectedContacts();
				}
			});
			addedContactsLayout.addView(selectedContact);
		}
	}
	

	/**
	 * reload true, or no adapter yet, builds a new adapter over searchResults; otherwise the
	 * existing one is notified of changes.
	 */
	public void refreshSearchResults(boolean reload) {
		if ((searchAdapter != null) && !reload) {
            searchAdapter.notifyDataSetChanged();
        } else {
            searchAdapter = new ContactSearchAdapter(this, searchResults);
            searchResultsList.setAdapter(searchAdapter);
        }
		// The scroll listener is set again on every refresh, so paging works after a new adapter
		// is set.
		searchResultsList.setOnScrollListener(this);
        if (ValueChecks.isListEmpty(searchResults)) {
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only saved here; the page check runs when the scroll state changes.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Checks for a further page each time scrolling starts or stops.
		maybeLoadNextPage();
	}

	/**
     * Check if more contacts can be loaded when the list has been scrolled or a new list loaded.
     */
    private void maybeLoadNextPage() {
        // Example: with maxPage 3 and currentPage 1, coming to rest loads page 2, then page 3;
        // after that currentPage equals maxPage and loading stops.
        if ((visibleItemCount > 0) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (currentPage<maxPage) && !searchInProgress) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
    	Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
    	// The pre-increment passes the next page number. This task uses plain execute(), unlike
    	// the first search.
    	new ContactSearchTask(keyword, connection, this, ++currentPage).execute();
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Emoji backspace and input both edit the group name field.
		EmojiconsFragment.backspace(groupNameEdit);
	}

	@Override
	public void onEmojiconSelected(Emojicon emojicon) {
		EmojiconsFragment.input(groupNameEdit, emojicon);
	}
	
}
