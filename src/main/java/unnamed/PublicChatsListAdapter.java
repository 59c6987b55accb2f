/*
 * Turns a list of chat items into rows of the chat list. getView inflates a fresh row for each
 * position, fills it from the item at that position, and attaches a click listener that forwards
 * the position to the fragment. One-to-one records and group rooms share the preview, date, time
 * and bold-when-unread logic. They differ in where the name and sender come from. The unread badge
 * reads its count from ChatDatabase under the record name or the room id.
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

/**
 * Adapter for the chat list. Rows come from the list passed to the constructor rather than from
 * ArrayAdapter's own storage, so getCount and getItem are overridden to read that list. The super
 * constructor gets resource 0 because getView inflates its own layout.
 */
public class PublicChatsListAdapter extends ArrayAdapter {

    /**
     * Held weakly so the adapter does not keep the context alive. getView skips all binding once
     * the context has been collected.
     */
    WeakReference<Context> contextRef;
    /**
     * Built once from the constructor's context and used for every row.
     */
    LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes to this list show once the adapter is told its
     * data changed.
     */
    ArrayList<ChatListItem> items;
    /**
     * Serves as the click target and as the source of the activity for the "me" label in group
     * previews. Clicks are dropped when it is null, but group previews need it set.
     */
    PublicChatsListFragment itemClickListener;

    Drawable userIcon;
    Drawable groupIcon;
    Drawable supportIcon;
    Drawable contactIcon;

    /**
     * Shared instance from getInstance, queried once per bound row for the unread count.
     */
    ChatDatabase chatManager;

    @Override
    public Object getItem(int position) {
        // Delegates to getItemAt, so a position past the end yields null instead of an exception.
        return this.getItemAt(position);
    }

    public PublicChatsListAdapter(Context context, ArrayList<ChatListItem> items, PublicChatsListFragment itemClickListener){
        super(context, 0);
        contextRef = new WeakReference<Context>(context);
        chatManager = ChatDatabase.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.itemClickListener = itemClickListener;

        // All four icons are resolved from the context's resources at construction.
        this.contactIcon = context.getResources().getDrawable(R.drawable.hkbu_icon_04);
        this.groupIcon = context.getResources().getDrawable(R.drawable.hkbu_icon_05);
        this.supportIcon = context.getResources().getDrawable(R.drawable.technical3);
        this.userIcon = context.getResources().getDrawable(R.drawable.users6);

    }

