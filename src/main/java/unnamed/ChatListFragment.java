/*
 * Shows the chat list: conversations from the chat database plus shortcut rows for hotlines,
 * joined rooms and public rooms. Tapping a row opens the matching chat window or screen. The rows
 * live in the service singleton's chatListRows list. onCreateView sorts and shows whatever rows
 * are already there. Each onResume starts a background loader that rebuilds the rows from the
 * database and service data, then sorts them with conversationComparator and installs a fresh
 * adapter on the UI thread. A long press on a conversation stores it in selectedItem so the delete
 * dialog's listener can remove it from the database and the adapter.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;
import com.welsanor.hkbu.chat.xmpp.StartGroupChat;
import com.welsanor.hkbu.chat.xmpp.StartOneToOneChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

/**
 * Fragment to show list of chat contacts/groups
 * 
 */
public class ChatListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	View rootView;
	ListView chatList;
	ChatListAdapter adapter;
	/**
	 * Set in onCreateView and read by the background loader and the delete listener, so
	 * onCreateView must run before either of them.
	 */
	ChatDatabase chatStore;
	View optionsButton;
	/**
	 * Set by a long press and cleared after a delete. Only DataRecord items are deleted, so a
	 * ChatRoom chosen here stays set.
	 */
	private ChatListItem selectedItem;

	/**
	 * Deletes the conversation by name from the database first, then drops the row from the
	 * adapter and refreshes the list. The type check skips items that are not DataRecord, since
	 * only those supply a name.
	 */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			if (selectedItem != null && selectedItem instanceof DataRecord) {
				chatStore.deleteConversation(((DataRecord) selectedItem).name);
				adapter.removeContact(selectedItem);
				adapter.notifyDataSetChanged();
				selectedItem = null;
			}
		}
	};

	/**
	 * Builds the options menu from the chat_list_options array. The first two entries create
	 * chats; the third opens the broadcast-list screen and is offered only when the user has at
	 * least one broadcast list. The indexes must match the switch in optionsDialogListener, so
	 * reordering the array changes which action runs.
	 */
	View.OnClickListener optionsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String[] options = getResources().getStringArray(R.array.chat_list_options);

			// Assumes the array holds at least two entries, or these reads throw. Copying them
			// keeps indexes 0 and 1 unchanged in the shorter menu.
			String[] onlyCreateChatOptions = new String[2];
			onlyCreateChatOptions[0] = options[0];
			onlyCreateChatOptions[1] = options[1];

			if (org.linphone.HKBUService.getInstance().userData.broadcastLists == null
					|| org.linphone.HKBUService.getInstance().userData.broadcastLists.size() == 0) {
				options = onlyCreateChatOptions;
			}

			new AlertDialog.Builder(getActivity()).setItems(options, optionsDialogListener).create().show();
		}
	};

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

		}
	};

	/**
	 * Maps the tapped index to an action: 0 starts a one-to-one chat, 1 a group chat, and 2 opens
	 * the broadcast list screen. Any other index only dismisses the dialog.
	 */
	DialogInterface.OnClickListener optionsDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
			case 0:
				Intent i = new Intent(getActivity(), StartOneToOneChat.class);
				startActivity(i);
				break;
			case 1:
				startGroupChat();
				break;
			case 2:
				LinphoneActivity.getInstance().showScreen(AppScreen.BROADCAST_LIST, null, false);
				break;
			}
		}
	};

	/**
	 * Shortcut items (contacts, public rooms, hotlines) come first in their own order; conversations
	 * and rooms follow newest first, those without a last message last, and conversations before
	 * rooms.
	 */
	public static Comparator<ChatListItem> conversationComparator = new Comparator<ChatListItem>() {

		@Override
		public int compare(ChatListItem lhs, ChatListItem rhs) {
			// When either side is a shortcut item, the result is the left's conversation flag
			// minus the right's. For example, a Conversation on the left and a PublicChatItem on
			// the right give 1 - 0 = 1, so the conversation goes after. Two shortcuts give 0, and
			// since Collections.sort is stable, they keep their insertion order.
			if (lhs instanceof ChatContactItem || lhs instanceof PublicChatItem || lhs instanceof HotlineAgentItem
					|| lhs instanceof HotlineStudentItem || rhs instanceof ChatContactItem || rhs instanceof PublicChatItem
					|| rhs instanceof HotlineAgentItem || rhs instanceof HotlineStudentItem) {
				return (lhs instanceof Conversation ? 1 : 0) - (rhs instanceof Conversation ? 1 : 0);
			} else {
			    // Only reached when neither side is a shortcut, so both sides are cast to
			    // Conversation.
			    Conversation l = (Conversation) lhs;
                Conversation r = (Conversation) rhs;
				if ((l instanceof DataRecord && r instanceof DataRecord)
						&& (((DataRecord) l).lastMessage != null && ((DataRecord) r).lastMessage != null)) {
					Date d1 = ((DataRecord) l).lastMessage.getTimestamp();
					Date d2 = ((DataRecord) r).lastMessage.getTimestamp();
					// Passing the arguments in reverse order puts the newer timestamp first.
					return d2.compareTo(d1);
				} else if (l instanceof DataRecord && r instanceof DataRecord) {
					// At least one side has no last message here. The side without one sorts
					// after: a null on the left gives 1 - 0 = 1, and two nulls give 0.
					return (((DataRecord) l).lastMessage == null ? 1 : 0) - (((DataRecord) r).lastMessage == null ? 1 : 0);
				} else if (l instanceof ChatRoom && r instanceof ChatRoom) {
				    ChatRoom lc = (ChatRoom) l;
				    ChatRoom rc = (ChatRoom) r;
				    
				    if (lc.lastMessage != null && rc.lastMessage != null) {
				        Date d1 = lc.lastMessage.getTimestamp();
	                    Date d2 = rc.lastMessage.getTimestamp();
	                    return d2.compareTo(d1);
				    } else if (lc.lastMessage == null && rc.lastMessage != null) {
                        // A room without a last message sorts after one that has one. MAX_VALUE
                        // and MIN_VALUE matter only for their signs.
                        return Integer.MAX_VALUE;
                    } else if (lc.lastMessage != null && rc.lastMessage == null) {
                        return Integer.MIN_VALUE;
                    } else {
                        return 0;
                    }
				}
				// Mixed kinds: when the left is a DataRecord it comes first, otherwise the left
				// goes after, whatever the timestamps.
				return l instanceof DataRecord ? -1 : 1;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("ChatsList", "I'm in ChatLists onCreate 1");
		rootView = inflater.inflate(R.layout.chat_list_fragment, null);
		Log.e("ChatsList", "I'm in ChatLists onCreate 2");
		chatList = (ListView) rootView.findViewById(R.id.chatsList);
		Log.e("ChatsList", "I'm in ChatLists onCreate 3");
		optionsButton = rootView.findViewById(R.id.buttonTwo);
		optionsButton.setOnClickListener(optionsClickListener);

		chatStore = ChatDatabase.getInstance(getActivity().getApplicationContext());

		// Shows the rows from the previous load at once, if there are any. Otherwise the list has
		// no adapter until the loader started in onResume finishes.
		if (ValueChecks.hasItems(org.linphone.HKBUService.getInstance().chatListRows)) {
			ArrayList<ChatListItem> conversations = org.linphone.HKBUService.getInstance().chatListRows;
			// The sort reorders the shared service list in place.
			Collections.sort(conversations, conversationComparator);
			adapter = new ChatListAdapter(LinphoneActivity.getInstance(), conversations, this);
			chatList.setAdapter(adapter);

		}
		return rootView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ChatListItem item = adapter.getContact(position);
		// Returning false for rows that are not conversations leaves the long press unconsumed.
		if (item != null && item instanceof Conversation) {

			String[] options = { "Delete Conversation" };

			new AlertDialog.Builder(getActivity()).setItems(options, deleteListener).create().show();
			// Set right after showing the dialog. The listener reads it only when the user picks
			// an option, by which time it is set.
			selectedItem = item;
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e("ChatsList", "I am in onResume");
		// Every resume reloads the rows in the background; the result is applied in onPostExecute
		// on the UI thread.
		new ChatFragmentLoader(this).execute();
		((LinphoneActivity) getActivity()).onChatListResumed();
		HKBUService.clearMessageNotification();

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Log.e("ChatsListOnItemClick", "Im in onItemClick");
		// this.adapter is needed because the parameter named adapter hides the field.
		ChatListItem item = this.adapter.getContact(position);
		if (item != null) {
			// Conversations open a chat window; each shortcut kind opens its own screen.
			if (item instanceof Conversation) {
			    Conversation cc = (Conversation) item;
				Log.e("ChatsListOnItemClick", "cc is " + cc);
				openConversation(cc);
			} else if (item instanceof PublicChatItem) {
				LinphoneActivity.getInstance().showScreen(AppScreen.PUBLICGROUPS, null, false);
			} else if (item instanceof ChatContactItem) {
				LinphoneActivity.getInstance().showScreen(AppScreen.PRIVATEGROUPS, null, false);
			} else if (item instanceof HotlineStudentItem) {
				LinphoneActivity.getInstance().showScreen(AppScreen.HOTLINE_STUDENT, null, false);
			} else if (item instanceof HotlineAgentItem) {
				LinphoneActivity.getInstance().showScreen(AppScreen.HOTLINE_AGENT, null, false);
			}
		}
	}

	/**
	 * It opens up the conversation for 1-to-1 and group chat by creating a
	 * separate Activity
	 * 
	 * @param v
	 *            It is the {@link Conversation} to open.
	 */
	public void openConversation(Conversation v) {
		if (v != null) {
			if (v instanceof DataRecord) {
				// The last message is marked read and saved before anything is opened, so it stays
				// read even when the name below is empty and no window opens.
				if (((DataRecord) v).lastMessage != null) {
					Log.e("ChatsListAdapterReadCheck", "setting mi as read");
					((DataRecord) v).lastMessage.isRead = true;
					ChatDatabase.getInstance(getActivity()).updateMessage(((DataRecord) v).lastMessage);
				}
				String from = ((DataRecord) v).name;
				// An empty name opens nothing. Otherwise the peer name goes to the chat window as
				// other_id.
				if (ValueChecks.isNotEmpty(from)) {
					Intent i = new Intent(getActivity(), ChatWindow.class);
					i.putExtra("other_id", ((DataRecord) v).name);
					startActivity(i);
				}
			} else if (v instanceof ChatRoom) {
				if (((ChatRoom) v).lastMessage != null) {
					Log.e("ChatsListAdapterReadCheck", "setting lastMessage as read");
					((ChatRoom) v).lastMessage.isRead = true;
					ChatDatabase.getInstance(getActivity()).updateMessage(((ChatRoom) v).lastMessage);
				}
				String room = ((ChatRoom) v).roomId;
				if (ValueChecks.isNotEmpty(room)) {
					Intent i = new Intent(getActivity(), ChatWindow.class);
					i.putExtra("other_id", ((ChatRoom) v).roomId);
					// Only the room branch sets isMUC to true; the DataRecord branch above leaves
					// it out.
					i.putExtra("isMUC", true);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * It will start group chat conversation.
	 */
	public void startGroupChat() {
		Intent i = new Intent(getActivity(), StartGroupChat.class);
		startActivity(i);
	}

	/**
	 * Rebuilds the row list off the UI thread and installs it on the UI thread. It reads the
	 * fragment's chatStore and activity, so the fragment must already be created.
	 */
	public static class ChatFragmentLoader extends AsyncTask<Void, Void, Void> {

		ChatListFragment fragment;

		public ChatFragmentLoader(ChatListFragment fragment) {
			super();
			this.fragment = fragment;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.v("Performance.ChatFragmentLoader", "I'm in ChatLists ChatFragmentLoader doInBackground");
			Log.v("Performance.ChatFragmentLoader", "getChatContacts");
			// Every stored conversation becomes a row; a null or empty result leaves only shortcut
			// rows.
			ArrayList<DataRecord> contacts = this.fragment.chatStore.getConversations();
			Log.v("Performance.ChatFragmentLoader", "getChatContacts end");
			// A new list is filled here and replaces the shared one only when complete, so neither
			// the adapter built from the previous list nor a sort of it on the UI thread meets it
			// half filled.
			ArrayList<ChatListItem> rows = new ArrayList<ChatListItem>();
			for (int i = 0; ValueChecks.hasItems(contacts) && i < contacts.size(); i++) {
				rows.add(contacts.get(i));
			}
			// Hotline items are inserted at the front and advance offset; the contact and
			// public-room items are then both inserted at the same offset. Before sorting, with
			// both hotlines and both room kinds present, the order is HotlineStudentItem,
			// HotlineAgentItem, PublicChatItem, ChatContactItem, then conversations.
			int offset = 0;
			if (org.linphone.HKBUService.getInstance() != null
					&& org.linphone.HKBUService.getInstance().userData != null
					&& ValueChecks.hasItems(org.linphone.HKBUService.getInstance().userData.studentHotlines)) {
				rows.add(offset++, new HotlineStudentItem());
			}
			if (org.linphone.HKBUService.getInstance() != null
					&& org.linphone.HKBUService.getInstance().userData != null
					&& ValueChecks.hasItems(org.linphone.HKBUService.getInstance().userData.agentHotlines)) {
				rows.add(offset++, new HotlineAgentItem());
			}
			if (ValueChecks.hasItems(org.linphone.HKBUService.getInstance().getJoinedRooms())) {
				ChatContactItem contactChat = new ChatContactItem();
				// The joined-rooms badge counts unread group messages with false; the public-rooms
				// badge below uses true.
				contactChat.setUnreadCount(ChatDatabase.getInstance(fragment.getActivity()).getUnreadGroupCount(false));
				rows.add(offset, contactChat);
			}
			if (ValueChecks.hasItems(org.linphone.HKBUService.getInstance().getPublicRooms())) {
				PublicChatItem publicChat = new PublicChatItem();
				publicChat.setUnreadCount(ChatDatabase.getInstance(fragment.getActivity()).getUnreadGroupCount(true));
				rows.add(offset, publicChat);
			}
			// Publishes the finished list; updateList reads it back once this method returns.
			org.linphone.HKBUService.getInstance().chatListRows = rows;
			return null;
		}

		/**
		 * Sorts the published list and builds a new adapter instead of updating the old one.
		 */
		public void updateList(Void nothing) {
			// UI changes
			Log.v("Performance.ChatFragmentLoader", "onPostExecute");
			ArrayList<ChatListItem> conversations = org.linphone.HKBUService.getInstance().chatListRows;
			Collections.sort(conversations, conversationComparator);
			this.fragment.adapter = new ChatListAdapter(LinphoneActivity.getInstance(), conversations, fragment);
			Log.v("Performance.ChatFragmentLoader", "about to setAdapter");
			this.fragment.chatList.setAdapter(this.fragment.adapter);
			Log.v("Performance.ChatFragmentLoader", "setAdapter end");
		}

		@Override
		public void onPostExecute(Void nothing) {
			// Runs on the UI thread, which setAdapter requires.
			updateList(nothing);
		};
	}
}
