/*
 * Runs the case update in two phases. doInBackground calls the backend and, only on success, sends
 * the case extension out over XMPP and writes a history row. onPostExecute then reports the
 * outcome on the main thread. The success field is the only state the two phases share. Every
 * failure inside doInBackground is caught and logged, so none escapes the task.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welsanor.hkbu.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

/**
 * Accepts (agent = this user) or re-assigns (agent = "") a hotline case. The backend records who
 * holds the case (action updateHotlineCase); only then are the hotline's other agents, the student
 * and this user's other sessions told over XMPP, and the new state is saved locally so the case
 * list shows it.
 */
public class CaseUpdateTask extends AsyncTask<Void, Void, Void> {

    ArrayList<VCardContact> occupants;
    String studentJid;
    String agentJid;
    XMPPConnection connection;
    String hotlineId;
    HotlineExtension caseExtension;

    /**
     * Set from the reply; stays false if the request throws, so onPostExecute shows the failure
     * toast.
     */
    boolean success;

    public CaseUpdateTask(ArrayList<VCardContact> occupants, String studentJid, String agentJid,
                          XMPPConnection connection, String hotlineId, HotlineExtension caseExtension) {
        this.occupants = occupants;
        this.studentJid = studentJid;
        this.agentJid = agentJid;
        this.connection = connection;
        this.hotlineId = hotlineId;
        this.caseExtension = caseExtension;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("student_ssoid", JidUtils.toSsoId(studentJid));
            fields.put("hotline_id", hotlineId);
            fields.put("agent_ssoid", JidUtils.toSsoId(agentJid));
            UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session,
                    UChatApiRequest.ApiAction.UpdateHotlineCase, fields, null, null);
            JSONObject reply = request.executeNow();
            FileLog.error("CaseUpdateTask", "reply is " + reply);
            // optBoolean yields false when the key is missing or is not a boolean, so an
            // unexpected reply counts as a failure.
            success = reply.optBoolean("success");
            if (!success) {
                return null;
            }

            // The agent now holding the case ("" when it is open again).
            caseExtension.caseId = agentJid;
            // A null connection passed to the constructor falls back to the service's current one.
            XMPPConnection xmpp = connection != null ? connection : HKBUService.getXmppConnection();
            String myJid = HKBUService.getBareJid();
            if (occupants != null) {
                for (VCardContact agent : occupants) {
                    String agentJabberId = agent.vcard.getJabberId();
                    // This user is skipped here because it gets its own message below, one that
                    // also carries the student's JID.
                    if (!agentJabberId.equals(myJid)) {
                        Message toAgent = new Message(agentJabberId, Message.Type.chat);
                        toAgent.addExtension(caseExtension);
                        xmpp.sendPacket(toAgent);
                    }
                }
            }
            Message toStudent = new Message(studentJid, Message.Type.chat);
            toStudent.addExtension(caseExtension);
            xmpp.sendPacket(toStudent);

            // Addressed to this user's own bare JID; besides the case extension it carries an
            // OutgoingExtension built from studentJid.
            Message toSelf = new Message(myJid, Message.Type.chat);
            toSelf.addExtension(new OutgoingExtension(studentJid));
            toSelf.addExtension(caseExtension);
            xmpp.sendPacket(toSelf);

            // The history row is stored with an empty body; its groupInfo and attachment carry the
            // case and its new flag for the case list.
            MessageItem historyItem = new MessageItem(HKBUService.generateMessageId(), false, studentJid,
                    new Date(System.currentTimeMillis()), "");
            historyItem.groupInfo = caseExtension;
            historyItem.attachment = new HotlineStatusMessage(myJid, caseExtension.flag);
            ChatDatabase.getInstance(HKBUService.getInstance()).saveMessage(historyItem);
        } catch (Throwable e) {
            // Catching Throwable also covers errors in the XMPP sends; because success was already
            // set by then, such a failure still counts as success.
            FileLog.errorWithException("CaseUpdateTask", "update of the case failed", e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground returns, where toasts and the activity can
        // be touched.
        if (!success) {
            Toast.makeText(HKBUService.getInstance(), HKBUService.getStringResource(R.string.hotline_case_update_failed),
                    Toast.LENGTH_LONG).show();
        } else if (LinphoneActivity.getInstance() != null) {
            LinphoneActivity.getInstance().reloadAgentCases();
        }
    }
}
