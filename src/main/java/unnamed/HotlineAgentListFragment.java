/*
 * Agent screen listing hotline cases, reloaded each time the fragment resumes. onResume starts
 * LoadCasesTask, which shows the progress bar and, on a background thread, collects from
 * ChatDatabase the cases of each hotline in userData.agentHotlines into the fragment's cases list.
 * Back on the main thread it builds a new HotlineCaseAdapter around that list and attaches it. Row
 * taps come from the list view or from the adapter's row listener; both end in onItemClick, which
 * opens ChatWindow for the case. The task writes straight into the fragment's fields, so
 * onCreateView must set the views and manager before onResume runs it.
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

public class HotlineAgentListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Replaced by a new instance on each load; onItemClick reads it, so it has to be set by a
     * finished load before a tap is handled.
     */
    public HotlineCaseAdapter adapter;
    View.OnClickListener chatsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            (LinphoneActivity.getInstance()).changeScreen(AppScreen.CHATSLIST, null, false);
        }
    };
    /**
     * Filled by LoadCasesTask: set to a fresh list at the start of each background run and then
     * shared with the adapter built from it.
     */
    ArrayList<CaseContext> cases;
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    View hotlineButton;
    ListView listView;
    ProgressBar progressBar;
    ChatDatabase manager;
    View rootView;

    /**
     * Static, so it holds no hidden reference to an outer instance; it reaches the fragment only
     * through owner.
     */
    public static class LoadCasesTask extends AsyncTask<Void, Integer, Void> {
        HotlineAgentListFragment owner;

        public LoadCasesTask(HotlineAgentListFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, so the bar is visible while cases
            // load.
            owner.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new list on each run, so cases from an earlier load are not kept or duplicated;
            // the adapter on screen still holds the old list until onPostExecute replaces it.
            owner.cases = new ArrayList<CaseContext>();

            Log.e("HotlineAgentList", "I'm in ChatLists doInBackground 1");
            // Walks the agent's hotlines in order and appends each one's cases, so rows are
            // grouped by hotline; e.g. hotlines with 2 and 3 cases give 5 rows, the first 2 from
            // the first hotline.
            for (int i = 0; i < HKBUService.getInstance().userData.agentHotlines.size(); i ++) {
                Log.e("HotlineAgentList", "I'm in ChatLists doInBackground 2");
                GroupInfo contact = HKBUService.getInstance().userData.agentHotlines.get(i);
                ArrayList<CaseContext> casesTemp = owner.manager.getHotlineCases(contact.jid);

                for (int j = 0; j < casesTemp.size(); j ++) {
                    owner.cases.add(casesTemp.get(j));
                }
            }

            Log.e("HotlineAgentList", "I'm in ChatLists doInBackground 3");
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns, so touching views here is
            // allowed.
            owner.progressBar.setVisibility(View.GONE);
            Log.e("HotlineAgentList", "I'm in ChatLists onResume 3");

            // A new adapter on every load instead of a notify, since cases now refers to a list
            // the old adapter never saw.
            owner.adapter = new HotlineCaseAdapter(LinphoneActivity.getInstance(), owner.cases, owner);

            Log.e("HotlineAgentList", "I'm in ChatLists onResume 4");
            owner.listView.setAdapter(owner.adapter);

            Log.e("HotlineAgentList", "I'm in ChatLists onResume 5");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("HotlineAgentList", "I'm in ChatLists onCreate 1");
        rootView = inflater.inflate(R.layout.public_chat_list_fragment, null);
        Log.e("HotlineAgentList", "I'm in ChatLists onCreate 2");
        listView = (ListView) rootView.findViewById(R.id.chatsList);
        Log.e("HotlineAgentList", "I'm in ChatLists onCreate 3");
        hotlineButton = rootView.findViewById(R.id.buttonTwo);
        hotlineButton.setOnClickListener(chatsButtonListener);
        listView.setOnItemClickListener(this);
        listView.setOnItemClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_horizontal);
        // Set here because onResume, which follows, starts the task whose background step calls
        // owner.manager.
        manager = ChatDatabase.getInstance(getActivity().getApplicationContext());
        TextView heading = (TextView) rootView.findViewById(R.id.windowHeading);
        heading.setText(R.string.hotline_agent);
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.e("HotlineAgentList", "I am in onResume");

        // A fresh load on every resume, so coming back from ChatWindow shows the cases as they now
        // stand.
        new LoadCasesTask(this).execute();
        ((LinphoneActivity) getActivity()).onChatListResumed();
        HKBUService.clearMessageNotification();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("HotlineAgentList", "Im in onItemClick");
        // getCase gives null for a position past the end, and then nothing is opened.
        CaseContext hotlineCase = adapter.getCase(position);
        if (hotlineCase != null) {
            openChatWindow(hotlineCase);
        }
    }

    /**
     * Passes the case's hotline id, case id, the student as the window's peer (other_id) and the
     * numeric status as hotlineFlag; isHotlineAgent marks the window as the agent side.
     */
    public void openChatWindow(CaseContext hotlineCase) {
        if (hotlineCase != null) {

            Intent chatWindow = new Intent(getActivity(), ChatWindow.class);

            chatWindow.putExtra("isHotlineAgent", true);
            chatWindow.putExtra("hotlineID", hotlineCase.hotlineId);
            chatWindow.putExtra("caseId", hotlineCase.caseId);
            chatWindow.putExtra("other_id", hotlineCase.studentId);
            chatWindow.putExtra("hotlineFlag", hotlineCase.status);
            startActivity(chatWindow);
        }
    }
}
