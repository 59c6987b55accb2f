/*
 * Lets the user pick one or more broadcast lists from the service's user data and then opens a
 * broadcast chat to them. The fragment owns the selection. The adapter asks isSelected when
 * drawing each row and routes row and checkbox taps to onItemClick. That method toggles the entry
 * by room id, enables the next button only while something is picked, and redraws the list. The
 * next button packs the chosen room ids into an intent for the chat window and switches the main
 * screen to the chats list.
 */
package unnamed;

import android.content.Intent;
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

import java.util.ArrayList;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

public class BroadcastListFragment extends Fragment implements AdapterView.OnItemClickListener{


	public BroadcastListAdapter adapter;
	View rootView;
	ListView contactsListView;
	ArrayList<ChatRoom> allContacts, selectedContacts;
	
	View chatsButton, nextButton;
	
	/**
	 * Opens a broadcast chat with the selected groups
	 */
	View.OnClickListener broadcastClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Room ids are collected in the order the lists were picked, so picking B then A gives
			// [B, A]; with nothing picked the array is empty, though the next button is disabled
			// then.
			ArrayList<String> selectedArray = new ArrayList<String>();
			
			if(ValueChecks.hasItems(selectedContacts)){
				for(int i = 0; i < selectedContacts.size(); i++){
					selectedArray.add(selectedContacts.get(i).roomId);
				}
			}
			
			Intent chatIntent = new Intent( LinphoneActivity.getInstance(), ChatWindow.class );					
			
			chatIntent.putExtra("broadcastGroups", selectedArray.toArray(new String[selectedArray.size()]));
			chatIntent.putExtra("isBroadcasting", true);
			
			LinphoneActivity.getInstance().startActivity(chatIntent);
			
			// After launching the chat window, the host activity is also moved to the chats list
			// screen.
			LinphoneActivity.getInstance().changeScreen(AppScreen.CHATSLIST, null,false);
		}
	};
	
	View.OnClickListener chatsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LinphoneActivity.getInstance().changeScreen(AppScreen.CHATSLIST, null,false);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.e("ChatsList", "I'm in ChatLists onCreate 1");
		
		 rootView = inflater.inflate(R.layout.broadcast_list_fragment, null);
		
		 Log.e("ChatsList", "I'm in ChatLists onCreate 2");
		 
        contactsListView = (ListView) rootView.findViewById(R.id.chatsList);
        
        Log.e("ChatsList", "I'm in ChatLists onCreate 3");
        
        chatsButton = rootView.findViewById(R.id.buttonTwo);
        chatsButton.setOnClickListener(chatsClickListener);
        
        //Contact Clicks
        contactsListView.setOnItemClickListener(this);
        
        contactsListView.setOnItemClickListener(this);
        
        nextButton = rootView.findViewById(R.id.buttonNext);
        // Stays disabled until onItemClick finds at least one list selected.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(broadcastClickListener);
        
         // A new, empty selection is made on each view creation and set before refreshAdapter, so
         // the first row draws already see it.
         selectedContacts = new ArrayList<ChatRoom>();
 		refreshAdapter();
          	
		return rootView;
	}
	
	public void refreshAdapter()
	{
		// The adapter keeps the list it was first built with. Later calls only redraw it (and hand
		// it to a rebuilt list view), so a different list object assigned to broadcastLists is not
		// picked up.
		allContacts = HKBUService.getInstance().userData.broadcastLists;
		if(adapter == null)
		{
			adapter = new BroadcastListAdapter(LinphoneActivity.getInstance(), allContacts, this);
			contactsListView.setAdapter(adapter);
		}
		else
		{
			// Rebinds the kept adapter when the list view was recreated along with a new root
			// view.
			if(contactsListView.getAdapter() != adapter)
				contactsListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e("ChatsListOnItemClick", "Im in onItemClick");
		
		// Also reached from the adapter's click listeners, which pass a null parent and view, so
		// only the position is used.
		ChatRoom contact = adapter.getContact(position);
		
		if(contact != null)
		{
            int alreadySelected = indexOfSelected(contact);
            
            // Toggles by room id: with [A, B] selected, clicking A removes index 0 and leaves [B],
            // and clicking C then appends it to give [B, C].
            if(alreadySelected >= 0) //Already selected
            {
            	selectedContacts.remove(alreadySelected);
            }
            else //New Selected
            {
            	selectedContacts.add(contact);
            }
		}
		
		nextButton.setEnabled(ValueChecks.hasItems(selectedContacts));
        // Redraws the rows so each checkbox reflects the updated selection.
        adapter.notifyDataSetChanged();
		
	}
	

	/**
	 * Compares by room id rather than by object, so a different ChatRoom instance with the same
	 * room id counts as selected; null entries in the selection are skipped.
	 */
	public boolean isSelected(ChatRoom contact)
	{
	   if(!ValueChecks.hasItems(selectedContacts) || contact == null)
	   {
		   return false;
	   }
	   
	   for(int i = 0; i < selectedContacts.size(); i++)
	   {
		   ChatRoom item = selectedContacts.get(i);
		   
		   if(item != null)
		   {
			   //if we have the same name, then return true
			   if(item.roomId.equals(contact.roomId))
			   {
				   return true;
			   }
		   }
	   }
	   
	   //did not find it
	   return false;
	}
	
	
    /**
     * Uses the same room id match as isSelected and returns the position within the selection, or
     * -1 when the contact is absent or null.
     */
    public int indexOfSelected(ChatRoom contact)
    {
       if(!ValueChecks.hasItems(selectedContacts) || contact == null)
       {
    	   return -1;
       }
       
	   for(int i = 0; i < selectedContacts.size(); i++)
	   {
		   ChatRoom item = selectedContacts.get(i);
		   
		   if(item != null)
		   {
			   //if we have the same name, then return its index
			   if(item.roomId.equals(contact.roomId))
			   {
				   return i;
			   }
		   }
	   }
	   
	   //did not find it
	   return -1;
     }
    
}
