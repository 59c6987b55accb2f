/*
 * Runs one conversation screen, which can be a one-to-one chat, a group room, a hotline chat
 * (agent or student side), or a broadcast to several groups. onCreate reads these mode flags from
 * the launching Intent and uses them to choose the send listener, the stanza filter in
 * setXmppConnection, the history query in LoadMessagesTask and which header buttons work. Outgoing
 * text is sent through PresenceManager, saved in ChatDatabase, appended to the shared messages
 * list and drawn by a RefreshMessagesRunnable posted on handler. Delivery, receipt, progress and
 * download broadcasts find rows by message id. The screen also handles file and voice attachments,
 * audio playback, call setup through server checks and Linphone, and viewing a screen-sharing
 * stream with LibVLC.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.model.BuApplication;
import com.welsanor.imagechooser.activity.ImageChooserActivity;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AbstractListFilter;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;

import unnamed.AcquireAccountTask;
import unnamed.ApiCallbacks;
import unnamed.ApiError;
import unnamed.AppLogger;
import unnamed.AttachmentExtension;
import unnamed.ChatDatabase;
import unnamed.VCardContact;
import unnamed.MessageItem;
import unnamed.ChatRoom;
import unnamed.ChatWindowPacketListener;
import unnamed.CreateHotlineCaseTask;
import unnamed.EmojiconFragmentHelper;
import unnamed.FeaturePermissions;
import unnamed.FileDownloadTask;
import unnamed.FileIntentHelper;
import unnamed.FilePathUtils;
import unnamed.FileUploadTask;
import unnamed.GroupInfo;
import unnamed.HotlineExtension;
import unnamed.HotlineFilter;
import unnamed.ImagePathIndex;
import unnamed.IncomingMessageListener;
import unnamed.JidUtils;
import unnamed.LinphoneManager;
import unnamed.MediaStorage;
import unnamed.MessageListAdapter;
import unnamed.NetworkUtils;
import unnamed.OutgoingExtension;
import unnamed.PresenceManager;
import unnamed.ScreenSharingExtension;
import unnamed.ScreenSharingMessage;
import unnamed.ScreenSharingStates;
import unnamed.StatusBarHelper;
import unnamed.TextFormatter;
import unnamed.UChatApiRequest;
import unnamed.ValueChecks;
import unnamed.Emojicon;

/**
 * Acts as the SurfaceHolder callback and IVideoPlayer for the LibVLC surface, as the click and
 * long-click listener of the message list, and as the target of emoji panel selections and
 * backspaces, which all edit the current input field.
 */
public class ChatWindow extends FragmentActivity implements SurfaceHolder.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener, IVideoPlayer, EmojiconFragmentHelper.OnEmojiconClickListener {
	/**
	 * Numbers below 10 get a leading zero, so 7 gives "07" and 12 gives "12". The timer display
	 * and the duplicate-file suffixes both use it.
	 */
	static public String formatTwoDigits(int value) {
		return ((value >= 10) ? String.valueOf(value) : "0" + String.valueOf(value));
	}

	/**
	 * The window token comes from the focused view, so nothing is hidden when no view in the
	 * activity has focus.
	 */
	public static void hideKeyboard(Activity act) {
		View v = act.getCurrentFocus();
		Log.d("ExampleCo", "hide keyboard");
		if (v != null) {
			Log.d("ExampleCo", "will hide now");
			InputMethodManager imm = (InputMethodManager) act.getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * The other party's address from the "other_id" extra, or the room address in group mode. It
	 * is the send recipient, the stanza filter sender and the history key for plain chats.
	 */
	public String jid;
	/**
	 * Taken from the service permissions in onCreate. When it is null, the file button, input area
	 * and calls stay enabled, but the styled emoji input is not chosen.
	 */
	FeaturePermissions chatConfig;
	public MessageListAdapter messageAdapter;
	private ListView messageList;
	private EditText sendText;
	/**
	 * The backing list of the message adapter and the source for the index lookups in onItemClick
	 * and onItemLongClick. LoadMessagesTask replaces the whole reference from a background thread.
	 */
	public ArrayList<MessageItem> messages;

	public ArrayList<MessageItem> audioMessages;

	/* begin of voice recording widget */
	private ImageButton recordButton;
	/**
	 * Shown as mm:ss while the record button is held and cleared when it is released.
	 */
	private TextView recordTimerText;
	private TextView recordHintText;
	private Handler timerHandler;
	private Runnable timerRunnable;
	/**
	 * Derived on each timer tick from recordElapsedMillis.
	 */
	private int recordSeconds, recordMinutes;
	/**
	 * recordStartTime is 0 until the first timer tick stamps it. recordElapsedMillis is only
	 * refreshed by ticks and is read by isRecordingLongEnough.
	 */
	private long recordElapsedMillis, recordStartTime;
	/**
	 * Set by startRecording to a new .m4a file name, and reset to an empty string after each
	 * release.
	 */
	private String recordingPath;
	/* end of voice recording widget */

	ChatDatabase chatDatabase;
	/**
	 * Receives the LibVLC player events and the surface-size messages sent with what == -1 from
	 * setSurfaceSize.
	 */
	final Handler messageHandler = new MessageHandler(this);
	/**
	 * Created in onCreate on the main thread. Every list refresh, dialog post and finishLater goes
	 * through it, so those calls may come from listener threads.
	 */
	Handler handler;

	XMPPConnection xmppConnection;
	/**
	 * Kept so that setXmppConnection can drop the previous listener before adding a new one, and
	 * so onDestroy can remove it.
	 */
	PacketListener packetListener;
	private ImageView sendButton;
	private ImageView fileButton;
	View sendLayout;
	View emoticonsContainer;
	/**
	 * Only one screen-share request dialog is kept. A new request dismisses the old one first.
	 */
	AlertDialog screenShareDialog;
	public boolean isGroup;
	boolean isHotlineStudent;
	boolean isHotlineAgent;
	/**
	 * In broadcast mode no stanza listener is installed, no history is loaded, the call button is
	 * hidden and sends go to every entry of broadcastGroups.
	 */
	public boolean isBroadcasting;
	/**
	 * Stays null unless the "broadcastGroups" extra is present. onResume reads entry 0 in
	 * broadcast mode.
	 */
	ArrayList<String> broadcastGroups;
	public String hotlineId;
	public String caseId;
	/**
	 * Read from the "hotlineFlag" extra, and -1 when the extra is absent.
	 */
	public int hotlineFlag;
	/**
	 * Looked up in onCreate for groups and looked up again by updateSendLayoutVisibility after
	 * every list refresh, so it follows changes in the service's room list.
	 */
	ChatRoom mucRoom;
	GroupInfo hotlineInfo;

	/**
	 * The full option list. Labels in a shortened dialog are matched against it to recover the
	 * original index: 0 and 1 start XMPP calls, 2 is the phone call.
	 */
	ArrayList<String> chatOptions;

	TextView headingText;

	FrameLayout callBar;

	/**
	 * Reset to null before each server check. A non-null value means the last check returned a SIP
	 * number for this contact.
	 */
	private String sipTelNo;
	private View emoticonButton;


	int requestedOrientation;
	public String screenSharingId;
	/**
	 * Starts false, so onCreate always hides the video view and controls. startScreenShare sets it
	 * and stopVideo clears it.
	 */
	public boolean screenSharingActive;

	View fullScreenButton;
	View stopButton;
	SurfaceView videoView;
	private SurfaceHolder surfaceHolder;
	/**
	 * vlcPlayer is set by playVideo and cleared by releaseVlc. libVlc is only the onCreate
	 * instance, and it stays null when initialisation fails, which blocks startScreenShare.
	 */
	LibVLC vlcPlayer;
	/**
	 * Size of the decoded video as last passed to layoutVideo. releaseVlc resets both to 0, which
	 * makes later layoutVideo calls return early.
	 */
	int videoWidth, videoHeight;
	LibVLC libVlc;
	private LinearLayout progressLayout;
	public View loadingView;
	View rootView;
	View buttonLayout;

	/**
	 * Tells the global layout listener whether to keep the emoji panel open while the keyboard is
	 * showing.
	 */
	boolean emoticonsVisible;

	/**
	 * Touching the input clears the emoji flag, so the next layout pass with the keyboard up hides
	 * the panel. Returning the view's own onTouchEvent result keeps normal editing and cursor
	 * placement.
	 */
	View.OnTouchListener touchClearListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			emoticonsVisible = false;
			return v.onTouchEvent(event);
		}
	};

	InputMethodManager inputMethodManager;

