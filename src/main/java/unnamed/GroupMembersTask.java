/*
 * Removes the other members from a group room and then leaves it. The constructor builds a
 * KickMucTask for every participant except the current user and a LeaveMucTask for the room. In
 * the background it runs the kick first and the leave second, one after the other on the same
 * thread. On the UI thread, completion is handed only to the leave task's onLeaveFinished.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.welsanor.hkbu.chat.xmpp.GroupDetailPage;

import java.util.ArrayList;

import org.linphone.HKBUService;

public class GroupMembersTask extends AsyncTask<Void, Void, Void> {
    private KickMucTask kickTask;
    private LeaveMucTask leaveTask;
    private Context context;

    public GroupMembersTask(Context context, final ChatRoom info, GroupDetailPage window) {
        this.context = context;

        ArrayList<VCardContact> occupants = new ArrayList<VCardContact>();

        // collect all participants except the current user
        if (info.participants != null) {
            for (VCardContact participant : info.participants) {
                if (participant.vcard.getJabberId()
                        .equals(
                                HKBUService.getBareJid())) {
                    continue;
                } else {
                    occupants.add(participant);
                }
            }
        }

        kickTask = new KickMucTask(occupants, info, window);
        leaveTask = new LeaveMucTask(this.context, info.roomId, window);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        return runTasks(arg0);
    }

    @Override
    public void onPostExecute(Void result) {
        onTaskComplete(result);
    }

    /**
     * Both tasks' methods are called directly on this thread rather than started as separate
     * AsyncTasks, so the leave begins only after kickOccupants returns.
     */
    protected Void runTasks(Void... arg0) {
        kickTask.kickOccupants(arg0);
        leaveTask.leaveRoom(arg0);

        return null;
    }

    /**
     * Only the leave task's result handler runs; the kick task's never does.
     */
    public void onTaskComplete(Void result) {
        leaveTask.onLeaveFinished(result);
    }
}
