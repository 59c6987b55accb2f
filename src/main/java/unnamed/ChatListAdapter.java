/*
 * Shows the chat list: each ChatListItem becomes one row, and the row's look is chosen by the
 * item's runtime type. getView reuses recycled rows through a ViewHolder kept in the view tag. It
 * fills name, avatar, last message, date, time and unread badge for conversations, and fixed
 * labels and icons for the broadcast, private group and hotline entries. Row clicks and long
 * clicks are passed to the ChatListFragment with only the position set. The list the adapter reads
 * is the caller's own list, and removeContact changes that same list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.linphone.HKBUService;

public class ChatListAdapter extends ArrayAdapter {
	/**
	 * Made fresh in each getView call so the position matches the row's current item. It calls
	 * listener.onItemClick with null parent and view and id 0, so the fragment can rely only on
	 * the position.
	 */
	class ItemClickListener implements View.OnClickListener {
		int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			if (listener != null)
				listener.onItemClick(null, null, position, 0);
		}
	}

	/**
	 * Long-click counterpart of ItemClickListener. Without a listener it returns false, which
	 * leaves the long press unconsumed.
	 */
	class ItemLongClickListener implements View.OnLongClickListener {
		int position;

		public ItemLongClickListener(int position) {
			this.position = position;
		}

		public boolean onLongClick(View v) {
			if (listener != null)
				return listener.onItemLongClick(null, null, position, 0);
			return false;
		}
	}

	/**
	 * Held weakly so the adapter does not keep the Context alive. getView draws nothing while it
	 * has been cleared.
	 */
	WeakReference<Context> contextRef;
	LayoutInflater inflater;
	/**
	 * The caller's list itself, not a copy. Adding to or removing from it changes what getCount
	 * and getView report.
	 */
	ArrayList<ChatListItem> items;
	// Selects the touched text and hands the touch on to the row.
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {

			Log.e("ChatsListAdapterDoNothing", "in ontouchlistener");
			view.setSelected(true);
			return ((View) view.getParent()).onTouchEvent(event);
		}
	};
	ChatListFragment listener;
	/**
	 * The four icons are loaded once in the constructor and shared by every row. defaultIcon is
	 * loaded there but no branch below uses it.
	 */
	Drawable privateGroupIcon;
	Drawable broadcastIcon;
	Drawable hotlineIcon;
	Drawable defaultIcon;

	public ChatListAdapter(Context context, ArrayList<ChatListItem> items, ChatListFragment listener) {
		// Resource id 0 and no backing objects are passed to ArrayAdapter, so row count and items
		// come only from the overrides below, which read items.
		super(context, 0);
		this.contextRef = new WeakReference<Context>(context);
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.listener = listener;

		privateGroupIcon = context.getResources().getDrawable(R.drawable.hkbu_icon_01);
		defaultIcon = context.getResources().getDrawable(R.drawable.hkbu_icon_05);
		hotlineIcon = context.getResources().getDrawable(R.drawable.hkbu_icon_03);
		broadcastIcon = context.getResources().getDrawable(R.drawable.hkbu_icon_02);

	}

	@Override
	public int getCount() {
		// Returns 0 when ValueChecks.hasItems rejects the list, so an absent or empty list shows
		// no rows.
		return ValueChecks.hasItems(items) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	/**
	 * Routes ArrayAdapter's remove to the shared items list instead of the superclass's own
	 * storage, which this adapter leaves empty.
	 */
	@Override
	public void remove(Object object) {
		removeContact((ChatListItem) object);
	}

	/**
	 * Returns null for a position at or past the end, for example position 3 in a list of 3. A
	 * negative position reaches ArrayList.get and throws.
	 */
	public ChatListItem getContact(int position) {
		return ValueChecks.hasItems(items) && position < items.size() ? items.get(position) : null;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (contextRef.get() != null) {

			ImageView avatarView;
			TextView nameView, lastChatView, unreadView, dateView, timeView;

			// A new row is inflated and its six child views are looked up once. Recycled rows take
			// them from the tag, which saves a findViewById pass on every scroll.
			if (view == null) {
				view = inflater.inflate(R.layout.chat_contact_list_item, null);

				nameView = (TextView) view.findViewById(R.id.contact_name);
				lastChatView = (TextView) view.findViewById(R.id.last_chat);
				avatarView = (ImageView) view.findViewById(R.id.contact_pic);
				unreadView = (TextView) view.findViewById(R.id.unreadCount);
				dateView = (TextView) view.findViewById(R.id.tvDate);
				timeView = (TextView) view.findViewById(R.id.tvTime);

				ViewHolder holder = new ViewHolder();

				holder.avatarView = avatarView;
				holder.nameView = nameView;
				holder.lastChatView = lastChatView;
				holder.unreadView = unreadView;
				holder.dateView = dateView;
				holder.timeView = timeView;

				view.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) view.getTag();

				avatarView = holder.avatarView;
				nameView = holder.nameView;
				lastChatView = holder.lastChatView;
				unreadView = holder.unreadView;
				dateView = holder.dateView;
				timeView = holder.timeView;
			}

			// The first two type checks are separate ifs, and the hotline/Conversation chain
			// after them runs for every item. A later matching branch overwrites what an earlier
			// one set.
			ChatListItem item = getContact(position);

			if (item instanceof PublicChatItem) {
				nameView.setText(contextRef.get().getString(R.string.message_broadcast));
				avatarView.setImageDrawable(broadcastIcon);
				if (((PublicChatItem) item).getUnreadCount() > 0) {
					unreadView.setVisibility(View.VISIBLE);
					unreadView.setText("" + ((PublicChatItem) item).getUnreadCount());
				} else {
					unreadView.setVisibility(View.GONE);
				}

				lastChatView.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
				timeView.setVisibility(View.GONE);
			}

			if (item instanceof ChatContactItem) {
				nameView.setText(contextRef.get().getString(R.string.private_group));
				avatarView.setImageDrawable(privateGroupIcon);
				if (((ChatContactItem) item).getUnreadCount() > 0) {
					unreadView.setVisibility(View.VISIBLE);
					unreadView.setText("" + ((ChatContactItem) item).getUnreadCount());
				} else {
					unreadView.setVisibility(View.GONE);
				}

				lastChatView.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
				timeView.setVisibility(View.GONE);
			}

			if (item instanceof HotlineStudentItem) {
				nameView.setText(contextRef.get().getString(R.string.hotline_student));
				avatarView.setImageDrawable(hotlineIcon);
				
				unreadView.setVisibility(View.GONE);

				lastChatView.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
				timeView.setVisibility(View.GONE);
			} else if (item instanceof HotlineAgentItem) {
				nameView.setText(contextRef.get().getString(R.string.hotline_agent));
				avatarView.setImageDrawable(hotlineIcon);

				unreadView.setVisibility(View.GONE);
				
				lastChatView.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
				timeView.setVisibility(View.GONE);
			}

			else if (item instanceof Conversation) {
				Conversation cc = (Conversation) item;

				// Stays 0 unless the DataRecord or ChatRoom branch sets it, so a Conversation of
				// any other kind gets no badge.
				int unread = 0;
				// Both text views are marked selected and given touchListener, so touching the
				// text keeps it selected while the touch still reaches the row.
				nameView.setSelected(true);
				lastChatView.setSelected(true);
				lastChatView.setVisibility(View.VISIBLE);
				dateView.setVisibility(View.VISIBLE);
				timeView.setVisibility(View.VISIBLE);

				nameView.setOnTouchListener(touchListener);
				lastChatView.setOnTouchListener(touchListener);

				// A DataRecord with a vcard takes its name from it. If that name is null, the
				// recycled name text is kept.
				if (cc instanceof DataRecord) {

					if (((DataRecord) cc).vcard != null) {
						String nameOfMember = TextFormatter.getMemberName(((DataRecord) cc).vcard);
						if (nameOfMember != null)
							nameView.setText(nameOfMember);
					} else {
						nameView.setText(TextFormatter.getContactName(((DataRecord) cc).name));
					}
					unread = ((DataRecord) cc).count;
					Log.e("ChatsListAdapaterUnreadCount", "for jid " + ((DataRecord) cc).name + " unread count is " + unread);
					AvatarLoader.loadAvatar(avatarView, ((DataRecord) cc).name, false);

					if (((DataRecord) cc).lastMessage != null) {
						if (((DataRecord) cc).lastMessage.fileAttachment != null) {
							lastChatView.setText("[attachment]");
							// Date and time both come from the same message timestamp, through
							// TextFormatter.formatDate and TextFormatter.formatTime24.
							dateView.setText(TextFormatter.formatDate(((DataRecord) cc).lastMessage.getTimestamp()));
							timeView.setText(TextFormatter.formatTime24(((DataRecord) cc).lastMessage.getTimestamp()));
						} else if (ValueChecks.isNotEmpty(((DataRecord) cc).lastMessage.body)) {
							lastChatView.setText(((DataRecord) cc).lastMessage.body);
							dateView.setText(TextFormatter.formatDate(((DataRecord) cc).lastMessage.getTimestamp()));
							timeView.setText(TextFormatter.formatTime24(((DataRecord) cc).lastMessage.getTimestamp()));
						} else {
							lastChatView.setText("");
							dateView.setText("");
							timeView.setText("");
						}

						Log.e("ChatsListAdapterReadCheck", "((ChatContact) cc).mi.isRead is " + ((DataRecord) cc).lastMessage.seen);
						// A last message not yet seen is shown bold, and a seen one
						// normal. Both cases are set because the view may be recycled.
						if (!((DataRecord) cc).lastMessage.seen) {
							lastChatView.setTypeface(null, Typeface.BOLD);
						} else {
							lastChatView.setTypeface(null, Typeface.NORMAL);
						}
					} else {
						// no last message: leave the fields blank
						lastChatView.setText("");
						dateView.setText("");
						timeView.setText("");
					}

				} else if (cc instanceof ChatRoom) {
					// Group rows always use the private group icon. No avatar is loaded for them,
					// unlike DataRecord rows.
					unread = ((ChatRoom) cc).unreadCount;
					Log.e("ChatsListAdapaterUnreadCount", "for jid " + ((ChatRoom) cc).roomId + " unread count is " + unread);

					avatarView.setImageDrawable(privateGroupIcon);

					nameView.setText(TextFormatter.getGroupName((ChatRoom) cc));
					// An attachment shows a fixed placeholder instead of a body. Otherwise the
					// body is prefixed with the sender: the message's sender for incoming,
					// HKBUService.getOwnContact() for outgoing.
					if (((ChatRoom) cc).lastMessage != null) {
						if (((ChatRoom) cc).lastMessage.fileAttachment != null) {
							lastChatView.setText("[attachment]");
							dateView.setText(TextFormatter.formatDate(((ChatRoom) cc).lastMessage.getTimestamp()));
							timeView.setText(TextFormatter.formatTime24(((ChatRoom) cc).lastMessage.getTimestamp()));
						} else {
							VCardContact occupant;
							// With incoming true the label comes from the message's sender;
							// otherwise it comes from the own contact. The result reads as "name :
							// body".
							if(((ChatRoom) cc).lastMessage.incoming){
								occupant = ((ChatRoom) cc).lastMessage.sender;
							}else{
								occupant = HKBUService.getOwnContact();
							}
							
							lastChatView.setText(TextFormatter.getMemberName(occupant) + " : " + ((ChatRoom) cc).lastMessage.body);
							dateView.setText(TextFormatter.formatDate(((ChatRoom) cc).lastMessage.getTimestamp()));
							timeView.setText(TextFormatter.formatTime24(((ChatRoom) cc).lastMessage.getTimestamp()));
						}
						
						Log.e("ChatsListAdapterReadCheck", "((ChatRoom) cc).lastMessage.isRead is " + ((ChatRoom) cc).lastMessage.seen);

						if (!((ChatRoom) cc).lastMessage.seen) {
							lastChatView.setTypeface(null, Typeface.BOLD);
						} else {
							lastChatView.setTypeface(null, Typeface.NORMAL);
						}
					} else {
						// no last message: leave the fields blank
						lastChatView.setText("");
						dateView.setText("");
						timeView.setText("");
					}
				}
				// Shared badge logic for both Conversation kinds. It stays hidden when neither
				// branch set a count.
				if (unread > 0) {
					unreadView.setVisibility(View.VISIBLE);
					unreadView.setText("" + unread);
				} else {
					unreadView.setVisibility(View.GONE);
				}

			}
		}

		// Set outside the contextRef check, so listeners are reattached on every bind. A recycled
		// row then reports its new position, not the one it was first built for.
		view.setOnClickListener(new ItemClickListener(position));
		view.setOnLongClickListener(new ItemLongClickListener(position));

		return view;
	}

	/**
	 * Removes the first element equal to contact from the shared list. getCount and getView see
	 * the change the next time the list is drawn.
	 */
	public void removeContact(ChatListItem contact) {
		items.remove(contact);
	}

	/**
	 * Caches the six child views of one row. It is stored with setTag and read back in getView.
	 */
	class ViewHolder {
		ImageView avatarView;
		TextView nameView, lastChatView, unreadView, dateView, timeView;

		private ViewHolder() {
		}
	}
}
