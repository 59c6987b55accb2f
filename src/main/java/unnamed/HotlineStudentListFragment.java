/*
 * Student screen listing the hotline rooms from userData.studentHotlines, reloaded each time the
 * fragment resumes. onResume starts LoadContactsTask, which on a background thread points the
 * fragment's contacts at that list. Back on the main thread it creates a ChatContactAdapter the
 * first time, or notifies the existing one, and attaches it to the list view. A tap on a row
 * reaches onItemClick from the list view or from the adapter's row listener and opens ChatWindow
 * for that room. The task writes into the fragment's views through owner, so onCreateView must set
 * them before onResume starts it.
 */
package unnamed;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.util.ArrayList;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

public class HotlineStudentListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Created by the first load and then kept; later loads only notify it.
     */
    public ChatContactAdapter adapter;
    View.OnClickListener chatsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            (LinphoneActivity.getInstance()).changeScreen(AppScreen.CHATSLIST, null, false);
        }
    };
    /**
     * Refers to the service's studentHotlines list itself, not a copy, and the adapter reads that
     * same list.
     */
    ArrayList<GroupInfo> contacts;
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    View button;
    ListView listView;
    ProgressBar progressBar;
    ChatDatabase manager;
    View rootView;

    /**
     * Static, so it holds no hidden reference to an outer instance; it reaches the fragment only
     * through owner.
     */
    public static class LoadContactsTask extends AsyncTask<Void, Integer, Void> {
        HotlineStudentListFragment owner;

        public LoadContactsTask(HotlineStudentListFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, so the bar is visible during the
            // load.
            owner.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.e("ChatsList", "I'm in ChatLists ChatFragmentLoader chatContactsTemp is " + HKBUService.getInstance().chatListRows);
            // Only a reference is taken here; no database read or copy happens on the background
            // thread.
            owner.contacts = HKBUService.getInstance().userData.studentHotlines;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            owner.progressBar.setVisibility(View.GONE);
            Log.e("ChatsList", "I'm in ChatLists onResume 3");
            // The first load builds the adapter around the list it gets then; later loads call
            // notifyDataSetChanged, which redraws from the list the adapter already holds.
            if (owner.adapter == null) {
                owner.adapter = new ChatContactAdapter(LinphoneActivity.getInstance(), owner.contacts, owner);
            } else {
                owner.adapter.notifyDataSetChanged();
            }
            Log.e("ChatsList", "I'm in ChatLists onResume 4");
            // Set again even when the adapter is unchanged, so a list view that onCreateView has
            // created anew also gets it.
            owner.listView.setAdapter(owner.adapter);

            Log.e("ChatsList", "I'm in ChatLists onResume 5");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("ChatsList", "I'm in ChatLists onCreate 1");
        rootView = inflater.inflate(R.layout.public_chat_list_fragment, null);
        Log.e("ChatsList", "I'm in ChatLists onCreate 2");
        listView = (ListView) rootView.findViewById(R.id.chatsList);
        Log.e("ChatsList", "I'm in ChatLists onCreate 3");
        button = rootView.findViewById(R.id.buttonTwo);
        button.setOnClickListener(chatsButtonListener);
        listView.setOnItemClickListener(this);
        listView.setOnItemClickListener(this);
        // Must be set here, before onResume starts the task whose onPreExecute shows this bar.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_horizontal);
        manager = ChatDatabase.getInstance(getActivity().getApplicationContext());
        TextView heading = (TextView) rootView.findViewById(R.id.windowHeading);
        heading.setText(R.string.hotline_student);
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.e("ChatsList", "I am in onResume");

        // A fresh load on every resume, so the list reflects studentHotlines as it now stands.
        new LoadContactsTask(this).execute();
        ((LinphoneActivity) getActivity()).onChatListResumed();
        HKBUService.clearMessageNotification();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("ChatsListOnItemClick", "Im in onItemClick");
        // getContact gives null for a position past the end, and then nothing is opened.
        GroupInfo contact = adapter.getContact(position);
        if (contact != null) {
            openChatWindow(contact);
        }
    }

    /**
     * The room name is passed as hotlineID and as the window's peer (other_id). Unlike the agent
     * flow, no case id, student id or status is sent.
     */
    public void openChatWindow(GroupInfo contact) {
        if (contact != null) {
            Intent chatWindow = new Intent(getActivity(), ChatWindow.class);

            chatWindow.putExtra("isHotlineStudent", true);
            chatWindow.putExtra("hotlineID", contact.jid);
            chatWindow.putExtra("other_id", contact.jid);
            startActivity(chatWindow);
        }
    }
}