	View.OnClickListener finishClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	/**
	 * Request code 101 is checked in onActivityResult, where result code 133123 closes this
	 * window.
	 */
	View.OnClickListener groupDetailsClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(ChatWindow.this, GroupDetailPage.class);
			i.putExtra("roomDetailsFor", jid);
			startActivityForResult(i, 101);
		}
	};

	View.OnClickListener profileClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent i = new Intent(ChatWindow.this, ChatProfileActivity.class);
			i.putExtra("detailsFor", jid);
			startActivity(i);
		}
	};

	/**
	 * The chosen position indexes mucRoom.participants and is bounds-checked against its size
	 * before the member's chat opens.
	 */
	DialogInterface.OnClickListener memberPickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mucRoom != null && ValueChecks.hasItems(mucRoom.participants) && which < mucRoom.participants.size()) {
				VCardContact vcard = mucRoom.participants.get(which);
				openChatWith(vcard.vcard.getJabberId());
			}
		}
	};

	DialogInterface.OnClickListener dismissDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Handles item 0 (invite more people), item 2 (list members) and item 3 (rename). Any other
	 * position does nothing.
	 */
	DialogInterface.OnClickListener groupOptionsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: {
				Intent intent = new Intent(ChatWindow.this, StartGroupChat.class);
				intent.putExtra("invitingTo", jid);
				startActivity(intent);
				break;
			}
			case 2: {
				if (mucRoom != null && ValueChecks.hasItems(mucRoom.participants)) {
					ArrayList<CharSequence> items = new ArrayList<CharSequence>();
					for (int i = 0; i < mucRoom.participants.size(); i++) {
						VCardContact vcard = mucRoom.participants.get(i);
						if (vcard.vcard != null) {
							items.add(vcard.vcard.getJabberId());
						}
					}
					new AlertDialog.Builder(ChatWindow.this).setItems(items.toArray(new CharSequence[items.size()]), memberPickListener).create().show();
				}
				break;
			}
			case 3: {
				LayoutInflater factory = LayoutInflater.from(ChatWindow.this);
				// The dialog view is built from a layout whose text field is read when Save is
				// pressed.
				final View view = factory.inflate(R.layout.edit_chat_name_dialog, null);
				final EditText nameField = (EditText) view.findViewById(R.id.mRecipientField);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameField.getText().toString();
						// An empty name leaves the current room name as it is.
						if (ValueChecks.isNotEmpty(name)) {
							mucRoom.roomName = name;
						}
					}
				};
				new AlertDialog.Builder(ChatWindow.this).setPositiveButton(R.string.save, onClickListener).setNegativeButton(R.string.cancel, dismissDialogListener).setView(view).create()
						.show();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Resizes the video for the new window shape using the stored video size, and marks the
	 * full-screen button selected whenever the new orientation is landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		layoutVideo(videoWidth, videoHeight);
		fullScreenButton.setSelected(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet() && screenSharingActive) {
		}
	}

	public boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * The new window gets only "other_id", so it opens as a plain one-to-one chat, and this window
	 * then closes. An empty address does nothing.
	 */
	public void openChatWith(String otherJid) {
		if (ValueChecks.isNotEmpty(otherJid)) {
			Intent intent = new Intent(this, ChatWindow.class);
			intent.putExtra("other_id", otherJid);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Shows the video controls on any touch, then returns false so the touch still reaches the
	 * view's normal handling.
	 */
	View.OnTouchListener emoticonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			buttonLayout.setVisibility(View.VISIBLE);
			return false;
		}
	};

	/**
	 * A selected button means full screen (landscape). Leaving full screen keeps tablets in sensor
	 * landscape. On phones it forces portrait and then unspecified, which rotates the screen back
	 * while letting the sensor take over again. Entering full screen locks sensor landscape.
	 */
	View.OnClickListener fullScreenClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean toSmallScreen = fullScreenButton.isSelected();
			fullScreenButton.setSelected(!toSmallScreen);

			if (toSmallScreen) {
				if (isTablet()) {
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					setRequestedOrientation(requestedOrientation);
				}
				else {
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
	};

	Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			buttonLayout.setVisibility(View.GONE);
		}
	};



	/**
	 * Always hides the panel and the keyboard first. If the panel was hidden, it reopens at the
	 * keyboard height measured by the layout listener, so the panel takes the keyboard's place. A
	 * height of 0 keeps the existing layout params.
	 */
	View.OnClickListener emoticonShowClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int currentVisibility = emoticonsContainer.getVisibility();
			Log.e("ChatWindowEmoticonShowOnClick", "in OnClick, visibility is " + currentVisibility);
			emoticonsContainer.setVisibility(View.GONE);
			hideSoftKeyboard();
			Log.e("EmojiconsContainerLayout", "hidden in emoticonShowOnClick");
			if (currentVisibility == View.GONE) {
				if (emoticonPanelHeight > 0) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, emoticonPanelHeight);
					emoticonsContainer.setLayoutParams(params);
				}
				Log.e("EmojiconsContainerLayout", "setting to visible");
				emoticonsContainer.setVisibility(View.VISIBLE);
				emoticonsVisible = true;
			}
			else {
				emoticonsVisible = false;
			}
		}
	};

	/**
	 * Stays 0 until the layout listener has measured a keyboard.
	 */
	int emoticonPanelHeight = 0;

	Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			finish();
		}

	};
	/**
	 * Swaps the send button and the record button: any text shows send, and empty text shows
	 * record.
	 */
	public TextWatcher messageTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!s.toString().equals("")) {
				sendButton.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.GONE);
			}
			else {
				sendButton.setVisibility(View.GONE);
				recordButton.setVisibility(View.VISIBLE);
			}
			// Only the plain input field, whose id differs from R.id.sendText, is rewritten.
			if (sendText.getId() != R.id.sendText) {
				// rewrite the plain text field without re-triggering this watcher
				sendText.removeTextChangedListener(this);
				String fixedText = s.toString().replace("/[\u1f60-\u1f64]|[\u2702-\u27b0]|[\u1f68-\u1f6c]|[\u1f30-\u1f70]{\u2600-\u26ff]/g", "");
				sendText.setText(fixedText);
				// Puts the cursor after the inserted characters: start plus count.
				sendText.setSelection(start + count);
				sendText.addTextChangedListener(this);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Agent reply in a hotline case. caseNumber takes the case id from the Intent, and the student
	 * is the chat partner. sendHotlineExtension then overwrites flag and caseId before sending.
	 */
	View.OnClickListener hotlineSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			String messageBody = sendText.getText().toString();

			// Blank input returns early and leaves the field untouched.
			if (ValueChecks.isEmpty(messageBody)) {
				return;
			}
			sendText.setText(null);

			if (ValueChecks.isNotEmpty(messageBody)) {
				Date date = new Date(System.currentTimeMillis());

				// Create a HotlineExtension
				HotlineExtension hotlineExtension = new HotlineExtension(hotlineId, 0, messageBody);
				hotlineExtension.caseNumber = caseId;
				hotlineExtension.caseId = HKBUService.getBareJid();
				hotlineExtension.student = jid;

				sendHotlineExtension(hotlineExtension);

				String uniqueMessageId = HKBUService.generateMessageId();
				// The stored row has no remote address. The extension is kept on the row as
				// groupInfo.
				MessageItem messageObject = new MessageItem(uniqueMessageId, false, null, date, messageBody);
				messageObject.groupInfo = hotlineExtension;
				chatDatabase.saveMessage(messageObject);

				messages.add(messageObject);
				refreshMessages();
			}
		}
	};

	/**
	 * Plain one-to-one and group send. Both outgoing packets carry the same packet ID as the
	 * stored MessageItem, so the delivery and receipt broadcasts can find that row by messageId.
	 */
	View.OnClickListener sendClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Chat-type packets go to one-to-one partners and groupchat-type packets go to rooms.
			// The type is the only difference between the two main packets built below.
			String recipient = jid;

			String messageBody = sendText.getText().toString();

			if (ValueChecks.isEmpty(messageBody)) {
				return;
			}

			// The input is cleared before sending, so the send button turns back into the record
			// button through the text watcher.
			sendText.setText(null);

			Log.d("XMPPClient", "Sending text [" + messageBody + "] to [" + recipient + "] isMuc is" + isGroup + " muc is " + mucRoom + " muc.muc is " + (mucRoom != null ? mucRoom.chat : null));

			Message message;
			String userJid = HKBUService.getBareJid();
			final String uniqueMessageId = HKBUService.generateMessageId();

			if (!isGroup)
				message = new Message(recipient, Message.Type.chat);
			else
				message = new Message(recipient, Message.Type.groupchat);
			message.setBody(messageBody);
			Date date = new Date(System.currentTimeMillis());
			message.setPacketID(uniqueMessageId);
			Log.d("MessageReceiptReceivedListener", "uniqueMessageId2 is " + uniqueMessageId);
			// One-to-one sends two packets: a copy addressed to the value from HKBUService.getBareJid()
			// that carries an OutgoingExtension naming the recipient, and the real message with a
			// delivery receipt request.
			if (!isGroup) {
				Message localMessage = new Message(userJid, Message.Type.chat);
				// Only the packet to the recipient asks for a delivery receipt. The self-addressed
				// copy does not.
				DeliveryReceiptManager.addDeliveryReceiptRequest(message);
				localMessage.setPacketID(uniqueMessageId);
				localMessage.setBody(messageBody);
				localMessage.addExtension(new OutgoingExtension(recipient));
				PresenceManager.getInstance(ChatWindow.this).sendMessage(localMessage);
				PresenceManager.getInstance(ChatWindow.this).sendMessage(message);
				Log.e("MessageReceiptReceivedListener", "msg is " + message.toXML());

				MessageItem msg = new MessageItem(uniqueMessageId, false, recipient, date, messageBody);
				msg.sender = HKBUService.getOwnContact();
				messages.add(msg);
				chatDatabase.saveMessage(msg);
				refreshMessages();
			}
			else {
				// If the room or its chat object is missing, the text has already been cleared and
				// nothing is sent or stored.
				if (mucRoom != null && mucRoom.chat != null) {
					message.setFrom(HKBUService.getFullJidWithResource());
					message.setPacketID(uniqueMessageId);
					PresenceManager.getInstance(ChatWindow.this).sendMessage(message);
					MessageItem msg = new MessageItem(uniqueMessageId, false, recipient, date, messageBody);
					// Group rows record the user's own bare address in groupJid.
					msg.groupJid = HKBUService.getBareJid();
					messages.add(msg);
					chatDatabase.saveMessage(msg);
					refreshMessages();
				}
			}
		}
	};


	/**
	 * Student message to a hotline. The current flag and the agent address are read from the
	 * database for this hotline, and sendHotlineMessage uses them to choose between a direct send
	 * and opening a new case.
	 */
	View.OnClickListener studentSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String messageBody = sendText.getText().toString();
			if (ValueChecks.isEmpty(messageBody)) {
				return;
			}

			sendText.setText(null);

			if (ValueChecks.isNotEmpty(messageBody)) {

				Date date = new Date(System.currentTimeMillis());

				// Create a Hotline Extension
				HotlineExtension extension = new HotlineExtension(hotlineId, 0, messageBody);
				int flag = chatDatabase.getHotlineFlag(hotlineId);
				extension.flag = flag;
				String recipient = chatDatabase.getHotlineSender(hotlineId);
				String uniqueMessageId = HKBUService.generateMessageId();

				sendHotlineMessage(uniqueMessageId, extension, recipient);
				MessageItem messageObject = new MessageItem(uniqueMessageId, false, recipient, date, messageBody);
				messageObject.groupInfo = extension;
				chatDatabase.saveMessage(messageObject);

				messages.add(messageObject);
				refreshMessages();

			}
		}
	};

	/**
	 * Broadcast send. Only the MessageItem for the last group comes back and is added to the list,
	 * so one row appears however many groups receive the text.
	 */
	View.OnClickListener agentSendClick = new View.OnClickListener() {
		// The template packet has no recipient or type. sendMessageWithAttachment copies it once
		// per group and fills in both. The list is refreshed even when no row comes back.
		@Override
		public void onClick(View arg0) {
			String messageBody = sendText.getText().toString();
			if (ValueChecks.isEmpty(messageBody)) {
				return;
			}
			sendText.setText(null);

			Message message = new Message();
			message.setBody(messageBody);
			message.setFrom(HKBUService.getFullJidWithResource());

			MessageItem msg = sendMessageWithAttachment(message, null);
			if (msg != null) {
				messages.add(msg);
			}
			refreshMessages();
		}
	};


	/**
	 * A global broadcast. A missing progress extra counts as 0.
	 */
	private BroadcastReceiver attachmentProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String messageId = intent.getStringExtra("com.welsanor.hkbu.message.id");

			int progress = intent.getIntExtra("attachmentProgress", 0);

			updateAttachmentProgress(messageId, progress);
		}
	};

	/**
	 * Refreshes without jumping to the bottom, so the user's scroll position is kept.
	 */
	private BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("downloadStatus", "broadcast received. updating adapter..");

			refreshMessagesList(false);
		}
	};

	private BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String messageId = intent.getStringExtra("com.welsanor.hkbu.message.id");
			for (MessageItem m : messages) {
				// Marks only the first row with a matching id, and never lowers a row already
				// marked ReceivedByRemote to Sent if that broadcast arrives first.
				if (m.messageId.equals(messageId) && m.getStatus() != MessageItem.Status.ReceivedByRemote.getCode()) {
					m.setStatus(MessageItem.Status.Sent.getCode());
					break;
				}
			}
			refreshMessagesList(false);
		}
	};

	/**
	 * Unlike the delivered receiver, this one sets ReceivedByRemote on the first matching row
	 * whatever its status is.
	 */
	private BroadcastReceiver receivedByRemoteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String messageId = intent.getStringExtra("com.welsanor.hkbu.message.id");
			for (MessageItem m : messages)
				if (m.messageId.equals(messageId)) {
					m.setStatus(MessageItem.Status.ReceivedByRemote.getCode());
					break;
				}
			refreshMessagesList(false);
		}
	};

	private BroadcastReceiver leaveRoomReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				boolean success = intent.getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false);
				String roomJidThatWasLeft = intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id");
				// Closes only when the room that was left is this window's room and the leave
				// succeeded, then asks the main activity to rebuild its chat list.
				if (roomJidThatWasLeft.equals(jid) && success) {
					finish();
					LinphoneActivity.getInstance().reloadChatList();
				}
			}
		}
	};

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// The same receiver is registered for two actions. A new message is read back from
				// the database by id, and an id with no stored row is ignored.
				if (intent.getAction().equals("com.welsanor.hkbu.broadcast.message.did.receive")) {
					String messageId = intent.getStringExtra("com.welsanor.hkbu.intent.extra.messageId");
					if (messageId != null) {
						ChatDatabase db = ChatDatabase.getInstance(context);
						MessageItem msg = db.getMessage(messageId);
						if (msg != null) {
							addMessageToList(msg);
						}
					}
				}
				else if (intent.getAction().equals("com.welsanor.hkbu.chat.log.did.fetch")) {
					// A finished chat log fetch reloads the whole history.
					new LoadMessagesTask().execute();
				}
				else {
					Log.e("ChatWindow", "Received Unknown Broadcast");
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If LibVLC fails to initialise, libVlc stays null and the screen can still be used for
		// chat. Only viewing screen sharing is refused later.
		try {
			libVlc = LibVLC.getInstance();
			libVlc.init(ChatWindow.this);
		}
		catch (LibVlcException e) {
			libVlc = null;
			e.printStackTrace();
		}
		// Must exist before anything below can post a refresh or a dialog.
		handler = new Handler();

		chatOptions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.one_to_one_chat_list_options)));
		Log.i("XMPPClient", "onCreate called");
		// Every findViewById call below depends on this layout being set first.
		setContentView(R.layout.chat_window);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		loadingView = findViewById(R.id.loading_view);

		headingText = (TextView) findViewById(R.id.windowHeading);
		View backButton = findViewById(R.id.back);
		stopButton = findViewById(R.id.stop);
		fullScreenButton = findViewById(R.id.full_screen);
		fullScreenButton.setOnClickListener(fullScreenClick);
		recordButton = (ImageButton) findViewById(R.id.ibRecordAudio);
		recordTimerText = (TextView) findViewById(R.id.tvAudioTimer);
		recordHintText = (TextView) findViewById(R.id.tvAudioRecordingInstruction);

		callBar = (FrameLayout) findViewById(R.id.flTapCall);

		// The timer fields start at zero. A start time of 0 tells the runnable to stamp the start
		// on its first tick.
		recordSeconds = 0;
		recordMinutes = 0;
		recordElapsedMillis = 0;
		recordStartTime = 0;

		timerHandler = new Handler();
		// Uses the wall clock instead of counting ticks, so timing slips between ticks do not add
		// up. For example, 125400 ms elapsed gives 125400 / 60000 = 2 minutes, and (125400 %
		// 60000) / 1000 = 5 seconds, shown as "02:05".
		timerRunnable = new Runnable() {

			@Override
			public void run() {
				if (recordStartTime == 0) {
					recordStartTime = System.currentTimeMillis();
				}

				recordElapsedMillis = System.currentTimeMillis() - recordStartTime;
				recordMinutes = (int) Math.floor(recordElapsedMillis / (1000 * 60));
				recordSeconds = (int) Math.floor((recordElapsedMillis % (1000 * 60)) / 1000);

				if (recordSeconds == 60) {
					recordMinutes++;
					recordSeconds = 0;
				}

				recordTimerText.setText(formatTwoDigits(recordMinutes) + ":" + formatTwoDigits(recordSeconds));
				// Set the timer to be repeated after 200 milliseconds.
				timerHandler.postDelayed(this, 200l);
			}
		};
		// Unlocks the orientation before stopping the stream, so the window can rotate back from
		// the forced landscape view.
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				stopScreenShareAndFinish();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSoftKeyboard();
				finish();
			}
		});
		Intent intent = getIntent();

		messages = new ArrayList<MessageItem>();
		jid = intent.getStringExtra("other_id");
		isGroup = intent.getBooleanExtra("isMUC", false);
		isHotlineAgent = intent.getBooleanExtra("isHotlineAgent", false);
		isHotlineStudent = intent.getBooleanExtra("isHotlineStudent", false);
		isBroadcasting = intent.getBooleanExtra("isBroadcasting", false);
		screenSharingId = intent.getStringExtra("screenSharingId");
		// Copied into a list because sendMessageWithAttachment and onResume work on
		// broadcastGroups.
		String[] broadcastGroupsArray = intent.getStringArrayExtra("broadcastGroups");
		boolean doStartScreensharing = intent.getBooleanExtra("doStartScreensharing", false);
		if (broadcastGroupsArray != null) {
			broadcastGroups = new ArrayList<String>();
			for (int i = 0; i < broadcastGroupsArray.length; ++i) {
				broadcastGroups.add(broadcastGroupsArray[i]);
			}
		}
		hotlineId = intent.getStringExtra("hotlineID");
		caseId = intent.getStringExtra("caseId");

		// The flags are read before the room lookup and before setXmppConnection, because both
		// depend on them.
		hotlineFlag = intent.getIntExtra("hotlineFlag", -1);
		Log.i("ChatWindowOnCreate", "isHotlineAgent is " + isHotlineAgent + " hotlineID is " + hotlineId + " caseId is " + caseId + " hotline_flag is " + hotlineFlag);
		if (isGroup) {
			mucRoom = HKBUService.getInstance().findRoom(jid);
		}
		// Both hotline roles load the same hotline record. Its name is used for the heading and
		// its caseTarget when a new case is created.
		if (isHotlineStudent) {
			hotlineInfo = HKBUService.getInstance().getHotline(hotlineId);
		}
		else if (isHotlineAgent) {
			hotlineInfo = HKBUService.getInstance().getHotline(hotlineId);
		}

		// In hotline modes this header button gets no click listener.
		View twoView = findViewById(R.id.buttonTwo);
		if (!isHotlineAgent && !isHotlineStudent) {
			if (isBroadcasting) {
				twoView.setOnClickListener(finishClick);
			}
			else if (isGroup) {
				twoView.setOnClickListener(groupDetailsClick);
			}
			else {
				twoView.setOnClickListener(profileClick);
			}
		}
		// Calls are hidden for broadcasts here and, further down, for groups whose type is not IM.
		View callButton = findViewById(R.id.callButton);
		if (isBroadcasting) {
			callButton.setVisibility(View.GONE);
		}
		else {
			callButton.setOnClickListener(callClick);
		}
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Called only after jid and the mode flags are set, since the stanza filter is built from
		// them.
		setXmppConnection(HKBUService.getXmppConnection());
		Log.i("XMPPClient", "mRecipient = " + jid);
		chatConfig = HKBUService.getInstance().getPermissions();
		emoticonButton = findViewById(R.id.emoticonShow);
		// The layout holds a styled emoji-capable field and a plain one. Only one is shown, and
		// sendText points at that one for the rest of the activity.
		EditText styledSendText = (EditText) findViewById(R.id.sendText);
		EditText plainSendText = (EditText) findViewById(R.id.sendTextPlain);
		if (chatConfig != null && chatConfig.isEmojiAllowed) {
			emoticonButton.setVisibility(View.VISIBLE);
			styledSendText.setVisibility(View.VISIBLE);
			plainSendText.setVisibility(View.GONE);
			sendText = styledSendText;
		}
		else {
			emoticonButton.setVisibility(View.GONE);
			styledSendText.setVisibility(View.GONE);
			plainSendText.setVisibility(View.VISIBLE);
			sendText = plainSendText;
		}

		sendText.addTextChangedListener(messageTextWatcher);
		sendText.setOnTouchListener(touchClearListener);
		Log.i("XMPPClient", "mSendText = " + sendText);
		chatDatabase = ChatDatabase.getInstance(this);
		messageList = (ListView) findViewById(R.id.listMessages);
		Log.i("XMPPClient", "mList = " + messageList);
		emoticonsContainer = findViewById(R.id.containerLayout);

		emoticonButton.setOnClickListener(emoticonShowClick);
		sendButton = (ImageView) findViewById(R.id.send);
		// Chooses one sender in this priority: broadcast, then hotline agent, then hotline
		// student, then plain chat. Resend in MessageOptionsListener follows the same order.
		if (isBroadcasting) {
			sendButton.setOnClickListener(agentSendClick);
		}
		else if (isHotlineAgent) {
			sendButton.setOnClickListener(hotlineSendClick);
		}
		else if (isHotlineStudent) {
			sendButton.setOnClickListener(studentSendClick);
		}
		else {
			sendButton.setOnClickListener(sendClick);
		}
		// The send button stays hidden until text is typed. The record button shows in its place.
		sendButton.setVisibility(View.GONE);

		recordButton.setVisibility(View.VISIBLE);
		recordButton.setOnTouchListener(recordTouchListener);

		fileButton = (ImageView) findViewById(R.id.file);
		fileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAttachmentDialog();
			}
		});

		// The file button is hidden only when permissions exist and forbid image transfer.
		if (chatConfig != null && !chatConfig.isFileTransferImageAllowed) {
			fileButton.setVisibility(View.GONE);
		}
		else {
			fileButton.setVisibility(View.VISIBLE);
		}

		sendLayout = findViewById(R.id.sendLayout);
		// Text input is hidden only when permissions exist and forbid text messages.
		if (chatConfig != null && !chatConfig.isTextMessageAllowed) {
			sendLayout.setVisibility(View.GONE);
		}
		else {
			sendLayout.setVisibility(View.VISIBLE);
		}

		messageList.setOnItemClickListener(this);
		messageList.setOnItemLongClickListener(this);
		rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		videoView = (SurfaceView) findViewById(R.id.vlcRenderingView);
		// Detects the soft keyboard from the gap between the root view height and the content
		// height. It also keeps the emoji panel in step with the keyboard and records the
		// keyboard's height for the panel.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean firstLayout = true;

			@Override
			public void onGlobalLayout() {
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

				Log.e("EmojiconsContainerLayout", "height is  " + heightDiff);
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				// A gap under 100 px is treated as no keyboard and re-arms the scroll-to-bottom
				// for the next time the keyboard opens.
				if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
					// Keyboard height is the root height minus the visible frame. With a 1920 px
					// root and a visible frame from 0 to 1100, this gives 820 px.
					int height = rootView.getRootView().getHeight() - (r.bottom - r.top);
					if (emoticonsVisible) {
						Log.e("EmojiconsContainerLayout", "hidden in observer, height is  " + height);

						emoticonsContainer.setVisibility(View.VISIBLE);

					}
					else {
						emoticonsContainer.setVisibility(View.GONE);
					}
					Log.e("EmojiconsContainerLayout", "height is  " + height);
					// The measurement is only kept between 100 px and three quarters of the root
					// height. The status bar is taken off, so 820 px with a 72 px bar gives a 748
					// px panel.
					if (height > 100 && height < rootView.getRootView().getHeight() * 3 / 4) {
						emoticonPanelHeight = height - StatusBarHelper.getStatusBarHeight(ChatWindow.this);
					}
					// Jumps to the newest message once each time the keyboard appears, so the last
					// message is not hidden behind it.
					if (firstLayout) {
						if (messageAdapter != null && messageList != null) {
							messageList.smoothScrollToPosition(messageAdapter.getCount() - 1);
							messageList.setSelection(messageAdapter.getCount() - 1);
						}
						firstLayout = false;
					}
				}
				else {
					firstLayout = true;
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		}

		// Profile refresh happens only for plain one-to-one chats and only when a server session
		// exists.
		if (!isGroup && !isHotlineAgent && !isHotlineStudent && !isBroadcasting && HKBUService.getInstance() != null && HKBUService.getInstance().session != null) {
			// fetch profile and nickname

			final String contactJid = jid;
			// The server is asked by local part in a one-item JSON array under "jids", and the
			// response object is keyed by that same local part.
			final String ssoId = JidUtils.getLocalPart(jid);
			ArrayList<String> ssoIds = new ArrayList<String>();
			ssoIds.add(ssoId);
			String jids = new JSONArray(ssoIds).toString();
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("jids", jids);
			// The fetched entry is merged into the stored vCard for this contact, or into a new
			// one, and saved. Parse errors are logged, and request errors are ignored.
			UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.GetUserInfo, parameters, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						JSONObject entry = response.getJSONObject(ssoId);
						VCardContact vCard = chatDatabase.getVCard(contactJid);
						if (vCard == null) {
							vCard = new VCardContact();
						}
						vCard.loadFromJson(entry, contactJid);
						chatDatabase.saveVCard(vCard);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new ApiCallbacks.ApiErrorListener() {
				@Override
				public void onError(ApiError error) {

				}
			});
			HKBUService.getInstance().session.addRequest(request);
		}

		// Full-screen state at start mirrors the current orientation: landscape counts as full
		// screen.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			fullScreenButton.setSelected(false);
		}
		else {
			fullScreenButton.setSelected(true);
		}
		buttonLayout = findViewById(R.id.buttonLayout);
		if (!screenSharingActive) {
			videoView.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
		}
		else {
			videoView.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
		}
		surfaceHolder = videoView.getHolder();
		surfaceHolder.addCallback(this);
		// Before the first layout pass the decor view can report zero size. layoutVideo then only
		// stores the values and returns.
		layoutVideo(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());

		// The session id from the extension is shown in the same accept dialog that incoming
		// requests use.
		if (doStartScreensharing && !screenSharingActive) {
			// start sharing
			ScreenSharingExtension extension = new ScreenSharingExtension(screenSharingId, ScreenSharingStates.SharingState.Streaming);
			startScreenShareRequest(jid, extension);
		}

		// Phones in portrait follow the sensor. Tablets, and any start in landscape, are held in
		// sensor landscape.
		if (!isTablet() && !fullScreenButton.isSelected()) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			setRequestedOrientation(requestedOrientation);
		}
		else {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			setRequestedOrientation(requestedOrientation);
		}

		// hide call button if not IM only
		if (mucRoom != null && mucRoom.groupType != ChatDatabase.GroupType.IM.getValue()) {
			callButton.setVisibility(View.GONE);
		}
		// In a public group the user does not belong to, the whole messaging area is hidden,
		// leaving the chat read-only.
		if (intent.getBooleanExtra("isPublicGroup", false) || (mucRoom != null && mucRoom.groupType == ChatDatabase.GroupType.Public.getValue())) {
			if (!isMemberOfPublicRoom()) {
				LinearLayout messagingLayout = (LinearLayout) findViewById(R.id.messagingLayout);
				messagingLayout.setVisibility(View.GONE);
			}
		}

		// One receiver with two filters. The single unregister in onDestroy removes both
		// registrations.
		registerReceiver(messageReceiver, new IntentFilter("com.welsanor.hkbu.broadcast.message.did.receive"));
		registerReceiver(messageReceiver, new IntentFilter("com.welsanor.hkbu.chat.log.did.fetch"));
		// Leave-room, delivery and receipt updates come through the local broadcast manager. The
		// attachment updates below are global broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver,
				new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));
		LocalBroadcastManager.getInstance(this).registerReceiver(deliveredReceiver,
				new IntentFilter("com.welsanor.hkbu.broadcast.message.is.delivered"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receivedByRemoteReceiver,
				new IntentFilter("com.welsanor.hkbu.broadcast.message.is.received.by.remote"));
		registerReceiver(attachmentProgressReceiver, new IntentFilter("attachmentUpdate"));
		registerReceiver(downloadStatusReceiver, new IntentFilter("attachmentDownloadFinished"));

		// A broadcast window starts with an empty list instead of loading history.
		if (!isBroadcasting) {
			new LoadMessagesTask().execute();
		}
	}

	public void returnToCall(View v) {
		LinphoneActivity.getInstance().showInCallScreen();
	}

	/**
	 * True when this room's address is listed among the service's public rooms. It is a linear
	 * scan that stops at the first match.
	 */
	private boolean isMemberOfPublicRoom() {
		if (HKBUService.getInstance().getPublicRooms() != null && HKBUService.getInstance().getPublicRooms().size() > 0) {
			for (ChatRoom room : HKBUService.getInstance().getPublicRooms()) {
				if (room.roomId.equals(jid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Elapsed time is only refreshed by timer ticks, and the clock starts at the first tick 200 ms
	 * after the press. So a hold needs to last about 800 ms before a tick sees more than 500 ms.
	 */
	private boolean isRecordingLongEnough() {
		return recordElapsedMillis > 500l;
	}

	/**
	 * Locks the record button for one second after each release. Ticks are ignored, and only the
	 * finish re-enables it.
	 */
	private void disableRecordButtonBriefly() {
		recordButton.setEnabled(false);
		new CountDownTimer(1000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				recordButton.setEnabled(true);
			}
		}.start();
	}

	/**
	 * The result comes back under request code 1234.
	 */
	void openFileChooser() {
		Intent chooserIntent = Intent.createChooser(FileIntentHelper.createFileIntent(), "Select a file");
		startActivityWithPermission(chooserIntent, 1234);
	}

	/**
	 * The chooser shows who will receive the pictures: the broadcast label, the group name, the
	 * hotline name or the contact name. Results come back under request code 4.
	 */
	private void openImageChooser() {
		Intent intent = new Intent(this, ImageChooserActivity.class);
		String receiver;
		if (isBroadcasting) {
			receiver = getResources().getString(R.string.broadcast_message);
		}
		else {
			if (isGroup && mucRoom != null) {
				receiver = TextFormatter.getGroupName(mucRoom);
			}
			else if (isHotlineStudent) {
				receiver = hotlineInfo.name;
			}
			else {
				receiver = TextFormatter.getContactName(jid);
			}
		}

		intent.putExtra("receiver", receiver);
		startActivityWithPermission(intent, 4);
	}

	Uri cameraImageUri;

	/**
	 * The camera writes to a file created in advance. Its URI is kept because the camera result
	 * may carry no data, and onActivityResult falls back to it.
	 */
	void captureImage() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = MediaStorage.createImageFile(0);
		cameraImageUri = Uri.fromFile(photoFile);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityWithPermission(takePictureIntent, 0);
	}

	/**
	 * Quality 0 asks the recorder for low quality. Nothing is started when no app can handle the
	 * capture.
	 */
	private void openVideoCapture() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			startActivityWithPermission(takeVideoIntent, 2);
		}
	}

	/**
	 * The activity starts only after the user confirms the data prompt. Declining starts nothing,
	 * and no result arrives.
	 */
	private void startActivityWithPermission(final Intent intent, final int requestCode) {
		NetworkUtils.showDataPrompt(this, false, new NetworkUtils.Callback() {
			@Override
			public void onConfirm() {
				startActivityForResult(intent, requestCode);
			}
		});
	}

	void hideSoftKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(sendText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Request codes: 1234 file chooser, 0 camera, 2 video capture, 4 image chooser, 101 group
	 * details. The first three share the single-file path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("XMPPClient", "in onActivityResult, request code is " + requestCode + " resultCode is " + resultCode);
		switch (requestCode) {
		case 1234:
		case 0:
		case 2:
			if (resultCode == RESULT_OK) {

				// The returned data URI is preferred, with the pre-made camera URI as fallback
				// when the result has none.
				String path = FilePathUtils.getPath(this, (data != null && data.getData() != null) ? data.getData() : cameraImageUri);
				Log.e("XMPPClient", "path is  " + path);
				if (path != null && FileIntentHelper.isValidFile(path)) {
					File file = new File(path);
					// The size limit defaults to 20 MB and is replaced by the user's server
					// setting when present. Whole megabytes are compared with integer division, so
					// a 20.9 MB file counts as 20 and passes, while a 25 MB file is refused.
					int size = 20;
					if (HKBUService.getInstance().userData != null && HKBUService.getInstance().userData.settings != null) {
						size = HKBUService.getInstance().userData.settings.expires;
					}
					if (file.length() / 1024 / 1024 > size) {
						Toast.makeText(ChatWindow.this, String.format("File too large (limited to %dmb)", size), Toast.LENGTH_LONG).show();
						return;
					}
					File fileToSend;
					// Files from the chooser and from video capture are copied into the app's own
					// folders first. A camera photo is already in its target file and is sent as
					// it is.
					if (requestCode == 1234 || requestCode == 2) {
						MediaStorage.getSentFilesDir();
						File targetDir;
						// The target folder follows the request or the MIME type: video folder,
						// images folder, or the general sent-files folder.
						if (requestCode == 2 || MediaStorage.getMimeType(file).contains("video/")) {
							targetDir = MediaStorage.getVideosDir();
						}
						else if (requestCode == 0 || MediaStorage.getMimeType(file).contains("image/")) {
							targetDir = MediaStorage.getImagesDir();
						}
						else {
							targetDir = MediaStorage.getSentFilesDir();
						}

						fileToSend = new File(targetDir, file.getName());
						int counter = 0;
						// When the name is taken, a numbered suffix is added until a free name is
						// found. If "clip.mp4" exists, "clip_01.mp4" is tried, then "clip_02.mp4".
						while (fileToSend.exists()) {
							String[] tokens = file.getName().split("\\.");
							String name = tokens[0];
							counter++;
							String newFileName = name + "_" + formatTwoDigits(counter) + "." + tokens[tokens.length - 1];
							fileToSend = new File(targetDir, newFileName);
						}

						MediaStorage.copyFile(file, fileToSend);
						Log.e("XMPPClient", "new path is  " + fileToSend.getPath());
					}
					else {
						fileToSend = file;
					}

					// Files saved under the images or videos folders are also registered with the
					// gallery.
					if (fileToSend.getAbsolutePath().contains("UChat Images") || fileToSend.getAbsolutePath().contains("UChat Videos")) {
						MediaStorage.addToGallery(this, fileToSend);
					}


					// Anything with an image MIME type, or with ".png" or ".jpg" in its path, is
					// uploaded with a thumbnail.
					if ((MediaStorage.getMimeTypeFromUrl(fileToSend.getPath()) != null && MediaStorage.getMimeTypeFromUrl(fileToSend.getPath()).startsWith("image/"))
							|| fileToSend.toString().contains(".png") || fileToSend.toString().contains(".jpg")) {
						sendFile(fileToSend, true, false);
					}
					else {
						sendFile(fileToSend, false, false);
					}
				}

			}
			break;
		case 101:
			// Result code 133123 from the group details screen closes this chat.
			if (resultCode == 133123) {
				finish();
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {
				// Each picked image is copied into the images folder, renamed the same way as
				// single files, added to the gallery and then uploaded with a thumbnail.
				ArrayList<String> images = data.getStringArrayListExtra("images");
				// copy into the images folder before sending
				File targetDir = MediaStorage.getImagesDir();
				ArrayList<File> files = new ArrayList<File>();
				for (String s : images) {
					File imgFile = new File(s);
					File newFile = new File(targetDir, imgFile.getName());
					int counter = 0;
					while (newFile.exists()) {
						String[] tokens = imgFile.getName().split("\\.");
						String name = tokens[0];
						counter++;
						String newFileName = name + "_" + formatTwoDigits(counter) + "." + tokens[tokens.length - 1];
						newFile = new File(targetDir, newFileName);
					}
					MediaStorage.copyFile(imgFile, newFile);
					MediaStorage.addToGallery(this, newFile);

					files.add(newFile);
				}
				sendFiles(files, true, false);
			}
			// The chooser's shared selection index is cleared whether or not the user confirmed.
			ImagePathIndex.getInstance().clear();
			break;
		default:
			break;
		}
		// Cleared after every result, so a later result cannot fall back to an old camera file.
		cameraImageUri = null;

	}

	/**
	 * Starts one upload task per file. The tasks run on their own, not one after another.
	 */
	private void sendFiles(ArrayList<File> files, boolean thumbnail, boolean persistent) {
		for (File f : files) {
			sendFile(f, thumbnail, persistent);
		}
	}

	/**
	 * The persistent flag becomes attachment type 1. Voice notes pass true, and the resend path
	 * checks for type 1. The thread pool lets several uploads run at the same time on newer
	 * platforms.
	 */
	private void sendFile(File inputFile, boolean thumbnail, boolean persistent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new FileUploadTask(inputFile, jid, xmppConnection, this, isGroup, isHotlineStudent, isHotlineAgent, mucRoom, persistent ? 1 : 0, thumbnail).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
		else {
			new FileUploadTask(inputFile, jid, xmppConnection, this, isGroup, isHotlineStudent, isHotlineAgent, mucRoom, persistent ? 1 : 0, thumbnail).execute();
		}
	}

	/**
	 * Sends one copy to each broadcast group and returns the MessageItem of the last one, or null
	 * when there are no broadcast groups.
	 */
	public MessageItem sendMessageWithAttachment(final Message message, AttachmentExtension fileAttachment) {
		if (ValueChecks.hasItems(broadcastGroups)) {
			MessageItem msg = null;
			// One timestamp is shared by every group's copy.
			Date date = new Date(System.currentTimeMillis());
			for (int idx = 0; idx < broadcastGroups.size(); ++idx) {
				String remote = broadcastGroups.get(idx);
				// Each group gets its own copy: a sent stanza is written out later, on the
				// connection's writer thread.
				final Message groupMessage = new Message(message);
				// A group not found in the service's room list is joined briefly on a background
				// thread, with no history and a two-minute timeout. The message is sent, and the
				// room is left again. A failed join is logged, and the send is still attempted.
				ChatRoom room = HKBUService.getInstance().findRoom(remote);
				if (room == null) {
					// The id is made on the calling thread, so the returned row and the packet
					// sent later carry the same id.
					final String uniqueMessageId = HKBUService.generateMessageId();
					final String groupJid = remote;
					new Thread(new Runnable() {
						@Override
						public void run() {
							MultiUserChat muc = MultiUserChatManager.getInstanceFor(xmppConnection).getMultiUserChat(groupJid);
							DiscussionHistory history = new DiscussionHistory();
							history.setMaxChars(0); // Zero messages will be received
							try {
								muc.join(HKBUService.getFullJidWithResource(), null, history, 1000 * 60 * 2);
							}
							catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | SmackException.NotConnectedException e) {
								e.printStackTrace();
							}
							groupMessage.setTo(groupJid);
							groupMessage.setType(Message.Type.groupchat);
							groupMessage.setPacketID(uniqueMessageId);
							PresenceManager.getInstance(ChatWindow.this).sendMessage(groupMessage);
							try {
								muc.leave();
							}
							catch (SmackException.NotConnectedException e) {
								e.printStackTrace();
							}
						}
					}).start();
					// Rows for groups that were joined only for this send are not saved to the
					// database. Only the branch below saves.
					msg = new MessageItem(uniqueMessageId, false, groupJid, date, message.getBody());
					msg.seen = true;
					msg.fileAttachment = fileAttachment;
				}
				else {
					groupMessage.setTo(room.roomId);
					groupMessage.setType(Message.Type.groupchat);
					final String uniqueMessageId = HKBUService.generateMessageId();
					groupMessage.setPacketID(uniqueMessageId);
					PresenceManager.getInstance(this).sendMessage(groupMessage);
					msg = new MessageItem(uniqueMessageId, false, room.roomId, date, message.getBody());
					msg.seen = true;
					msg.fileAttachment = fileAttachment;
					chatDatabase.saveMessage(msg);
				}
			}
			return msg;
		}
		else {
			return null;
		}
	}

	/**
	 * A flag of 0, or no known agent, means no case is open yet, so a new case is created through
	 * CreateHotlineCaseTask addressed to the hotline's caseTarget. Otherwise the message goes
	 * straight to the agent with a receipt request, followed by a self-addressed copy marked with
	 * the recipient.
	 */
	public void sendHotlineMessage(String uniqueMessageID, HotlineExtension hotlineExtension, String recipient) {
		Log.e("ChatWindowHotlineStudentSendOnClick", "flag is " + hotlineExtension.flag + " recipient " + recipient);

		if (hotlineExtension.flag != 0 && !ValueChecks.isEmpty(recipient)) {
			Message message = new Message(recipient, Message.Type.chat);
			message.setPacketID(uniqueMessageID);
			message.addExtension(hotlineExtension);
			DeliveryReceiptManager.addDeliveryReceiptRequest(message);
			PresenceManager.getInstance(this).sendMessage(message);
			Message localMessage = new Message(HKBUService.getBareJid(), Message.Type.chat);
			localMessage.addExtension(hotlineExtension);
			localMessage.addExtension(new OutgoingExtension(recipient));
			PresenceManager.getInstance(this).sendMessage(localMessage);
		}
		else {
			CreateHotlineCaseTask task = new CreateHotlineCaseTask(hotlineInfo.caseTarget, HKBUService.getBareJid(), xmppConnection, hotlineId, hotlineExtension);
			task.execute();
		}

	}

	/**
	 * Always overwrites flag with 2 and sets caseId before sending, so values set by the caller
	 * for these two fields do not survive. A copy with an OutgoingExtension goes to the value from
	 * HKBUService.getBareJid().
	 */
	public void sendHotlineExtension(HotlineExtension hotlineExtension) {
		hotlineExtension.flag = 2;
		hotlineExtension.caseId = HKBUService.getBareJid();
		// Sent to the student with no delivery receipt request, unlike the plain and student
		// sends.
		Message message = new Message(jid, Message.Type.chat);
		message.addExtension(hotlineExtension);
		PresenceManager.getInstance(this).sendMessage(message);
		Message localMessage = new Message(HKBUService.getBareJid(), Message.Type.chat);
		localMessage.addExtension(hotlineExtension);
		localMessage.addExtension(new OutgoingExtension(jid));
		PresenceManager.getInstance(this).sendMessage(localMessage);

	}

	public XMPPConnection getXmppConnection() {
		return xmppConnection;
	}

	/**
	 * Shows or hides the loading indicator.
	 */
	public void setLoading(boolean loading) {
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stores the connection every time, but installs a listener only outside broadcast mode and
	 * when the connection is not null.
	 */
	public void setXmppConnection(XMPPConnection mConnection) {
		this.xmppConnection = mConnection;

		if (!isBroadcasting && mConnection != null) {
			AbstractListFilter filter;
			if (isHotlineAgent) {
				// An agent sees stanzas for this hotline and this student. A student sees stanzas
				// for the hotline alone.
				filter = new AndFilter(new HotlineFilter(hotlineId, jid), MessageTypeFilter.NORMAL_OR_CHAT);
			}
			else if (isHotlineStudent) {
				filter = new AndFilter(new HotlineFilter(hotlineId), MessageTypeFilter.NORMAL_OR_CHAT);
			}
			else {
				// The second argument makes the sender match ignore the resource part, so any
				// device of the partner matches.
				filter = new AndFilter(new FromMatchesFilter(jid, true), isGroup ? MessageTypeFilter.GROUPCHAT : MessageTypeFilter.CHAT);
			}

			// Except for students, normal-type stanzas from the partner are also accepted.
			if (!isHotlineStudent) {
				filter = new OrFilter(filter, new AndFilter(new FromMatchesFilter(jid, true), MessageTypeFilter.NORMAL));
			}

			// Removing the previous listener first means repeated calls never stack listeners on
			// the connection.
			if (packetListener != null) {
				mConnection.removeAsyncStanzaListener(packetListener);
			}

			// Rooms use the incoming message listener. Other chats use the chat window listener.
			packetListener = isGroup ? new IncomingMessageListener(this, this) : new ChatWindowPacketListener(this);
			mConnection.addAsyncStanzaListener(packetListener, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseVlc();
		releaseMediaPlayer();
		hideSoftKeyboard();
		// onCreate also registered the two global attachment receivers, which are unregistered
		// below with the others.
		if (xmppConnection != null && packetListener != null) {
			// remove packet listener again, just in case it and chat-window
			// stays referenced
			xmppConnection.removePacketListener(packetListener);
		}
		unregisterReceiver(messageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveredReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receivedByRemoteReceiver);
		unregisterReceiver(attachmentProgressReceiver);
		unregisterReceiver(downloadStatusReceiver);
	}

	@Override
	protected void onPause() {
		// Media is released when the screen leaves the foreground, so audio and video do not play
		// in the background. The application-wide current-chat name and active flag that onResume
		// sets are cleared here.
		releaseMediaPlayer();
		releaseVlc();
		((BuApplication) getApplication()).setUsername("");
		BuApplication.clearActive();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A sign-out in progress closes the window as soon as it returns.
		if (LinphoneActivity.signingOut) {
			finish();
		}

		// The return-to-call bar shows only while the Linphone core has at least one call.
		LinphoneCore lc = LinphoneManager.getCore();
		if (lc != null && lc.getCalls().length > 0) {
			callBar.setVisibility(View.VISIBLE);
		}
		else {
			callBar.setVisibility(View.GONE);
		}


		BuApplication.setActive();
		hideSoftKeyboard();
		updateHeading();
		refreshMessages();

		// The application is told which chat is open: the first broadcast group, or this window's
		// address.
		if (isBroadcasting) {
			((BuApplication) getApplication()).setUsername(broadcastGroups.get(0));
		}
		else {
			((BuApplication) getApplication()).setUsername(jid);
		}
		updateSendLayoutVisibility();
	}

	/**
	 * For groups outside broadcast mode, input is allowed only while the user's own bare address
	 * is among the room participants that have a vCard. A room that can no longer be found hides
	 * the input.
	 */
	private void updateSendLayoutVisibility() {
		if (!isBroadcasting && isGroup) {
			mucRoom = HKBUService.getInstance().findRoom(jid);
			boolean isMember = false;
			if (mucRoom != null) {
				for (VCardContact cm : mucRoom.participants) {
					if (cm.vcard != null && HKBUService.getBareJid().equals(cm.vcard.getJabberId())) {
						isMember = true;
						break;
					}
				}
			}
			if (!isMember) {
				hideSendLayout();
			}
			else {
				showSendLayout();
			}
		}
	}

	/**
	 * Safe to call from any thread in the sense that the work is posted to the main-thread handler
	 * and runs there.
	 */
	public void refreshMessages() {
		handler.post(new RefreshMessagesRunnable());
	}

	/**
	 * A message not yet flagged seen is flagged and saved before the row is added.
	 */
	public void addMessageToList(MessageItem msg) {
		if (!msg.seen) {
			msg.seen = true;
			chatDatabase.updateMessage(msg);
		}
		handler.post(new RefreshMessagesRunnable(msg));
	}

	public void refreshMessagesList(boolean scrollDown) {
		handler.post(new RefreshMessagesRunnable(scrollDown));
	}

	/**
	 * Applies one list update on the main thread. It can add a single new row, refresh what is
	 * shown, or create the adapter over messages the first time. After that it jumps to the bottom
	 * if asked and rechecks group membership.
	 */
	class RefreshMessagesRunnable implements Runnable {
		MessageItem message = null;
		/**
		 * The no-argument and single-message forms scroll to the bottom. Only the boolean form can
		 * turn scrolling off.
		 */
		boolean scrollToBottom = true;

		RefreshMessagesRunnable(MessageItem message) {
			this.message = message;
		}

		RefreshMessagesRunnable() {
		}

		RefreshMessagesRunnable(boolean scrollToBottom) {
			this.scrollToBottom = scrollToBottom;
		}

		@Override
		public void run() {
			if (messageAdapter != null) {
				if (message != null) {
					messageAdapter.addMessage(message);
				}
				else {
					messageAdapter.notifyDataSetChanged();
				}
			}
			else {
				// Before any adapter exists, a new row goes straight into messages, and the
				// adapter is then built over that list.
				if (message != null) {
					messages.add(message);
				}
				messageAdapter = new MessageListAdapter(ChatWindow.this, messages);
				messageList.setAdapter(messageAdapter);
			}
			if (scrollToBottom) {
				messageList.setSelection(messageAdapter.getCount() - 1);
			}
			updateSendLayoutVisibility();
		}
	}

	// shows a dialog with the given title and an OK button
	private void showMessageDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/*
	 * Call Section Starts
	 */
	View.OnClickListener callClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NetworkUtils.showDataPrompt(ChatWindow.this, true, new NetworkUtils.Callback() {
				@Override
				public void onConfirm() {
					startCall();
				}
			});
		}
	};

	/**
	 * Offers entry 0 of the options array when calls are allowed. Entry 1 is offered only in
	 * one-to-one chats with video calls allowed and the video preference on (default true). With no
	 * chatConfig both are allowed, as the file button and input area are. Groups get the dialog at
	 * once; one-to-one chats first ask the server for a SIP number.
	 */
	private void showCallOptions() {
		final ArrayList<String> options = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.one_to_one_chat_list_options)));
		final ArrayList<String> shownOptions = new ArrayList<String>();
		if (chatConfig == null || chatConfig.isCallAllowed) {
			shownOptions.add(options.get(0));
		}
		boolean videoInCallEnabled = PreferenceManager.getDefaultSharedPreferences(ChatWindow.this).getBoolean(
				getString(R.string.settings_enable_video_in_call), true);
		if ((chatConfig == null || chatConfig.isVideoCallAllowed) && videoInCallEnabled && !isGroup && (isGroup && chatConfig.isVideoConferenceAllowed || !isGroup)) {
			shownOptions.add(options.get(1));
		}
		if (isGroup) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(shownOptions.toArray(new String[shownOptions.size()]), new CallOptionsListener(shownOptions));
			builder.create().show();
		}
		else {
			// The spinner stays visible until the server answers or fails.
			progressLayout.setVisibility(View.VISIBLE);
			sipTelNo = null;
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("ssoid", JidUtils.getLocalPart(jid));
			UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.CheckSipTelNo, parameters, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					progressLayout.setVisibility(View.GONE);
					String dialogMessage = null;
					try {
						boolean result = response.getBoolean("success");
						if (result == true) {
							String telNo = response.getString("sip_tel_no");
							// A non-empty number adds the phone option (entry 2) to the dialog. An
							// empty number still shows the dialog, but without that option.
							if (telNo != null && telNo.length() > 0) {
								// has SipTelNo
								sipTelNo = telNo;
								shownOptions.add(options.get(2));
								AlertDialog.Builder builder = new AlertDialog.Builder(ChatWindow.this);
								builder.setItems(shownOptions.toArray(new String[shownOptions.size()]), new CallOptionsListener(shownOptions));
								builder.create().show();
							}
							else {
								String sipTelNoIfAny = response.getString("sip_tel_no");
								if (sipTelNoIfAny != null) {
									// empty tel no, no sip-tel-no
									AlertDialog.Builder builder = new AlertDialog.Builder(ChatWindow.this);
									builder.setItems(shownOptions.toArray(new String[shownOptions.size()]), new CallOptionsListener(shownOptions));
									builder.create().show();
								}
								else {
									// dialog for error
									dialogMessage = "Invalid response";
									showMessageDialog(dialogMessage);
								}
							}
						}
						else {
							// A response whose success field is false ends in a "Call failed."
							// dialog.
							dialogMessage = "Call failed.";
							showMessageDialog(dialogMessage);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						dialogMessage = "Invalid response";
						showMessageDialog(dialogMessage);
					}
				}
			}, new ApiCallbacks.ApiErrorListener() {
				@Override
				public void onError(ApiError error) {
					progressLayout.setVisibility(View.GONE);
					// dialog for error
					AppLogger.error("ChatWindow", "Error: " + error.getMessage());
					String dialogMessage = "Call failed. Please try again later";
					showMessageDialog(dialogMessage);
				}
			});
			HKBUService.getInstance().session.addRequest(request);
		}
	}

	/**
	 * Group calls first ask the server whether a conference is allowed for this group's local
	 * part. A refusal reports the member limit the server returns. One-to-one chats go straight to
	 * the options.
	 */
	private void startCall() {
		if (isGroup) {
			progressLayout.setVisibility(View.VISIBLE);
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("group_name", JidUtils.getLocalPart(jid));
			parameters.put("check", "conference");
			UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.CheckGroupAction, parameters, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					progressLayout.setVisibility(View.GONE);
					String dialogMessage = null;
					try {
						if (response.getBoolean("success") && response.getBoolean("allow")) {
							showCallOptions();
						}
						else if (response.getBoolean("success") && !response.getBoolean("allow")) {
							// For example, a server limit of 10 produces a message naming 10 as
							// the member maximum.
							int max = response.getInt("max");
							dialogMessage = "Group conference call failed because of too many group members. (No more than " + max + ")";
							showMessageDialog(dialogMessage);
						}
						else {
							dialogMessage = "Invalid response";
							showMessageDialog(dialogMessage);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						dialogMessage = "Invalid response";
						showMessageDialog(dialogMessage);
					}
				}
			}, new ApiCallbacks.ApiErrorListener() {
				@Override
				public void onError(ApiError error) {
					progressLayout.setVisibility(View.GONE);
					// dialog for error
					AppLogger.error("ChatWindow", "Error: " + error.getMessage());
					String dialogMessage = "Call failed. Please try again later";
					showMessageDialog(dialogMessage);
				}
			});
			HKBUService.getInstance().session.addRequest(request);
		}
		else {
			showCallOptions();
		}
	}

	/**
	 * Holds the list that was actually shown. Labels are compared with chatOptions because hidden
	 * entries shift the positions: with calls disallowed, the dialog is video then phone, so
	 * position 0 means option 1.
	 */
	class CallOptionsListener implements DialogInterface.OnClickListener {
		ArrayList<String> options;

		public CallOptionsListener(ArrayList<String> options) {
			this.options = options;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!isGroup) {
				// The phone option dials the SIP number directly when Linphone is registered,
				// showing the contact's nickname if known. Otherwise an account is acquired first
				// through AcquireAccountTask.
				if (options.get(which).equals(chatOptions.get(2))) {
					// phone call with sip tel no
					if (sipTelNo == null) {
						Log.e("ChatWindow", "Empty mPhoneCallSipTelNo");
					}
					else if (LinphoneManager.isRegistered()) {
						AddressText mAddress = new AddressText(ChatWindow.this, null);
						mAddress.setText(sipTelNo);
						VCardContact vcard = ChatDatabase.getInstance(ChatWindow.this).getVCard(jid);
						if (vcard != null && vcard.getVcard().getNickName() != null) {
							mAddress.setDisplayedName(vcard.getVcard().getNickName());
						}
						else {
							mAddress.setDisplayedName(sipTelNo);
						}
						LinphoneManager.getInstance().placeCallWithOptions(mAddress, false, true);
					}
					else {
						VCardContact vcard = ChatDatabase.getInstance(ChatWindow.this).getVCard(jid);
						String contactName;
						if (vcard != null && vcard.getVcard().getNickName() != null) {
							contactName = vcard.getVcard().getNickName();
						}
						else {
							contactName = sipTelNo;
						}
						AcquireAccountTask task = new AcquireAccountTask(contactName, sipTelNo, false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						}
						else {
							task.execute();
						}
					}
				}
				else {
					// Without a SIP number, other options start an XMPP call. With one, they go
					// over SIP to an address prefixed "IMCallExtension-".
					if (sipTelNo == null) {
						// no sip tel no, use xmpp
						startCallOfType(options, which);
					}
					else {
						// has sip tel no but call options are not tel calls
						String to = "IMCallExtension-" + sipTelNo;
						if (LinphoneManager.isRegistered()) {
							AddressText mAddress = new AddressText(ChatWindow.this, null);
							mAddress.setText(to);
							VCardContact vcard = ChatDatabase.getInstance(ChatWindow.this).getVCard(jid);
							if (vcard != null && vcard.getVcard().getNickName() != null) {
								mAddress.setDisplayedName(vcard.getVcard().getNickName());
							}
							else {
								mAddress.setDisplayedName(sipTelNo);
							}
							LinphoneManager.getInstance().placeCallWithOptions(mAddress, false, true);
						}
						else {
							String optionsSelected = options.get(which);
							// Index of the chosen label in the full option list, or 0 if no label
							// matches.
							int optionIndex = 0;
							for (int i = 0; i < chatOptions.size(); ++i) {
								if (optionsSelected.equals(chatOptions.get(i))) {
									optionIndex = i;
									break;
								}
							}
							VCardContact vcard = ChatDatabase.getInstance(ChatWindow.this).getVCard(jid);
							String contactName;
							if (vcard != null && vcard.getVcard().getNickName() != null) {
								contactName = vcard.getVcard().getNickName();
							}
							else {
								contactName = sipTelNo;
							}
							AcquireAccountTask task = new AcquireAccountTask(contactName, to, optionIndex + 1 == 0);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							}
							else {
								task.execute();
							}
						}
					}
				}
			}
			else {
				startCallOfType(options, which);
			}
		}
	}

	/**
	 * Maps the shown label back to its index in the full list, or keeps the position if no label
	 * matches. Options 0 and 1 open the outgoing call screen with ctype 1 or 2. Any other index
	 * does nothing.
	 */
	private void startCallOfType(ArrayList<String> options, int which) {
		int index = which;
		String optionSelected = options.get(which);
		for (int i = 0; i < chatOptions.size(); ++i) {
			if (optionSelected.equals(chatOptions.get(i))) {
				index = i;
				break;
			}
		}
		switch (index) {
		case 0:
		case 1:
			Intent i = new Intent(ChatWindow.this, isGroup ? XMPPOutgoingConferenceCallActivity.class : XMPPOutgoingCallActivity.class);
			i.putExtra("caller", jid);
			i.putExtra("ctype", index + 1);

			startActivityForResult(i, 23432);
			break;
		}
	}

	/*
	 * Call Section Ends
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the emoji panel first. Only with the panel closed does it hide the keyboard
		// and leave. The key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (emoticonsContainer.getVisibility() == View.VISIBLE) {
				Log.e("EmojiconsContainerLayout", "hidden in onKeyDown");
				emoticonsContainer.setVisibility(View.GONE);
				emoticonsVisible = false;
			}
			else {
				hideSoftKeyboard();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(sendText);
	}

	@Override
	public void onEmojiconSelected(Emojicon emojicon) {
		EmojiconsFragment.input(sendText, emojicon);
	}

	/**
	 * Falls back to the adapter already set on the list when the field has not been filled.
	 */
	private MessageListAdapter getMessageAdapter() {
		if (messageAdapter == null) {
			messageAdapter = (MessageListAdapter) messageList.getAdapter();
		}
		return messageAdapter;
	}

	/**
	 * Only a row currently on screen is updated, because the child view index is the list position
	 * minus the first visible position. For example, with position 10 first on screen, message
	 * position 13 is child 3. An id missing from the position map falls back to position 0.
	 */
	public void updateAttachmentProgress(String messageId, int progress) {

		if (messageAdapter != null) {
			int messageIndex = 0;
			if (getMessageAdapter().getPositionMap().containsKey(messageId)) {
				messageIndex = getMessageAdapter().getPositionMap().get(messageId);
			}

			int firstVisible = messageList.getFirstVisiblePosition();
			int lastVisible = messageList.getLastVisiblePosition();
			if (messageIndex >= firstVisible && messageIndex <= lastVisible) {

				int viewIndex = messageIndex - firstVisible;

				View rowView = messageList.getChildAt(viewIndex);

				LinearLayout llProgress = (LinearLayout) rowView.findViewById(R.id.llProgress);
				llProgress.setVisibility(View.VISIBLE);

				ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.pbFileProgress);

				pb.setProgress(progress);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setAudioWaveAnimating(String messageId, boolean animating) {
		if (messageList == null || messageAdapter == null) {
			return;
		}

		int messageIndex = 0;
		if (messageAdapter.getPositionMap().containsKey(messageId)) {
			messageIndex = messageAdapter.getPositionMap().get(messageId);
		}

		int firstVisible = messageList.getFirstVisiblePosition();
		int lastVisible = messageList.getLastVisiblePosition();
		if (messageIndex >= firstVisible && messageIndex <= lastVisible) {

			int viewIndex = messageIndex - firstVisible;

			View rowView = messageList.getChildAt(viewIndex);

			ImageView ivWave = (ImageView) rowView.findViewById(R.id.ivAudioWave);
			ImageView ivFilePicture = (ImageView) rowView.findViewById(R.id.ivFilePicture);

			if (ivFilePicture != null) {
				Drawable imageDrawable = getResources().getDrawable(animating ? R.drawable.ic_action_stop : R.drawable.ic_action_play);
				ivFilePicture.setImageDrawable(imageDrawable);
			}

			Drawable drawable = getResources().getDrawable(R.drawable.audio_wave_src);
			ivWave.setBackgroundDrawable(drawable);
			// The background was just set from the animated wave resource, so it can be cast and
			// driven as a frame animation.
			AnimationDrawable animation = (AnimationDrawable) ivWave.getBackground();
			if (animating) {
				animation.start();
			}
			else {
				animation.stop();
				ivWave.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_audio_wave_three));
			}
		}
	}

	/**
	 * Position in messages of the clip now playing, or -1 when nothing plays.
	 */
	private int playingIndex = -1;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// The clicked position is used directly as an index into messages, so the list rows must
		// stay in the same order as that list.
		MessageItem msg = messages.get(index);

		if (msg != null && msg.fileAttachment != null) {

			// Resolution order: a local file that exists, then a stored local copy, then an upload
			// or download in progress, and finally a new download.
			if (msg.fileAttachment.file != null && msg.fileAttachment.file.exists()) {
				if (msg.isDownloaded()) {
					// A row's isRead flag marks it as the clip now playing, so clicking a playing
					// clip stops it and any other click starts playback.
					if (mediaPlayer != null && mediaPlayer.isPlaying() && msg.isRead) {
						mediaPlayer.stop();
						releaseMediaPlayer();
						msg.isRead = false;
						setAudioWaveAnimating(msg.messageId, false);
						playingIndex = -1;
					}
					else {
						playAudioMessage(msg, index);
					}
				}
				else {
					// Other files open in any app that can view their stored type. If no viewer
					// exists, a toast is shown.
					try {
						Intent locateFile = new Intent(android.content.Intent.ACTION_VIEW);
						locateFile.setDataAndType(Uri.parse("file://" + msg.fileAttachment.file.getAbsolutePath()), msg.fileAttachment.fileType);
						startActivity(locateFile);
					}
					catch (Throwable t) {
						Toast.makeText(this, getString(R.string.no_compatible_viewer), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (msg.fileAttachment.localFile != null && msg.fileAttachment.localFile.exists()) {
				try {
					Intent locateFile = new Intent(android.content.Intent.ACTION_VIEW);
					locateFile.setDataAndType(Uri.parse("file://" + msg.fileAttachment.localFile.getAbsolutePath()), msg.fileAttachment.fileType);
					startActivity(locateFile);
				}
				catch (Throwable t) {
					Toast.makeText(this, getString(R.string.no_compatible_viewer), Toast.LENGTH_LONG).show();
				}
			}
			else if (msg.fileAttachment.downloading) {
				Toast.makeText(this, "The file is not finished uploading/downloading yet", Toast.LENGTH_LONG).show();
			}
			else {
				// The download starts only after the user accepts the data prompt.
				final FileDownloadTask task = new FileDownloadTask(msg, getXmppConnection(), this, true);
				NetworkUtils.showDataPrompt(this, false, new NetworkUtils.Callback() {
					@Override
					public void onConfirm() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else {
							task.execute();
						}
					}
				});
			}
		}
	}

	private MediaPlayer mediaPlayer;

	private void playAudioMessage(final MessageItem message, final int index) {
		// Resets the row of any clip already playing before starting the new one, so only one wave
		// animates at a time.
		if (playingIndex != -1) {
			messages.get(playingIndex).isRead = false;
			setAudioWaveAnimating(messages.get(playingIndex).messageId, false);
			playingIndex = -1;
		}

		releaseMediaPlayer();

		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(message.fileAttachment.file.getPath());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Synchronous prepare on the calling thread, which is fine for local files.
			mediaPlayer.prepare();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Completion and error both release the player and reset the row's playing state and
		// animation.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				releaseMediaPlayer();
				message.isRead = false;
				setAudioWaveAnimating(message.messageId, false);
				playingIndex = -1;
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				releaseMediaPlayer();
				message.isRead = false;
				setAudioWaveAnimating(message.messageId, false);
				playingIndex = -1;
				return false;
			}
		});
		mediaPlayer.start();
		message.isRead = true;
		setAudioWaveAnimating(message.messageId, true);
		playingIndex = index;
	}

	/**
	 * Resets and releases the player and then drops it, so calling this again does nothing.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Lets code off the main thread close the window through the handler.
	 */
	public void finishLater() {
		handler.post(finishRunnable);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		MessageItem msg = messages.get(index);
		// Rows with a special attachment, such as screen-sharing records, get no menu, and the
		// long press is not consumed. Text rows get message options, and file rows get delete and
		// resend options.
		if (msg.attachment != null) {
			return false;
		}
		if (msg.fileAttachment == null) {
			showMessageOptions(msg);
			return true;
		}
		else {
			showResendOptions(msg);
			return true;
		}
	}
	public void showMessageOptions(MessageItem message) {
		// Outgoing messages can be resent unless the chat is a public group the user has not
		// joined. In that case, and for every incoming message, the menu without resend is used.
		if (!message.incoming) {
			if (!getIntent().getBooleanExtra("isPublicGroup", false) && (mucRoom == null || mucRoom.groupType != ChatDatabase.GroupType.Public.getValue())) {
				new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.message_resend_options), new MessageOptionsListener(message)).create().show();
			}
			else {
				if (!isMemberOfPublicRoom()) {
					new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.message_options), new MessageOptionsListener(message)).create().show();
				}
				else {
					new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.message_resend_options), new MessageOptionsListener(message)).create().show();
				}
			}
		}
		else {
			new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.message_options), new MessageOptionsListener(message)).create().show();
		}
	}

	/**
	 * Menu positions: 0 copies the text, 1 deletes, 2 resends. Resend puts the text back into the
	 * input and runs the same send listener chosen in onCreate, so a new message with a new id is
	 * created.
	 */
	class MessageOptionsListener implements DialogInterface.OnClickListener {
		MessageItem message;

		MessageOptionsListener(MessageItem message) {
			this.message = message;
		}

		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(message.body);
				break;
			case 1:
				// delete
				deleteMessage(message);
				break;
			case 2:
				// resend
				sendText.setText(message.body);
				View sendButton = findViewById(R.id.send);
				if (isBroadcasting) {
					agentSendClick.onClick(sendButton);
				}
				else if (isHotlineAgent) {
					hotlineSendClick.onClick(sendButton);
				}
				else if (isHotlineStudent) {
					studentSendClick.onClick(sendButton);
				}
				else {
					sendClick.onClick(sendButton);
				}
				break;
			}
		}
	}

	public void showResendOptions(MessageItem message) {
		// Resend is offered only for outgoing file messages whose status is Failed. Every other
		// row gets delete only.
		if (message.incoming || message.getStatus() != MessageItem.Status.Failed.getCode())
			new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.delete_options), new ResendOptionsListener(message)).create().show();
		else
			new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.resend_options), new ResendOptionsListener(message)).create().show();
	}

	/**
	 * Position 0 deletes. Position 1 uploads the file again with its stored thumbnail and
	 * persistent settings, or sends the text through the plain sendClick path whatever the mode.
	 */
	class ResendOptionsListener implements DialogInterface.OnClickListener {
		MessageItem message;

		ResendOptionsListener(MessageItem message) {
			this.message = message;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// delete
				deleteMessage(message);
				break;
			case 1:
				// resend
				if (message.fileAttachment != null) {
					File file = message.fileAttachment.file;
					sendFile(file, message.fileAttachment.thumbnail, message.fileAttachment.attachmentType == 1);
				}
				else {
					sendText.setText(message.body);
					sendClick.onClick(findViewById(R.id.send));
				}
				break;
			}
		}
	}

	/**
	 * Positions: 0 any file, 1 pictures, 2 camera photo, 3 video capture.
	 */
	public void showAttachmentDialog() {
		new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.attachment_options), new AttachmentOptionsListener()).create().show();
	}

	class AttachmentOptionsListener implements DialogInterface.OnClickListener {
		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case 0:
				openFileChooser();
				break;
			case 1:
				openImageChooser();
				break;
			case 2:
				captureImage();
				break;
			case 3:
				openVideoCapture();
				break;
			}
		}

	}

	// delete a chat message
	private void deleteMessage(final MessageItem message) {
		// File messages first ask, with a checkbox that starts ticked, whether to also delete the
		// file. The downloaded file is preferred over the local copy. Text messages are deleted
		// without a prompt, and a failed delete shows nothing.
		if (message.fileAttachment != null) {
			// show alert dialog with checkbox to delete file
			View layout = getLayoutInflater().inflate(R.layout.dialog_delete_message, null);

			final CheckBox deleteFile = (CheckBox) layout.findViewById(R.id.cbDeleteFile);
			deleteFile.setChecked(true);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setView(layout);

			builder.setTitle("Deleting Message");

			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (deleteFile.isChecked()) {
						if (message.fileAttachment.file != null) {
							// A file in the videos folder is removed from the gallery before it is
							// deleted.
							if (message.fileAttachment.file.getPath().contains("UChat Videos")) {
								MediaStorage.deleteFromGallery(ChatWindow.this, message.fileAttachment.file);
							}
							message.fileAttachment.file.delete();

						}
						else if (message.fileAttachment.localFile != null) {
							MediaStorage.deleteFromGallery(ChatWindow.this, message.fileAttachment.localFile);
							message.fileAttachment.localFile.delete();
						}
					}

					ChatDatabase db = ChatDatabase.getInstance(getApplicationContext());
					boolean result = db.deleteMessage(message.messageId);

					// The row leaves the list only when the database delete succeeds.
					if (result) {
						// db delete was successful
						messages.remove(message);
						getMessageAdapter().setMessages(messages);
						refreshMessages();
					}
					else {
						// error occured
						Toast.makeText(ChatWindow.this, "Error deleting message. Please try again.", Toast.LENGTH_LONG).show();
					}

					dialog.dismiss();
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.show();
		}
		else {
			ChatDatabase db = ChatDatabase.getInstance(this);
			boolean result = db.deleteMessage(message.messageId);

			if (result) {
				messages.remove(message);
				getMessageAdapter().setMessages(messages);
				refreshMessages();
			}
		}
	}

	public void hideSendLayout() {
		sendLayout.setVisibility(View.GONE);
	}

	public void showSendLayout() {
		sendLayout.setVisibility(View.VISIBLE);
	}

	public void updateHeading() {
		// Heading priority: broadcast label, then the group name once the room is known, then the
		// hotline name for students. Everything else, including agents, shows the contact name for
		// jid.
		if (isBroadcasting)
			headingText.setText(R.string.broadcast_message);
		else if (isGroup && mucRoom != null)
			headingText.setText(TextFormatter.getGroupName(mucRoom));
		else if (isHotlineStudent) {
			headingText.setText(hotlineInfo.name);
		}
		else
			headingText.setText(TextFormatter.getContactName(jid));
	}

	/**
	 * Shows the stream URL in a toast, then sets up the shared LibVLC instance: no hardware
	 * acceleration, 32-bit RV32 chroma and a matching RGBX_8888 surface. It restarts the instance
	 * so the settings apply, registers messageHandler for events and plays a one-item media list.
	 * Any failure only shows a toast.
	 */
	private void playVideo(String url) {
		try {
			if (url.length() > 0) {
				Toast toast = Toast.makeText(this, url, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}

			// Create a new media player
			vlcPlayer = LibVLC.getInstance();
			vlcPlayer.setHardwareAcceleration(0);
			vlcPlayer.setSubtitlesEncoding("");
			vlcPlayer.setAout(2);
			vlcPlayer.setTimeStretching(true);
			vlcPlayer.setChroma("RV32");

			vlcPlayer.setVerboseMode(true);
			LibVLC.restart(this);
			EventHandler.getInstance().addHandler(messageHandler);
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);
			surfaceHolder.setKeepScreenOn(true);
			MediaList list = vlcPlayer.getMediaList();
			list.clear();
			list.add(new Media(vlcPlayer, LibVLC.PathToURI(url)), false);
			vlcPlayer.playIndex(0);
		}
		catch (Exception e) {
			Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
		}
	}

	private void releaseVlc() {
		// Unregisters events before tearing down. The zeroed size makes later layoutVideo calls
		// return at once.
		if (vlcPlayer != null) {
			EventHandler.getInstance().removeHandler(messageHandler);
			vlcPlayer.stop();
			vlcPlayer.detachSurface();
			vlcPlayer.closeAout();
			vlcPlayer.destroy();
			vlcPlayer = null;
			videoWidth = 0;
			videoHeight = 0;
		}
	}

	/**
	 * Hides the video and controls but only stops the player, so it can be reused. releaseVlc is
	 * what frees it.
	 */
	public void stopVideo() {
		screenSharingActive = false;
		videoView.setVisibility(View.GONE);
		buttonLayout.setVisibility(View.GONE);
		if (vlcPlayer != null) {
			vlcPlayer.stop();
		}
	}

	/**
	 * Sizes the video view to fit the window while keeping the video's aspect ratio. The surface
	 * buffer is fixed at the real video size. For a 1080x1920 portrait window and a 1280x720
	 * video, the video ratio 1.78 is wider than the window's 0.56, so the view becomes 1080 wide
	 * and 1080 / 1.78 = 607 high.
	 */
	private void layoutVideo(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		// A zero or one-pixel size, for example before decoding or after releaseVlc, is stored but
		// not laid out.
		if (videoWidth * videoHeight <= 1)
			return;
		// get screen size
		int w = getWindow().getDecorView().getWidth();
		int h = getWindow().getDecorView().getHeight();

		// getWindow().getDecorView() doesn't always take orientation into
		// account, we have to correct the values
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The decor view size is swapped when it disagrees with the reported orientation, so w and
		// h always describe the current screen.
		if (w > h && isPortrait || w < h && !isPortrait) {
			int i = w;
			w = h;
			h = i;
		}

		float videoAR = (float) videoWidth / (float) videoHeight;
		float screenAR = (float) w / (float) h;

		if (screenAR < videoAR)
			h = (int) (w / videoAR);
		else
			w = (int) (h * videoAR);

		// force surface buffer size
		surfaceHolder.setFixedSize(videoWidth, videoHeight);

		// set display size
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// In portrait the video sits below the header. In landscape that rule is cleared so the
		// video can use the whole height.
		if (isPortrait)
			lp.addRule(RelativeLayout.BELOW, R.id.headerLayout);
		else
			lp.addRule(RelativeLayout.BELOW, 0);
		videoView.setLayoutParams(lp);
		videoView.invalidate();
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
		// Called by LibVLC. The size is handed to messageHandler as a what == -1 message, so the
		// layout work runs on the main thread that created the handler.
		android.os.Message.obtain(messageHandler, -1, width, height).sendToTarget();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The player's output is reattached on every surface change, as long as a player exists.
		if (vlcPlayer != null) {
			vlcPlayer.attachSurface(surfaceHolder.getSurface(), ChatWindow.this);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Holds the activity only through a weak reference, so queued player messages do not keep a
	 * closed window in memory.
	 */
	static class MessageHandler extends Handler {
		private WeakReference<ChatWindow> chatWindow;

		public MessageHandler(ChatWindow chatWindow) {
			super();
			this.chatWindow = new WeakReference<ChatWindow>(chatWindow);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			ChatWindow window = this.chatWindow.get();
			// A size message hides the spinner, shows the video and its controls, and lays out the
			// video at the decoded size.
			if (msg.what == -1) {
				window.loadingView.setVisibility(View.GONE);
				window.videoView.setVisibility(View.VISIBLE);
				window.layoutVideo(msg.arg1, msg.arg2);
				window.buttonLayout.setVisibility(View.VISIBLE);
			}
			else {
				Bundle bundle = msg.getData();
				// libvlc player events
				switch (bundle.getInt("event")) {
				// Playing only reveals the view. Paused, Stopped and EndReached each end in
				// stopVideo. Other events are ignored.
				case EventHandler.MediaPlayerPlaying:
					window.videoView.setVisibility(View.VISIBLE);
					return;
				case EventHandler.MediaPlayerPaused:
					window.stopVideo();
					break;
				case EventHandler.MediaPlayerStopped:
					break;
				case EventHandler.MediaPlayerEndReached:
					window.stopVideo();
					return;
				default:
					return;
				}
				window.stopVideo();
			}
		}
	}


	/*
	 * Screen sharing
	 * ************************************************************************************
	 */
	public void startScreenShareRequest(String requesterJid, ScreenSharingExtension extension) {
		// Posted to the main thread, so it can be called from stanza listener threads. The session
		// id, not a name, is what the dialog passes on.
		handler.post(new AcceptScreenShareDialog(requesterJid, extension.sessionId));
	}

	/**
	 * The constructor's second value is the session id. It goes to both buttons' listeners, while
	 * requesterJid is only used to show the requester's name.
	 */
	class AcceptScreenShareDialog implements Runnable {
		String requesterJid;
		String requesterName;

		public AcceptScreenShareDialog(String requesterJid, String requesterName) {
			this.requesterJid = requesterJid;
			this.requesterName = requesterName;
		}

		@Override
		public void run() {
			String description = String.format(getString(R.string.has_requested_screen_share), TextFormatter.getContactName(requesterJid));
			if (screenShareDialog != null) {
				screenShareDialog.dismiss();
			}
			// Accept or decline both report back to this chat with the session id.
			screenShareDialog = new AlertDialog.Builder(ChatWindow.this).setMessage(description)
					.setPositiveButton(getString(R.string.accept), new AcceptScreenShareListener(requesterName))
					.setNegativeButton(getString(R.string.decline), new RejectScreenShareListener(requesterName))
					.create();
			screenShareDialog.show();
		}
	}

	/*
	 * Screen sharing confirmation dialog actions
	 * *******************************************************************************
	 */
	class AcceptScreenShareListener implements DialogInterface.OnClickListener, View.OnClickListener {
		String requesterJid;

		AcceptScreenShareListener(String requesterJid) {
			this.requesterJid = requesterJid;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			loadingView.setVisibility(View.VISIBLE);
			// start screen share
			screenSharingId = requesterJid;
			stopScreenShareAndFinish();
			startScreenShare();
			sendScreenShareRequest(requesterJid, ScreenSharingStates.SharingState.Accepted);
		}

		@Override
		public void onClick(View v) {
			onClick(null, -1);
		}
	}

	void startScreenShare() {
		// With no LibVLC instance from onCreate, the user only gets a toast.
		if (libVlc == null) {
			Toast.makeText(ChatWindow.this, "Your device does not support viewing screen sharing", Toast.LENGTH_LONG).show();
		}
		else {
			// The stream address is built from a fixed server base with the session id as its
			// path.
			playVideo("https://chat.example:8001/" + screenSharingId + "/");
			screenSharingActive = true;
		}
	}

	/**
	 * Declining only sends Rejected. Nothing is played.
	 */
	class RejectScreenShareListener implements DialogInterface.OnClickListener, View.OnClickListener {
		String requesterJid;

		RejectScreenShareListener(String requesterJid) {
			this.requesterJid = requesterJid;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendScreenShareRequest(requesterJid, ScreenSharingStates.SharingState.Rejected);
		}

		@Override
		public void onClick(View v) {
			onClick(null, -1);
		}
	}

	/**
	 * Stops playback through stopVideo and leaves the activity open.
	 */
	void stopScreenShareAndFinish() {
		stopVideo();
	}

	/**
	 * Follows the same two paths as sendClick. One-to-one sends a copy to self and the real packet
	 * with a receipt request, and group only sends when the room's chat exists. The stored row has
	 * an empty body and a screen-sharing attachment, which keeps it out of the long-press menus.
	 */
	private void sendScreenShareRequest(String requesterJid, ScreenSharingStates.SharingState sharingType) {
		String recipient = jid;
		String userJid = HKBUService.getBareJid();
		String uniqueMessageId = HKBUService.generateMessageId();

		Message message;
		if (!isGroup)
			message = new Message(recipient, Message.Type.chat);
		else
			message = new Message(recipient, Message.Type.groupchat);
		ScreenSharingExtension ext = new ScreenSharingExtension(requesterJid, sharingType);
		message.addExtension(ext);
		Date date = new Date(System.currentTimeMillis());
		message.setPacketID(uniqueMessageId);
		if (!isGroup) {
			Message localMessage = new Message(userJid, Message.Type.chat);
			DeliveryReceiptManager.addDeliveryReceiptRequest(message);
			localMessage.setPacketID(uniqueMessageId);
			localMessage.addExtension(ext);
			localMessage.addExtension(new OutgoingExtension(recipient));
			PresenceManager.getInstance(ChatWindow.this).sendMessage(localMessage);
			PresenceManager.getInstance(ChatWindow.this).sendMessage(message);
			Log.e("MessageReceiptReceivedListener", "msg is " + message.toXML());

			MessageItem msg = new MessageItem(uniqueMessageId, false, recipient, date, "");
			msg.sender = HKBUService.getOwnContact();
			msg.attachment = new ScreenSharingMessage(requesterJid, sharingType);
			messages.add(msg);
			chatDatabase.saveMessage(msg);
			refreshMessages();
		}
		else {
			if (mucRoom != null && mucRoom.chat != null) {
				message.setFrom(HKBUService.getFullJidWithResource());
				message.setPacketID(uniqueMessageId);
				PresenceManager.getInstance(ChatWindow.this).sendMessage(message);
				MessageItem msg = new MessageItem(uniqueMessageId, false, recipient, date, "");
				msg.sender = HKBUService.getOwnContact();
				msg.attachment = new ScreenSharingMessage(requesterJid, sharingType);
				messages.add(msg);
				chatDatabase.saveMessage(msg);
				refreshMessages();
			}
		}
	}


	/*
	 * Voice recording
	 * ************************************************************************************
	 */

	private MediaRecorder mediaRecorder = null;

	/**
	 * Press and hold to record. Releasing inside the zone after a long enough recording sends the
	 * voice note, and releasing outside it or too early discards it. Returning false leaves the
	 * button's own touch handling in place.
	 */
	View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			int padding = 100;

			int width = v.getWidth() + padding;
			int height = v.getHeight() + padding;

			// Touch coordinates are relative to the button. The zone reaches one button size plus
			// 100 px past each edge. A 120 px button gives 220, so the zone runs from -220 to 440
			// on both axes.
			Rect validZone = new Rect(0 - width, 0 - height, (width * 2), (height * 2));
			float x = event.getX();
			float y = event.getY();

			switch (action) {
			// On press, the file button and input make way for the timer and hint. The first timer
			// tick comes 200 ms later, and recording starts at once.
			case MotionEvent.ACTION_DOWN:
				v.setKeepScreenOn(true);

				fileButton.setVisibility(View.GONE);
				sendText.setVisibility(View.GONE);
				recordTimerText.setVisibility(View.VISIBLE);
				recordHintText.setVisibility(View.VISIBLE);
				recordHintText.setText("Slide to cancel");

				timerHandler.postDelayed(timerRunnable, 200);

				startRecording();

				break;
			case MotionEvent.ACTION_UP:
				v.setKeepScreenOn(false);

				recordTimerText.setVisibility(View.GONE);
				recordHintText.setVisibility(View.GONE);

				fileButton.setVisibility(View.VISIBLE);
				sendText.setVisibility(View.VISIBLE);

				// The recorder is stopped before the file is judged, so the file is complete when
				// it is uploaded.
				stopRecording();

				if (validZone.contains((int) x, (int) y) && isRecordingLongEnough()) {
					// Voice notes are sent without a thumbnail and flagged persistent.
					sendFile(new File(recordingPath), false, true);
				}
				else {
					// delete file
					File recording = new File(recordingPath);
					recording.delete();
					// Only a recording that was too short gets a toast. One released outside the
					// zone is dropped without a message.
					if (!isRecordingLongEnough()) {
						Toast.makeText(ChatWindow.this, R.string.audio_too_short_toast, Toast.LENGTH_LONG).show();
					}
				}

				// reset the mic layout and timer
				recordingPath = "";
				// Stops the repeating timer and zeroes every timing field, so the next press
				// starts from 00:00.
				timerHandler.removeCallbacks(timerRunnable);
				recordMinutes = recordSeconds = 0;
				recordElapsedMillis = 0;
				recordStartTime = 0;
				recordTimerText.setText("");

				disableRecordButtonBriefly();

				// Focus goes back to the input once the normal layout is shown again.
				sendText.requestFocus();
				break;
			// The hint tells the user whether releasing now would cancel.
			case MotionEvent.ACTION_MOVE:
				if (!validZone.contains((int) x, (int) y)) {
					recordHintText.setText("Release to cancel");
				}
				else {
					recordHintText.setText("Slide to cancel");
				}
				break;
			default:
				break;
			}

			return false;
		}
	};

	private void startRecording() {
		// The file is named after the current time in milliseconds inside the voice folder, so
		// each recording gets a new name.
		recordingPath = MediaStorage.getVoiceDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".m4a";

		mediaRecorder = new MediaRecorder();
		// MediaRecorder needs this order: audio source, then output format, then output file and
		// encoder, then prepare before start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setOutputFile(recordingPath);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		// If prepare or start fails, only a toast is shown. stopRecording will later swallow the
		// error from stopping a recorder that never ran.
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		}
		catch (IOException e) {
			Log.e("UChat", "prepare() failed");
			Toast.makeText(ChatWindow.this, "An error has occured while recording. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	private void stopRecording() {
		// Any error while stopping is ignored, including the one MediaRecorder throws when a
		// recording captured no data.
		try {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Loads the history on a background thread and hands it to the adapter on the main thread. It
	 * runs from onCreate and again whenever a chat log fetch finishes.
	 */
	class LoadMessagesTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPostExecute(Void res) {
			finishLoad(res);
		}

		@Override
		public void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Agents load by case id with type 3, students by hotline id with type 1, and every
			// other mode by the chat address.
			if (isHotlineAgent) {
				messages = chatDatabase.getMessages(3, caseId);
			}
			else if (isHotlineStudent) {
				messages = chatDatabase.getMessages(1, hotlineId);

			}
			else {
				messages = chatDatabase.getMessages(jid);
			}
			audioMessages = new ArrayList<MessageItem>();

			// Every message shown is flagged seen and saved back, the same as in
			// addMessageToList. audioMessages collects every message that has a file attachment.
			for (int i = 0; ValueChecks.hasItems(messages) && i < messages.size(); ++i) {
				MessageItem msg = messages.get(i);
				if (!msg.seen) {
					msg.seen = true;
					chatDatabase.updateMessage(msg);
				}
				if (msg != null && msg.fileAttachment != null) {
					audioMessages.add(msg);
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread through onPostExecute. It passes the new list to an existing
		 * adapter, refreshes directly without posting, updates the unread title and, for an empty
		 * one-to-one history, asks the service to load the contact's vCard.
		 */
		public void finishLoad(Void result) {
			loadingView.setVisibility(View.GONE);
			if (messageAdapter != null)
				messageAdapter.setMessages(messages);
			new RefreshMessagesRunnable().run();

			LinphoneActivity.getInstance().refreshUnreadTitle();
			if (messages.size() == 0 && !isGroup) {
				HKBUService.getInstance().loadVCard(jid);
			}
		}
	}

}
