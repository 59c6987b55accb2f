/*
 * Renders a chat conversation's messages as list rows, each bound through a recycled view holder.
 * getView first checks for a system message. For other rows it sets the sender, timestamp, avatar,
 * bubble side and delivery status, then draws an image, audio, document or text body. Both the
 * sender and timestamp rows compare each message with the one before it. The message list and the
 * messageId-to-position map are shared state: addMessage appends to both. Transfer progress is
 * read from HKBUService, and the ChatDatabase store supplies missing sender vCards and saves
 * computed audio durations.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;
import com.welsanor.hkbu.chat.xmpp.model.BuApplication;
import com.welsanor.hkbu.customviews.OptimizedImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.linphone.HKBUService;

public class MessageListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    /**
     * Backing list that getView indexes directly. Rows compare each entry with the entry before
     * it, so list order is display order.
     */
    private ArrayList<MessageItem> messages;
    /**
     * Maps messageId to the message's position in messages. It is filled by the constructor,
     * setMessages and addMessage.
     */
    private Map<String, Integer> indexByMessageId;
    private ChatDatabase store;
    private ChatWindow chatWindow;
    private ImageLoader imageLoader;

    @Override
    public void add(Object object) {
        addMessage((MessageItem) object);
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * Builds the id-to-position map from the initial list. With two messages whose ids are "a" and
     * "b", the map holds a→0 and b→1.
     */
    public MessageListAdapter(ChatWindow chatWindow, ArrayList<MessageItem> messages) {
        super(chatWindow, 0, messages);
        this.inflater = LayoutInflater.from(chatWindow);
        this.messages = messages;
        this.chatWindow = chatWindow;
        this.store = ChatDatabase.getInstance(this.chatWindow);

        indexByMessageId = new HashMap<String, Integer>();
        for (int i = 0; i < messages.size(); i++) {
            indexByMessageId.put(messages.get(i).messageId, i);
        }

        // The application's image loader loads the image thumbnails.
        imageLoader = ((BuApplication) chatWindow.getApplication()).getImageLoader();
    }

    @Override
    public int getCount() {
        // Returns 0 for a null or empty list, otherwise the list size.
        return (messages != null && messages.size() > 0 ? messages.size() : 0);
    }

    public MessageItem getMessage(int position) {
        // Returns null when position is at or past the end, instead of throwing.
        return (messages != null && messages.size() > position ? messages.get(position) : null);
    }

    public ArrayList<MessageItem> getMessages() {
        return messages;
    }

    /**
     * Replaces the backing list and writes each new message's position into the existing map.
     */
    public void setMessages(ArrayList<MessageItem> messages) {
        this.messages = messages;
        for (int i = 0; i < messages.size(); i++) {
            indexByMessageId.put(messages.get(i).messageId, i);
        }
    }

    public Map<String, Integer> getPositionMap() {
        return indexByMessageId;
    }

	/**
	 * Uses the view-holder pattern. A new row is inflated and its child views are looked up only
	 * once, then kept in the tag. Every bind method below sets the visibility of each view it
	 * uses, because a recycled row still shows whatever the previous message left there.
	 */
	@Override
	public View getView(int position, View convertView,
			ViewGroup parentViewGroup) {
		// get selected entry
		MessageItem message = messages.get(position);
		File showFile = null;
		// check if reusing this view
		if (convertView == null) {
			MessageViewHolder holder = new MessageViewHolder();
			convertView = inflater.inflate(R.layout.messages_list_adapter,
					null);
			holder.parentMessage = (LinearLayout) convertView
					.findViewById(R.id.llParentMessage);
			holder.bubble = (RelativeLayout) convertView
					.findViewById(R.id.rlBubble);
			holder.bubbleFrame = (FrameLayout) convertView
					.findViewById(R.id.flBubble);
			holder.downloadFrame = (FrameLayout) convertView
					.findViewById(R.id.flDownload);
			holder.messageContainer = (LinearLayout) convertView
					.findViewById(R.id.llMessage);
			holder.normalMessage = (LinearLayout) convertView.findViewById(R.id.llNormalMessage);
			holder.imageFile = (LinearLayout) convertView.findViewById(R.id.llImageFile);
			holder.fileContainer = (LinearLayout) convertView.findViewById(R.id.llFile);
			holder.progress = (LinearLayout) convertView.findViewById(R.id.llProgress);
			holder.systemMessage = (LinearLayout) convertView
					.findViewById(R.id.llSystemMessage);
			holder.sender = (EmojiconTextView) convertView
					.findViewById(R.id.tvMessageSender);
			holder.time = (EmojiconTextView) convertView
					.findViewById(R.id.tvMessageTime);
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.ivMessageStatusIndicator);
			holder.fromIcon = (ImageView) convertView
					.findViewById(R.id.ivFromIndicator);
			holder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.body = (EmojiconTextView) convertView
					.findViewById(R.id.tvBody);
			holder.systemBody = (EmojiconTextView) convertView
					.findViewById(R.id.tvSystemMessageBody);
			holder.systemTime = (EmojiconTextView) convertView
					.findViewById(R.id.tvSystemMessageTime);
			holder.thumbnail = (OptimizedImageView) convertView.findViewById(R.id.ivThumbnail);
			holder.filePicture = (OptimizedImageView) convertView.findViewById(R.id.ivFilePicture);
			holder.audioWave = (OptimizedImageView) convertView.findViewById(R.id.ivAudioWave);
			holder.fileName = (TextView) convertView.findViewById(R.id.tvFileName);
			holder.audioName = (TextView) convertView.findViewById(R.id.tvAudioName);
			holder.fileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
			holder.downloadText = (TextView) convertView.findViewById(R.id.tvDownload);
			holder.fileProgress = (ProgressBar) convertView.findViewById(R.id.pbFileProgress);
			convertView.setTag(holder);
		}
		// set message contents
		if (!message.equals(null) && convertView != null) {
			MessageViewHolder holder = (MessageViewHolder) convertView.getTag();
			// A system message takes over the whole row, and the sender, bubble and status binding
			// is skipped.
			if (bindSystemMessage(holder, message)) {
				return convertView;
			}
			bindSender(holder.sender, message, position);
			bindTimestamp(holder.time, message, position);
			bindAvatar(holder, message);
			bindLayout(holder, message, position);
			bindStatus(holder, message);
			// The attachment file prefers the local copy and falls back to the remote file
			// reference.
			if (message.fileAttachment != null) {
				if (message.fileAttachment.localFile != null) {
					showFile = message.fileAttachment.localFile;
				} else {
					showFile = message.fileAttachment.file;
				}
			}
			boolean isDownloaded = message.isDownloaded();
			boolean isAttachment = message.fileAttachment != null;
			boolean isImageOrDownloadable = message.isImage()
					|| message.isDownloadable();

			// Narrows both flags so that they hold only when an attachment file is actually
			// present.
			if (isDownloaded && showFile != null) {
				isDownloaded = true;
			} else {
				isDownloaded = false;
			}
			if (isImageOrDownloadable && showFile != null) {
				isImageOrDownloadable = true;
			} else {
				isImageOrDownloadable = false;
			}

			// Picks the attachment layout. An image or downloadable file with a file present shows
			// a thumbnail. Otherwise, a downloaded file with a file present is shown as audio.
			// Anything else is shown as a document. The progress overlay is then applied on top of
			// whichever was chosen.
			if (isAttachment) {
				// show bubble for the message
				if (isImageOrDownloadable) {
					bindImage(holder, message);
				} else if (isDownloaded) {
					bindAudio(holder, message);
				} else {
					bindDocument(holder, message);
				}
				// check if any file attachment in progress
				bindProgress(holder, message);
			} else {
				bindText(holder, message);
			}
		}
		return convertView;
	}
	
	/**
	 * Shows the attachment thumbnail through the application's image loader, using the local file
	 * when it exists. When no file exists it shows a placeholder.
	 */
	private void bindImage(MessageViewHolder holder, MessageItem message) {
		File showFile;
		if (message.fileAttachment.localFile != null) {
			showFile = message.fileAttachment.localFile;
		} else {
			showFile = message.fileAttachment.file;
		}
		if (showFile == null) {
			holder.thumbnail.setImageResource(R.drawable.made_no_image);
		} else {
			String path = showFile.getPath();
			imageLoader.display(path, holder.thumbnail);
		}
		holder.normalMessage.setVisibility(View.GONE);
		holder.imageFile.setVisibility(View.VISIBLE);
		holder.fileContainer.setVisibility(View.GONE);
		holder.downloadText.setVisibility(View.GONE);
		holder.downloadFrame.setVisibility(View.GONE);
	}
    
	/**
	 * Binds a voice message. The icon and wave animation follow message.isRead: a read message
	 * shows the stop icon and an animating wave, and an unread one shows the play icon and a
	 * static wave.
	 */
	private void bindAudio(MessageViewHolder holder, MessageItem message) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.filePicture.setLayoutParams(lp);
		// duration for audio
		if (message.subject.equals("")) {
			message.subject = MediaStorage.getDurationText(getContext(),
					message.fileAttachment.file);
			store.updateMessage(message);
		}
		// set audio name
		holder.audioName.setText(message.subject);
		holder.filePicture
				.setImageDrawable((message.isRead ? 
						getContext().getResources().getDrawable(R.drawable.ic_action_stop)
						: getContext().getResources().getDrawable(R.drawable.ic_action_play)));
		// set audio wave
		holder.audioWave.setBackgroundDrawable(chatWindow.getResources().getDrawable(R.drawable.audio_wave_src));
		// The cast requires audio_wave_src to be an animation drawable. Stopping it first resets
		// any animation left running on a recycled row.
		AnimationDrawable anim = (AnimationDrawable) holder.audioWave.getBackground();
		anim.stop();

		if (message.isRead) {
			anim.start();
		} else {
			anim.stop();
			holder.audioWave.setBackgroundDrawable(chatWindow.getResources().getDrawable(R.drawable.ic_audio_wave_three));
		}

		holder.audioWave.setVisibility(View.VISIBLE);
		// show message bubble
		holder.normalMessage.setVisibility(View.GONE);
		holder.imageFile.setVisibility(View.GONE);
		holder.fileContainer.setVisibility(View.VISIBLE);
		holder.downloadText.setVisibility(View.GONE);
		holder.downloadFrame.setVisibility(View.GONE);
		holder.fileName.setVisibility(View.GONE);
		holder.fileSize.setVisibility(View.GONE);
		holder.audioName.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds a generic file attachment with a 50dp document icon, the formatted file size, the file
	 * name and a view or download hint.
	 */
	private void bindDocument(MessageViewHolder holder, MessageItem message) {
		// set picture for the message bubble
		int _50px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, chatWindow.getResources().getDisplayMetrics());
		ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				_50px, _50px);
		holder.filePicture.setLayoutParams(layoutParams);
		holder.fileSize.setText(new StringBuilder().append(
				TextFormatter.formatFileSize(
						message.fileAttachment.fileSize, false)).toString());
		holder.fileName.setText(message.fileAttachment.getFileName());
		holder.filePicture
				.setImageDrawable(getContext().getResources().getDrawable(R.drawable.documents));
		holder.audioWave.setVisibility(View.GONE);
		// show message bubble
		holder.normalMessage.setVisibility(View.GONE);
		holder.imageFile.setVisibility(View.GONE);
		holder.audioName.setVisibility(View.GONE);
		holder.fileContainer.setVisibility(View.VISIBLE);
		holder.fileName.setVisibility(View.VISIBLE);
		holder.fileSize.setVisibility(View.VISIBLE);
		// The hint reads "Press to view" when the file exists on disk. Otherwise it reads "Press
		// to download" and the download frame is shown.
		holder.downloadText.setVisibility(View.VISIBLE);
		// show different text inside the message bubble
				// message is document
				if (message.fileAttachment.file != null
						&& message.fileAttachment.file.exists()) {
					holder.downloadText.setText("Press to view");
					holder.downloadFrame.setVisibility(View.GONE);
				} else {
					holder.downloadText.setText("Press to download");
					holder.downloadFrame.setVisibility(View.VISIBLE);
				}
		
		// Aligns the hint with the side of the bubble: left for incoming messages, right for
		// outgoing ones.
		if (message.incoming) {
			holder.downloadText.setGravity(Gravity.LEFT);
		} else {
			holder.downloadText.setGravity(Gravity.RIGHT);
		}
	}
	
	/**
	 * HKBUService's transfer-progress map is keyed by messageId. A message that has an entry is
	 * treated as a transfer in progress.
	 */
	private void bindProgress(MessageViewHolder holder, MessageItem message) {
		HKBUService bs = HKBUService.getInstance();
		if (bs.getTransferProgress().containsKey(message.messageId)){
			// started progress
			holder.progress.setVisibility(View.VISIBLE);
			// get progress
			int transferred = (Integer) bs.getTransferProgress().get(message.messageId);
			holder.fileProgress.setProgress(transferred);
			// hide other elements of file attachment bubble
			holder.downloadText.setVisibility(View.GONE);
			// While a transfer runs, the download hint and download frame are hidden so that the
			// progress bar replaces them.
			holder.downloadFrame.setVisibility(View.GONE);
		} else {
			holder.progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Plain text messages show only the body container, and every attachment view is hidden.
	 */
	private void bindText(MessageViewHolder holder, MessageItem message) {
		holder.body.setText(message.body);
		holder.normalMessage.setVisibility(View.VISIBLE);
		holder.imageFile.setVisibility(View.GONE);
		holder.fileContainer.setVisibility(View.GONE);
		holder.progress.setVisibility(View.GONE);
		holder.downloadText.setVisibility(View.GONE);
		holder.downloadFrame.setVisibility(View.GONE);
	}

	/**
	 * A message with a non-null attachment is drawn as a centered system line with no bubble,
	 * sender or time. Its text is the body, or the attachment's display text when the body is
	 * empty. Returns true when it drew the row.
	 */
	private boolean bindSystemMessage(MessageViewHolder holder,
			MessageItem message) {
		if (message.attachment != null) {
			holder.parentMessage.setGravity(Gravity.CENTER);
			holder.bubble.setVisibility(View.GONE);
			holder.sender.setVisibility(View.GONE);
			holder.time.setVisibility(View.GONE);
			holder.downloadText.setVisibility(View.GONE);
			holder.systemMessage.setVisibility(View.VISIBLE);
			holder.systemBody
					.setText(ValueChecks.isEmpty(message.body) ? message.attachment
							.getDisplayText() : message.body);
			holder.systemTime.setText(new StringBuilder().append(
					TextFormatter.formatDateTime(message.timestamp))
					.toString());
			return true;
		}
		return false;
	}

	/**
	 * Places the bubble on the left with the remote background for incoming messages. Outgoing
	 * messages go on the right with the local background. The bubble is anchored beside the
	 * from-indicator arrow.
	 */
	private void bindLayout(MessageViewHolder holder, MessageItem message,
			int position) {
		RelativeLayout.LayoutParams fromLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		holder.bubble.setVisibility(View.VISIBLE);
		holder.systemMessage.setVisibility(View.GONE);
		if (message.incoming) {
			holder.parentMessage.setGravity(Gravity.LEFT);
			holder.bubbleFrame
					.setBackgroundResource(R.drawable.message_bubble_bg_remote);
			fromLayoutParams.addRule(RelativeLayout.RIGHT_OF,
					R.id.ivFromIndicator);
		} else {
			holder.parentMessage.setGravity(Gravity.RIGHT);
			fromLayoutParams.addRule(RelativeLayout.LEFT_OF,
					R.id.ivFromIndicator);
			holder.bubbleFrame
					.setBackgroundResource(R.drawable.message_bubble_bg_local);
		}
		holder.bubbleFrame.setLayoutParams(fromLayoutParams);

		// Sets padding at the bottom of the last message bubble.
		int bottomPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, chatWindow.getResources()
						.getDisplayMetrics());
		// Only the last row gets 10dp of bottom padding. Other rows are reset to 0 because a
		// recycled row may have been the last one before.
		if (position == messages.size() - 1) {
			holder.bubble.setPadding(0, 0, 0, bottomPadding);
		} else {
			holder.bubble.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Outgoing messages show a red cross when sending failed, a double checkmark once the remote
	 * side has received the message, and a single checkmark when sent. Any other status, and every
	 * incoming message, hides the icon.
	 */
	public void bindStatus(MessageViewHolder holder, MessageItem message) {
		if (message.incoming) {
			holder.statusIcon.setVisibility(View.GONE);
		} else {
			if (message.getStatus() == MessageItem.Status.Failed.getCode()) { // failed to send
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(R.drawable.red_cross);
			} else if (message.getStatus() == MessageItem.Status.ReceivedByRemote
					.getCode()) { // received by remote
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(R.drawable.double_checkmark);
			} else if (message.getStatus() == MessageItem.Status.Sent.getCode()) { // sent
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(R.drawable.checkmark2);
			} else {
				holder.statusIcon.setVisibility(View.GONE);
			}
		}

		// These padding values go straight to setPadding, so they are raw pixels, not dp. The
		// margins below are converted from dp.
		int maginTop = 0;
		int paddingRightNoStatus = 10;
		int paddingRightStatus = chatWindow.getResources().getInteger(
				R.integer.msg_padding_right);
		int paddingLeft = 10;
		int paddingTop = 10;
		int paddingBottom = 10;

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		int leftMargin = 0;
		int rightMargin = 0;
		Resources r = chatWindow.getResources();
		// A visible status icon needs room inside the bubble. Right padding then comes from
		// msg_padding_right, and the right margin from msg_status_distance (in dp). Without an
		// icon, both margins are 5dp and the right padding is 10px.
		if (holder.statusIcon.getVisibility() == View.VISIBLE) {
			holder.messageContainer.setPadding(paddingLeft, paddingTop,
					paddingRightStatus, paddingBottom);

			leftMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
			rightMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, chatWindow.getResources()
							.getInteger(R.integer.msg_status_distance),
					r.getDisplayMetrics());
		} else {
			leftMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
			rightMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
			holder.messageContainer.setPadding(paddingLeft, paddingTop,
					paddingRightNoStatus, paddingBottom);
		}
		layoutParams.setMargins(leftMargin, maginTop, rightMargin, maginTop);
		holder.messageContainer.setLayoutParams(layoutParams);
	}

	/**
	 * Shows the time only for the first row or when more than 120000 ms (2 minutes) have passed
	 * since the previous message. For example, messages at 10:00:00 and 10:02:01 differ by 121000
	 * ms, so the second row shows its time. A message at 10:01:30 would have its time hidden.
	 */
	private void bindTimestamp(TextView holder, MessageItem message, int position) {
		// Check the time difference with the previous message
		if ((position == 0)
				|| ((message.getTimestamp().getTime() - messages
						.get(position - 1).getTimestamp().getTime()) > 120000)) {
			Calendar msgCalendar = new GregorianCalendar();
			msgCalendar.setTimeInMillis(message.getTimestamp().getTime());
			Calendar nowCalendar = new GregorianCalendar();
			nowCalendar.setTimeInMillis(System.currentTimeMillis());
			holder.setVisibility(View.VISIBLE);
			// A message from today's calendar date shows only the time via formatTime12. Older
			// messages use the full date-time format.
			if ((nowCalendar.get(Calendar.YEAR) == msgCalendar
					.get(Calendar.YEAR))
					&& (nowCalendar.get(Calendar.MONTH) == msgCalendar
							.get(Calendar.MONTH))
					&& (nowCalendar.get(Calendar.DAY_OF_MONTH) == msgCalendar
							.get(Calendar.DAY_OF_MONTH))) {
				holder.setText(TextFormatter.formatTime12(message.getTimestamp()));
			} else {
				holder.setText(TextFormatter.formatDateTime(message.getTimestamp()));
			}
		} else {
			holder.setVisibility(View.GONE);
		}
	}
    
	private void bindSender(TextView holder, MessageItem message, int position) {
		if (message.incoming) {
			if (message.fromJid.contains("@conference")
					&& (position == 0
							|| ((messages.get(position - 1) != null && !getSenderName(
									messages.get(position - 1)).equals(
									getSenderName(message))) || (messages
							.get(position - 1).attachment != null)))) {
				holder.setGravity(Gravity.LEFT);
				int padding = 10;
				holder.setPadding(padding, 0, 0, 0);
				holder.setText(getSenderName(message));
				holder.setVisibility(View.VISIBLE);
			} else {
				holder.setVisibility(View.GONE);
			}
		} else {
			holder.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sizes the avatar to 45dp and pins it to the right edge for outgoing messages or the left
	 * edge for incoming ones. The from-indicator arrow goes beside it with a 10dp top margin and a
	 * matching local or remote drawable.
	 */
	private void bindAvatar(MessageViewHolder holder, MessageItem message) {
		double size = 45;
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, (float) size, chatWindow
						.getResources().getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, (float) size, chatWindow
						.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				width, height);
		RelativeLayout.LayoutParams fromLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		fromLayoutParams.setMargins(0, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, chatWindow.getResources()
						.getDisplayMetrics()), 0, 0);
		Drawable fromIndicator = null;
		if (!message.incoming) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			fromLayoutParams.addRule(RelativeLayout.LEFT_OF,
					holder.avatar.getId());
			fromIndicator = chatWindow.getResources().getDrawable(
					R.drawable.ic_message_from_indicator_local);
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			fromLayoutParams.addRule(RelativeLayout.RIGHT_OF,
					holder.avatar.getId());
			fromIndicator = chatWindow.getResources().getDrawable(
					R.drawable.ic_message_from_indicator_remote);
		}
		holder.avatar.setLayoutParams(layoutParams);
		// The avatar jid is the user's own bare jid for outgoing messages. For incoming messages
		// it is the bare groupJid in a group chat, or fromJid in a one-to-one chat.
		String jid = HKBUService.getBareJid();
		if (message.incoming) {
			if (chatWindow.isGroup) {
				jid = JidUtils.getBareJid(message.groupJid);
			} else {
				jid = message.fromJid;
			}
		}
		AvatarLoader.loadAvatar(holder.avatar, jid, false);
		holder.fromIcon.setLayoutParams(fromLayoutParams);
		holder.fromIcon.setImageDrawable(fromIndicator);
	}
    
	/**
	 * Returns the "me" string for outgoing messages. For incoming ones it looks up the sender's
	 * vCard from the store on first use and caches it on the message, so later calls skip the
	 * lookup. Without a vCard it falls back to a contact name derived from groupJid or fromJid.
	 */
	private String getSenderName(MessageItem message) {
		String name = getContext().getString(R.string.me);
		if (message.incoming) {
			if (message.sender == null) {
				if (chatWindow.isGroup) {
					message.sender = store.getVCard(JidUtils
							.getBareJid(message.groupJid));
				} else {
					message.sender = store.getVCard(message.fromJid);
				}
			}
			if (message.sender != null) {
				name = TextFormatter.getMemberName(message.sender);
			} else if (chatWindow.isGroup) {
				name = TextFormatter.getContactName(message.groupJid);
			} else {
				name = TextFormatter.getContactName(message.fromJid);
			}
		}
		return name;
	}


    /**
     * Appends a message only when no listed message has the same messageId. It then records the
     * new position in the map and refreshes the list. The duplicate check scans the whole list on
     * every call.
     */
    public void addMessage(MessageItem message) {
        boolean exists = false;
        for (MessageItem m : messages) {
            if (m.messageId.equals(message.messageId)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            messages.add(message);
            // The new message is last, so its position is size - 1. For example, adding to a list
            // of 3 messages makes the list 4 long and maps the new id to 3.
            indexByMessageId.put(message.messageId, messages.size() - 1);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's child views, which are looked up once in getView and stored as the row's
     * tag.
     */
    static class MessageViewHolder {
    	LinearLayout messageContainer;
    	LinearLayout normalMessage;
    	LinearLayout imageFile;
    	LinearLayout fileContainer;
    	LinearLayout progress;
        LinearLayout parentMessage;
        FrameLayout bubbleFrame;
        FrameLayout downloadFrame;
        RelativeLayout bubble;
        LinearLayout systemMessage;
        ImageView statusIcon;
        ImageView fromIcon;
        ImageView avatar;
        EmojiconTextView sender;
        EmojiconTextView time;
        EmojiconTextView body;
        EmojiconTextView systemBody;
        EmojiconTextView systemTime;
        OptimizedImageView thumbnail;
        OptimizedImageView filePicture;
        OptimizedImageView audioWave;
        TextView fileSize;
        TextView fileName;
        TextView downloadText;
        TextView audioName;
        ProgressBar fileProgress;

        private MessageViewHolder() {}
    }
}
