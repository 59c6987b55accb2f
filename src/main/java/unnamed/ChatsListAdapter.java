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

/**
 * Built with resource 0 and no backing list. getCount and getItem read chatItems directly, so
 * ArrayAdapter's own add or remove do not change the rows.
 */
public class ChatsListAdapter extends ArrayAdapter {
    LayoutInflater inflater;
    ArrayList<ChatListItem> chatItems;
    /**
     * Held weakly. Once the context is gone, getView fills nothing and returns convertView
     * unchanged.
     */
    WeakReference<Context> contextRef;
    ChatDatabase chatManager;
    ChatsListFragment fragment;

    Drawable icon04Drawable = null;
    Drawable icon05Drawable = null;
    Drawable technicalDrawable = null;
    Drawable usersDrawable = null;

    /**
     * Marks the touched text view selected, then hands the event to the row view so the row still
     * handles the touch. The row's result is returned.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.e("ChatsListAdapterDoNothing", "in ontouchlistener");
            v.setSelected(true);
            return ((View) v.getParent()).onTouchEvent(event);
        }
    };

    public ChatsListAdapter(Context context, ArrayList<ChatListItem> chatItems, ChatsListFragment fragment) {
        super(context, 0);
        this.contextRef = new WeakReference<Context>(context);
        chatManager = ChatDatabase.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.chatItems = chatItems;
        this.fragment = fragment;
        icon04Drawable = context.getResources().getDrawable(R.drawable.hkbu_icon_04);
        icon05Drawable = context.getResources().getDrawable(R.drawable.hkbu_icon_05);
        technicalDrawable = context.getResources().getDrawable(R.drawable.technical3);
        usersDrawable = context.getResources().getDrawable(R.drawable.users6);
    }

    @Override
    public int getCount() {
        // An empty list, or one that fails hasItems, counts as zero rows.
        return ValueChecks.hasItems(chatItems) ? chatItems.size() : 0;
    }


    /**
     * Positions at or past the end return null. Only the upper bound is checked.
     */
    public ChatListItem getItemAt(int position) {
        return ValueChecks.hasItems(chatItems)
                && position < chatItems.size() ? chatItems.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (contextRef.get() != null) {
            // A new row is inflated on every call, so convertView is never reused and no state
            // carries over from earlier bindings.
            view = inflater.inflate(R.layout.chat_contact_list_item, null);
            final TextView line1 = (TextView) view
                    .findViewById(R.id.contact_name);
            TextView line2 = (TextView) view.findViewById(R.id.last_chat);
            ImageView contactPic = (ImageView) view
                    .findViewById(R.id.contact_pic);
            TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            TextView tvTime = (TextView) view.findViewById(R.id.tvTime);

            ChatListItem chatItem = getItemAt(position);

            // Only Conversation items fill the row. Other items keep the layout's default
            // content.
            if (chatItem instanceof Conversation) {
                Conversation settableItem = (Conversation) chatItem;
                line1.setSelected(true);
                line2.setSelected(true);
                line1.setOnTouchListener(touchListener);
                line2.setOnTouchListener(touchListener);
                int unreadCount = 0;
                TextView unreadCountView = (TextView) view.findViewById(R.id.unreadCount);
                if (settableItem instanceof DataRecord) {
                    line1.setText(TextFormatter.getContactName(((DataRecord) settableItem).name));
                    unreadCount = chatManager.getUnreadCount(((DataRecord) settableItem).name);
                    Log.e("ChatsListAdapaterUnreadCount", "for jid " + ((DataRecord) settableItem).name + " unread count is " + unreadCount);

                    if (((DataRecord) settableItem).lastMessage != null) {
                        if (((DataRecord) settableItem).lastMessage.attachment != null) {
                            // An attachment takes precedence over the body text.
                            line2.setText("[attachment]");
                        } else {
                            line2.setText(((DataRecord) settableItem).lastMessage.body);
                        }
                        tvDate.setText(TextFormatter.formatDate(((DataRecord) settableItem).lastMessage.getTimestamp()));
                        tvTime.setText(TextFormatter.formatTime24(((DataRecord) settableItem).lastMessage.getTimestamp()));
                        Log.e("ChatsListAdapterReadCheck", "((ChatContact) cc).mi.isRead is " + ((DataRecord) settableItem).lastMessage.isRead);
                        // An unread last message is shown in bold.
                        if (!((DataRecord) settableItem).lastMessage.isRead) {
                            line2.setTypeface(null, Typeface.BOLD);
                        } else {
                            line2.setTypeface(null, Typeface.NORMAL);
                        }
                    } else {
                        // With no session the text fields are cleared. The date and time stay
                        // empty.
                        line2.setText("");
                        tvDate.setText("");
                        tvTime.setText("");
                    }


                } else if (settableItem instanceof ChatRoom) {
                    unreadCount = chatManager.getUnreadCount(((ChatRoom) settableItem).roomId);
                    Log.e("ChatsListAdapaterUnreadCount", "for jid " + ((ChatRoom) settableItem).roomId + " unread count is " + unreadCount);

                    // Only rooms load an avatar, and hkbu_icon_04 is the placeholder.
                    AvatarLoader.loadAvatarWithPlaceholder(contactPic, ((ChatRoom) settableItem).roomId, R.drawable.hkbu_icon_04, true);
                    line1.setText(TextFormatter.getGroupName((ChatRoom) settableItem));
                    if (((ChatRoom) settableItem).lastMessage != null) {

                        if (((ChatRoom) settableItem).lastMessage.attachment != null) {
                            line2.setText("[attachment]");
                        } else {
                            String author = ((ChatRoom) settableItem).lastMessage.incoming ?
                                    TextFormatter.getMemberName(((ChatRoom) settableItem).lastMessage.sender) :
                                    fragment.getActivity().getString(R.string.me);
                            String body = ((ChatRoom) settableItem).lastMessage.body != null ? ((ChatRoom) settableItem).lastMessage.body : "";
                            line2.setText(author + " : " + body);
                        }
                        tvDate.setText(TextFormatter.formatDate(((ChatRoom) settableItem).lastMessage.getTimestamp()));
                        tvTime.setText(TextFormatter.formatTime24(((ChatRoom) settableItem).lastMessage.getTimestamp()));
                        Log.e("ChatsListAdapterReadCheck", "((ChatRoom) cc).lastMessage.isRead is " + ((ChatRoom) settableItem).lastMessage.isRead);
                        if (!((ChatRoom) settableItem).lastMessage.isRead) {
                            line2.setTypeface(null, Typeface.BOLD);
                        } else {
                            line2.setTypeface(null, Typeface.NORMAL);
                        }
                    } else {
                        line2.setText("");
                        tvDate.setText("");
                        tvTime.setText("");
                    }
                }

                // The badge is hidden when the count is zero or below, and shown as plain digits
                // otherwise.
                if (unreadCount > 0) {
                    unreadCountView.setVisibility(View.VISIBLE);
                    unreadCountView.setText(unreadCount + "");
                } else {
                    unreadCountView.setVisibility(View.GONE);
                }
            }
        }

        // A new listener is attached on every bind, so the position it reports always matches the
        // current row.
        view.setOnClickListener(new ContactClickListener(position));
        return view;
    }

    class ContactClickListener implements View.OnClickListener {
        int position;

        public ContactClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Clicks do nothing when no fragment was given.
            if (fragment != null) {
                fragment.onItemClick(null, null, position, 0);
            }
        }
    }

}