    @Override
    public int getCount() {
        // When ValueChecks.hasItems rejects the list, the adapter reports zero rows.
        if (ValueChecks.hasItems(items)) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns null when the list has no items or the position is at or beyond its size. Callers
     * must handle a null row.
     */
    public ChatListItem getItemAt(int position) {
        // Only the upper bound is checked, so position must not be negative.
        if (ValueChecks.hasItems(items) && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Marks the touched text view as selected, then hands the same event to its parent's
     * onTouchEvent. That way a touch on the name or preview text still reaches the row.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.e("ChatsListAdapterDoNothing", "in ontouchlistener");
            v.setSelected(true);
            // Returns whatever the parent's onTouchEvent returns, so the parent decides whether
            // the gesture is consumed.
            return ((View) v.getParent()).onTouchEvent(event);
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With no live context nothing is inflated and convertView stays as passed in. It must
        // then be non-null, because the click listener is set on it below.
        if (contextRef.get() != null) {

            // A new row is inflated on every call and convertView is never reused. Typeface, badge
            // visibility and text set for one item therefore cannot carry over to another row.
            convertView = inflater.inflate(R.layout.chat_contact_list_item, null);
            TextView contactName = (TextView)convertView.findViewById(R.id.contact_name);
            TextView lastChatSession = (TextView) convertView.findViewById(R.id.last_chat);
            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            ImageView contactPic = (ImageView) convertView.findViewById(R.id.contact_pic);

            final ChatListItem cc = getItemAt(position);
            // Stays 0 for a Conversation that is neither a record nor a room, which hides the
            // badge.
            int cnt = 0;

            // Only Conversation items are bound. Any other item, including a null from getItemAt,
            // leaves the layout's defaults and gets only the click listener.
            if (cc instanceof Conversation) {

                Conversation sv = (Conversation)cc;

                contactName.setSelected(true);
                lastChatSession.setSelected(true);
                // Looked up only for Conversation rows. The badge code at the end of this branch
                // is its only user.
                final TextView unreadCount = (TextView)convertView.findViewById(R.id.unreadCount);

                contactName.setOnTouchListener(touchListener);
                lastChatSession.setOnTouchListener(touchListener);

                if (cc instanceof DataRecord) {
                    contactName.setText(TextFormatter.getContactName(((DataRecord) sv).name));
                    // The unread count is keyed by the record's name, the same key the group
                    // branch uses for rooms.
                    cnt = chatManager.getUnreadCount(((DataRecord) sv).name);
                    Log.e("ChatsListAdapaterUnreadCount", "for jid " + ((DataRecord) sv).name + " unread count is " + cnt);
                    if (((DataRecord) sv).lastMessage != null) {
                        if (((DataRecord)sv).lastMessage.attachment != null){
                            // An attachment shows this fixed label instead of the body text.
                            lastChatSession.setText("[attachment]");
                        } else {
                            lastChatSession.setText(((DataRecord) sv).lastMessage.body);
                        }

                        // Date and time are both formatted from the same getTimestamp value.
                        tvDate.setText(TextFormatter.formatDate(((DataRecord) sv).lastMessage.getTimestamp()));
                        tvTime.setText(TextFormatter.formatTime24(((DataRecord) sv).lastMessage.getTimestamp()));
                        Log.e("ChatsListAdapterReadCheck", "((ChatContact) cc).mi.isRead is " + ((DataRecord) sv).lastMessage.isRead);
                        // Both branches set the typeface explicitly: bold for an unread last
                        // message, normal for a read one.
                        if (!((DataRecord) sv).lastMessage.isRead)
                            lastChatSession.setTypeface(null, Typeface.BOLD);
                        else
                            lastChatSession.setTypeface(null, Typeface.NORMAL);
                    } else {
                        // Without a last session the preview, date and time are cleared, so the
                        // row shows only the name.
                        lastChatSession.setText("");
                        tvDate.setText("");
                        tvTime.setText("");
                    }

                } else if (cc instanceof ChatRoom) {
                    cnt = chatManager.getUnreadCount(((ChatRoom) sv).roomId);
                    Log.e("ChatsListAdapaterUnreadCount", "for jid " + ((ChatRoom) sv).roomId + " unread count is " + cnt);

                    // Only group rows load an avatar here, with hkbu_icon_04 as the placeholder.
                    // Record rows keep the layout's image.
                    AvatarLoader.loadAvatarWithPlaceholder(contactPic, ((ChatRoom) cc).roomId, R.drawable.hkbu_icon_04, true);

                        // The group title is derived from the whole room object, not just its id.
                        contactName.setText(TextFormatter.getGroupName((ChatRoom)cc));

                    if (((ChatRoom) cc).lastMessage != null) {
                            if (((ChatRoom)cc).lastMessage.attachment != null){
                                lastChatSession.setText("[attachment]");
                            } else {
                                String senderName="";
                                if (((ChatRoom)cc).lastMessage.incoming){
                                    // For an incoming message the sender label is derived from
                                    // lastMessage.groupJid.
                                    senderName = TextFormatter.getContactName(((ChatRoom)cc).lastMessage.groupJid);
                                } else {
                                    // Outgoing messages use the R.string.me label, read through
                                    // the fragment's activity, so the fragment must be attached
                                    // while rows bind.
                                    senderName = this.itemClickListener.getActivity().getString(R.string.me);
                                }

                                // A system message's display text replaces the "sender : text"
                                // preview.
                                if (((ChatRoom)cc).lastMessage.attachment != null) {
                                    lastChatSession.setText(((ChatRoom)cc).lastMessage.attachment.getDisplayText());
                                } else {
                                    // For example, sender "Ann" and body "hi" give "Ann : hi".
                                    lastChatSession.setText(senderName + " : " + ((ChatRoom) cc).lastMessage.body);
                                }
                            }

                        // Date, time and read state come from lastMessage even when the preview
                        // shows "[attachment]".
                        tvDate.setText(TextFormatter.formatDate(((ChatRoom) cc).lastMessage.getTimestamp()));
                        tvTime.setText(TextFormatter.formatTime24(((ChatRoom) cc).lastMessage.getTimestamp()));
                        Log.e("ChatsListAdapterReadCheck", "((ChatRoom) cc).lastMessage.isRead is " + ((ChatRoom) cc).lastMessage.isRead);
                        if (!((ChatRoom) cc).lastMessage.isRead)
                            lastChatSession.setTypeface(null, Typeface.BOLD);
                        else
                            lastChatSession.setTypeface(null, Typeface.NORMAL);
                    } else {
                        lastChatSession.setText("");
                        tvDate.setText("");
                        tvTime.setText("");
                    }
                }

                // The badge shows only for a positive count. GONE, rather than INVISIBLE, frees
                // its space in the row.
                if (cnt > 0) {
                    unreadCount.setVisibility(View.VISIBLE);
                    // Prefixing "" turns the int into text. A bare int passed to setText would be
                    // taken as a string resource id.
                    unreadCount.setText("" + cnt);
                } else {
                    unreadCount.setVisibility(View.GONE);
                }
            }

        }
        // Attached even when the context is gone. It captures the position at bind time.
        convertView.setOnClickListener(new ItemClickListener(position));
        return convertView;
    }

    /**
     * Forwards a row click to the fragment's onItemClick with null parent and view and id 0. Only
     * the position carries data.
     */
    class ItemClickListener implements View.OnClickListener {
        /**
         * Fixed at construction. A row bound again later gets a new listener with its own
         * position.
         */
        int position;
        public ItemClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View view) {
            if (itemClickListener!=null) {
                itemClickListener.onItemClick(null, null, position, 0);
            }
        }
    }


}
