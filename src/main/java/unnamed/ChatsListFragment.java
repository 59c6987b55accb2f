package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;
import com.welsanor.hkbu.chat.xmpp.StartGroupChat;

import java.util.ArrayList;
import java.util.Collections;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

/**
 * Lists joined chat rooms. The list is rebuilt on every resume and whenever the group update
 * broadcast arrives while the fragment is resumed.
 */
public class ChatsListFragment extends Fragment implements AdapterView.OnItemClickListener {
    View view;
    ArrayList<ChatListItem> chatItems;
    public ChatsListAdapter adapter;
    ListView listView;
    View newChatButton;
    ProgressBar progressBar;
    ChatDatabase chatManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.private_chat_list_fragment, null);

        listView = (ListView) view.findViewById(R.id.chatsList);
        newChatButton = view.findViewById(R.id.buttonTwo);
        newChatButton.setOnClickListener(chatsButtonListener);

        listView.setOnItemClickListener(this);
        listView.setOnItemClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_horizontal);

        chatManager = ChatDatabase.getInstance(getActivity().getApplicationContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("ChatsList", "I am in onResume");

        // Each resume starts a new load, and that load replaces the adapter when it finishes.
        new ChatsLoader(this).execute();
        ((LinphoneActivity) getActivity()).onChatListShown();
        HKBUService.clearMessageNotification();

        // Registered here and unregistered in onPause, so the calls stay paired. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.welsanor.hkbu.broadcast.group.did.update"));
    }
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }


    /**
     * The new-chat button switches the activity to the CHATSLIST screen and does not open a
     * dialog.
     */
    View.OnClickListener chatsButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            LinphoneActivity.getInstance().showScreen(AppScreen.CHATSLIST, null, false);
        }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    /**
     * Option 0 starts a group chat and option 10 asks for a recipient. Any other choice only
     * closes the dialog.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            switch (which) {
                case 0:
                    startGroupChat();
                    break;

                case 10:
                    final View dialogView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.add_chat_dialog, null);
                    final EditText recipientField = (EditText) dialogView
                            .findViewById(R.id.mRecipientField);
                    DialogInterface.OnClickListener startChatListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Empty input opens nothing. The typed text becomes the name of a new
                            // DataRecord with no session, so openChat has no message to mark read.
                            String to = recipientField.getText().toString();
                            DataRecord cc = new DataRecord();
                            cc.name = to;
                            if (ValueChecks.isNotEmpty(to)) {
                                openChat(cc);
                            }
                        }
                    };
                    AlertDialog dialogBox = new AlertDialog.Builder(getActivity())
                            .setPositiveButton(R.string.start_chat, startChatListener)
                            .setNegativeButton(R.string.cancel, cancelListener)
                            .setView(dialogView).create();
                    dialogBox.show();


                    break;

                default:
                    break;
            }

        }

    };

    /**
     * Reloads the list when a group update is broadcast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            new ChatsLoader(ChatsListFragment.this).execute();
        }
    };


    /**
     * The adapter's row click listener also calls this, with null parent and view, so only
     * position may be used. adapter is assigned only when the first load completes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        Log.e("ChatsListOnItemClick", "Im in onItemClick");

        ChatListItem item = adapter.getItemAt(position);
        if (item != null) {
            // Only Conversation items open a chat. Other item types are ignored.
            if (item instanceof Conversation) {
                Conversation cc = (Conversation) item;
                Log.e("ChatsListOnItemClick", "cc is " + cc);
                openChat(cc);
            } else if (item instanceof PublicChatItem) {
            } else if (item instanceof HotlineStudentItem) {
            }
        }

    }

    /**
     * Marks the last message read and stores it before starting ChatWindow. A DataRecord opens a
     * one-to-one chat and a ChatRoom passes isMUC. Read-marking still happens when the name is
     * empty, but no window opens.
     */
    public void openChat(Conversation cc) {
        if (cc != null) {
            ChatDatabase chatDatabase = ChatDatabase.getInstance(getActivity());
            if (cc instanceof DataRecord) {
                if (((DataRecord) cc).lastMessage != null) {
                    Log.e("ChatsListAdapterReadCheck", "setting mi as read");
                    ((DataRecord) cc).lastMessage.isRead = true;
                    chatDatabase.updateMessage(((DataRecord) cc).lastMessage);
                }
                if (ValueChecks.isNotEmpty(((DataRecord) cc).name)) {
                    Intent i = new Intent(getActivity(), ChatWindow.class);
                    i.putExtra("other_id", ((DataRecord) cc).name);
                    startActivity(i);
                }
            } else if (cc instanceof ChatRoom) {
                if (((ChatRoom) cc).lastMessage != null) {
                    Log.e("ChatsListAdapterReadCheck", "setting lastMessage as read");
                    ((ChatRoom) cc).lastMessage.isRead = true;
                    chatDatabase.updateMessage(((ChatRoom) cc).lastMessage);
                }
                if (ValueChecks.isNotEmpty(((ChatRoom) cc).roomId)) {
                    Intent i = new Intent(getActivity(), ChatWindow.class);
                    i.putExtra("other_id", ((ChatRoom) cc).roomId);
                    i.putExtra("isMUC", true);
                    startActivity(i);
                }
            }
        }
    }


    public void startGroupChat() {
        Intent i = new Intent(getActivity(), StartGroupChat.class);
        startActivity(i);
    }


    /**
     * Static task that holds the fragment explicitly. Each load fills its own list on the
     * background thread and hands it to chatItems on the main thread in onPostExecute.
     */
    public static class ChatsLoader extends AsyncTask<Void, Void, Void> {

        ChatsListFragment mFragment;
        ArrayList<ChatListItem> items;
        public ChatsLoader(ChatsListFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void onPreExecute() {
            mFragment.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<ChatRoom> chatRooms = mFragment.chatManager.getJoinedRooms();
            items = new ArrayList<ChatListItem>();
            // When hasItems fails, the loop does not run and items stays an empty list.
            for (int i = 0; ValueChecks.hasItems(chatRooms)
                    && i < chatRooms.size(); i++) {
                ChatRoom chatRoom = chatRooms.get(i);
                items.add(chatRoom);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            updateList(v);
        }

        public void updateList(Void v) {

            // Runs on the main thread. The list is sorted in place, then a new adapter replaces
            // the old one.
            mFragment.progressBar.setVisibility(View.GONE);

            Log.e("ChatsList", "I'm in ChatLists onResume 3");

            mFragment.chatItems = items;
            ArrayList<ChatListItem> mItems = mFragment.chatItems;
            Collections.sort(mItems, ChatListFragment.conversationComparator);


            mFragment.adapter = new ChatsListAdapter(LinphoneActivity.getInstance(), mItems, mFragment);
            Log.e("ChatsList", "I'm in ChatLists onResume 4");
            mFragment.listView.setAdapter(mFragment.adapter);

            Log.e("ChatsList", "I'm in ChatLists onResume 5");
        }

    }

}
