/*
 * Asks the server's HTTP API to remove a set of occupants from a group chat. The request carries
 * the session credentials, a JSON array of the occupants' local parts and the room's local part.
 * If the reply is 200 with success true, it sends one kick extension per occupant to the room and
 * drops that occupant from the room's participant list. It then sends the removed user a direct
 * message that names the room. When run as an AsyncTask, the detail page is refreshed afterwards
 * if the kick succeeded.
 */
package unnamed;

import android.os.AsyncTask;

import com.welsanor.hkbu.chat.xmpp.GroupDetailPage;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.linphone.HKBUService;

public class KickMucTask extends AsyncTask<Void, Void, Void> {

    ArrayList<VCardContact> occupants;
    ChatRoom room;
    GroupDetailPage chatPage;
    boolean kicked;

    public KickMucTask(ArrayList<VCardContact> occupants, ChatRoom room, GroupDetailPage chatPage) {
        this.occupants = occupants;
        this.room = room;
        this.chatPage = chatPage;
    }


    /**
     * Returns null when there are no occupants. Otherwise it returns a JSON array string with one
     * local part per occupant, in list order.
     */
    public String buildOccupantJson() {
        String jidJson = null;
        if(ValueChecks.hasItems(occupants)) {
            JSONArray array = new JSONArray();

            for(int i = 0; i < occupants.size(); i++) {

                array.put(JidUtils.getLocalPart(occupants.get(i).vcard.getJabberId()));
            }

            jidJson = array.toString();



        }

        return jidJson;
    }

    @Override
    protected Void doInBackground(Void... params) {

        String apiInterface = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
        try {

            HttpClient httpClient = new ApiHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // These timeouts are in milliseconds, so 1000000 ms is about 16.7 minutes for each of
            // connect and read.
            HttpConnectionParams.setConnectionTimeout(httpParams, 1000000);
            HttpConnectionParams.setSoTimeout(httpParams, 1000000);
            HttpPost httppost = new HttpPost(apiInterface);

            ProgressRequestBody.ProgressListener pl = new ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(long num) {

                }
            };

            ProgressRequestBody entity = new ProgressRequestBody(pl);
            Charset utfCharset = Charset.forName("UTF-8");
            entity.addPart(new FormField("action", new CharsetStringBody("removeGroupChatJID", utfCharset )));
            entity.addPart(new FormField("username", new CharsetStringBody(HKBUService.getInstance().session.getUsername(), utfCharset)));
            entity.addPart(new FormField("password",  new CharsetStringBody(HKBUService.getInstance().session.getPassword(), utfCharset)));
            entity.addPart(new FormField("version",  new CharsetStringBody(HKBUService.getInstance().session.getVersion(), utfCharset)));
            // The server gets the occupant list as one JSON-encoded form value.
            entity.addPart(new FormField("jid",  new CharsetStringBody(buildOccupantJson(), utfCharset)));
            entity.addPart(new FormField("muc_room",  new CharsetStringBody(JidUtils.getLocalPart(room.roomId), utfCharset)));
            httppost.setEntity(entity);

            HttpResponse response = httpClient.execute(httppost);

            int responseCode = response.getStatusLine().getStatusCode();

            FileLog.error("KickMUCTask", "before posting, status is " + responseCode);
            // Any status other than 200 leaves kicked false, so the page is not refreshed.
            if (responseCode == HttpStatus.SC_OK)
            { // 200
                HttpEntity resEntity = response.getEntity();
                String responseText = EntityUtils.toString(resEntity);
                FileLog.error("KickMUCTask", "json is " + responseText);

                JSONTokener tokener = new JSONTokener(responseText.toString());
                JSONObject json = new JSONObject(tokener);
                // If the "success" key is missing, getBoolean throws, and the catch below leaves
                // kicked false.
                kicked = json.getBoolean("success");

                if(kicked) {
                    for(int i = 0; i < occupants.size(); i++) {
                        VCardContact contact = occupants.get(i);
                        // When the room or its chat is null, the messages and participant removal
                        // are skipped, but kicked stays true, so the page still refreshes.
                        if (room != null && room.chat != null) {
                            Message msg = new Message(room.roomId, Message.Type.groupchat);
                            // Other occupants' IncomingMessageListener turns this extension into a
                            // Kick system entry.
                            msg.addExtension(new KickPacketExtension(contact.vcard.getJabberId()));
                            room.chat.sendMessage(msg);

                            // find occupant and remove it from the room's participants
                            for(int j = 0; j < room.participants.size(); j++) {
                                VCardContact participant =   room.participants.get(j);

                                if (participant != null && participant.vcard.getJabberId().equals(contact.vcard.getJabberId())) {
                                    // Only the first participant with the same Jabber id is
                                    // removed, and the loop stops there.
                                    room.participants.remove(j);
                                    break;
                                }
                            }


                            //now notify the user he has been kicked
                            Message m = new Message(contact.vcard.getJabberId(), Message.Type.normal);
                            // The removed user gets a normal, non-groupchat message. Its extension
                            // carries the room jid.
                            m.addExtension(new KickedPacketExtension(room.roomId));

                            PresenceManager pm = PresenceManager.getInstance(chatPage);
                            pm.sendPacket(m);

                        }
                    }




                }
            }
        } catch (Throwable ex) {
            // If a send fails partway through the loop, kicked may already be true. Earlier
            // occupants stay processed, and the page still refreshes.
            FileLog.errorWithException("JoinMUCTask", "Thowable occured ", ex);

        }
        return null;
    }



    /** The kick itself, for callers that run it inside their own task (GroupMembersTask). */
    protected Void kickOccupants(Void... params) {
        // This runs the same work on the caller's thread. onPostExecute does not run on this path,
        // so a caller wanting the refresh must call onKickFinished.
        return doInBackground(params);
    }

    public void onPostExecute(Void result) {
        onKickFinished(result);
    }

    public void onKickFinished(Void result) {
        if(kicked) {
            chatPage.refreshOccupants();
        }
    }
}
