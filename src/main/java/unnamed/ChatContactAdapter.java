/*
 * List adapter that shows one row per GroupInfo from the list HotlineStudentListFragment hands it,
 * reading that list in place without changing it. getCount and getContact guard against a list
 * that ValueChecks.hasItems rejects and against positions past the end. getView fills each row
 * with the room's name and subject and a fixed icon. A tap on a row goes through
 * ContactItemClickListener back to the owner's onItemClick with only the position, so the owner
 * looks the room up again through getContact.
 */
package unnamed;

import android.content.Context;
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

public class ChatContactAdapter extends ArrayAdapter {
    WeakReference<Context> contextRef;
    ArrayList<GroupInfo> contacts;
    LayoutInflater inflater;
    ChatDatabase manager;
    HotlineStudentListFragment owner;
    Drawable icon04;
    Drawable icon05;
    Drawable technicalIcon;
    Drawable usersIcon;
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Log.e("ChatsListAdapterDoNothing", "in ontouchlistener");
            // mark the view selected and hand the touch on to the parent
            v.setSelected(true);
            return((View)v.getParent()).onTouchEvent(event);

        }
    };

    /**
     * Routes the base class's item lookup to getContact, so a position past the end gives null
     * rather than reaching the base storage, which holds nothing.
     */
    @Override
    public Object getItem(int position)
    {
        return getContact(position);
    }

    public ChatContactAdapter(Context context, ArrayList<GroupInfo> contacts,
                              HotlineStudentListFragment owner) {
        // Resource id 0 and no items: the base ArrayAdapter stores nothing here, which is why
        // getCount, getItem and getView are overridden to read contacts instead.
        super(context, 0);
        // Held weakly so the adapter does not keep the context alive; getView checks that it is
        // still there before filling a row.
        this.contextRef = new WeakReference<Context>(context);
        this.manager = ChatDatabase.getInstance(context);
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.owner = owner;

        // Drawables are looked up once per adapter rather than on every row bind; getView puts
        // technicalIcon on every row.
        icon04 = context.getResources().getDrawable(R.drawable.hkbu_icon_04);
        icon05 = context.getResources().getDrawable(R.drawable.hkbu_icon_05);
        technicalIcon= context.getResources().getDrawable(R.drawable.technical3);
        usersIcon = context.getResources().getDrawable(R.drawable.users6);
    }

    @Override
    public int getCount() {

        // When ValueChecks.hasItems rejects the list, the adapter reports zero rows, so the list
        // view asks for none.
        if(ValueChecks.hasItems(contacts)){
            return contacts.size();
        } else {
            return 0;
        }
    }
    public GroupInfo getContact(int index){
        // Gives null for an index at or past the end, e.g. index 3 when there are 3 contacts; the
        // fragment's onItemClick skips a null contact.
        if(ValueChecks.hasItems(contacts) && index < contacts.size()){
            return contacts.get(index);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = contextRef.get();
        if (context != null) {

            // Rows are recycled: a passed-in view is refilled, and a new one is inflated only when
            // none is given.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_contact_list_item, null);
            }

            TextView contactNameTextview = (TextView) convertView.findViewById(R.id.contact_name);
            TextView lastChatTextView = (TextView) convertView.findViewById(R.id.last_chat);
            ImageView contactPicView = (ImageView) convertView.findViewById(R.id.contact_pic);
            contactPicView.setImageDrawable(technicalIcon);

            GroupInfo contact = getContact(position);
            contactNameTextview.setText(contact.name);
            lastChatTextView.setText(contact.subject);

        }
        // A new listener on each bind captures this row's position, so a recycled view reports the
        // row it now shows and not the one it showed before.
        convertView.setOnClickListener(new ContactItemClickListener(position));

        return convertView;
    }

    /**
     * Calls the owner's onItemClick with null parent and view and id 0; the owner reads only the
     * position.
     */
    class ContactItemClickListener implements View.OnClickListener {
        int position;

        public ContactItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (owner != null) {
                owner.onItemClick(null, null, position, 0);
            }
        }
    }
}
