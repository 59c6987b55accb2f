/*
 * Feeds a list view with one row per broadcast list from a caller's ChatRoom list, each row
 * showing a fixed icon, the group name and a checkbox. The checked state is read from the owning
 * fragment on every draw. Taps on the row or the checkbox go back to that fragment's onItemClick
 * with the row position. The fragment therefore holds the selection, and this adapter only renders
 * it.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BroadcastListAdapter extends ArrayAdapter {

	ArrayList<ChatRoom> contacts;
	ChatDatabase contactManager;
	LayoutInflater inflater;
	Drawable icon04, icon05, technicalIcon, usersIcon;
	BroadcastListFragment fragment;
	
	WeakReference<Context> contextRef;
	
	
	public BroadcastListAdapter(Context context, ArrayList<ChatRoom> contacts, BroadcastListFragment fragment)
	{
		// The base adapter is given no items; the count and item overrides below read from the
		// contacts list instead, so rows come only from that list.
		super(context, 0);		
		
		contextRef = new WeakReference<Context>(context);
		
		contactManager = ChatDatabase.getInstance(context);
		
		inflater = LayoutInflater.from(context);
		
		this.contacts = contacts;
		
	    this.fragment = fragment;	
		
		// The drawables are loaded once here rather than on each row draw.
		icon04 = context.getResources().getDrawable(R.drawable.hkbu_icon_04);
		icon05 = context.getResources().getDrawable(R.drawable.hkbu_icon_05);
		technicalIcon = context.getResources().getDrawable(R.drawable.technical3);
		usersIcon = context.getResources().getDrawable(R.drawable.users6);
		
	}
	
	@Override
    public int getCount() {
    	//if we have contacts, then return the size
    	return ValueChecks.hasItems(contacts) ? contacts.size() : 0;
    }
	
	@Override
	public Object getItem(int position){
		return getContact(position);
	}
	
	/**
	 * Returns null for a position at or past the end of the list, or when the list has no items.
	 */
	public ChatRoom getContact(int position)
	{
		//if has items, and position < contactsSize
		if(ValueChecks.hasItems(contacts) && position < contacts.size())
		{
			return contacts.get(position);
		}
		
		//else return null
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ChatRoom contact = getContact(position);
		
		View view; 
		
		if(convertView == null)
		{
			view = inflater.inflate(R.layout.broadcast_list_item, null);
		}
		else
		{
			view = convertView;
		}
		

		TextView contactName = (TextView) view.findViewById(R.id.contact_name);
		
		CheckBox isSelected = (CheckBox) view.findViewById(R.id.isSelected);
		// Set on every bind, since a recycled row may still show the check state of the row it
		// last displayed.
		isSelected.setChecked(fragment.isSelected(contact));
		isSelected.setOnClickListener(new PositionClickListener(position));
		
		ImageView contactPic = (ImageView) view.findViewById(R.id.contact_pic);
		
		
		contactName.setSelected(true);
	

		contactName.setOnTouchListener(touchListener);
		
		
		
		TextView unreadCount = (TextView) view.findViewById(R.id.unreadCount);
		
		
		
		contactPic.setImageDrawable(icon04);

		contactName.setText(TextFormatter.getGroupName(contact));
		// The row and its checkbox each get a new listener holding this position on every bind, so
		// a recycled row reports its current position.
		view.setOnClickListener(new PositionClickListener(position));
		

		return view;
	}

	
	android.view.View.OnTouchListener touchListener  = new android.view.View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			Log.e("ChatsListAdapterDoNothing","in ontouchlistener");
			arg0.setSelected(true);
			// Marks the name as selected and hands the same event to the parent row, returning
			// whether the row handled it, so a touch on the name still acts on the row.
			return ((View) arg0.getParent()).onTouchEvent(arg1);
		}
	};

	/**
	 * Forwards a click on a row or its checkbox to the fragment as an item click
	 */
    class PositionClickListener implements android.view.View.OnClickListener {
		  int position = 0;
		  
		  public PositionClickListener(int position)
		  {
			  this.position = position;
		  }
		  
		@Override
		public void onClick(View v) {
			if(fragment!=null){
				fragment.onItemClick(null, null, position, 0);
			}
		}

    }

}
