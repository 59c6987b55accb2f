/*
 * Posts a setGroupChatOwner request naming a list of contacts for a group chat room, then on
 * success notifies the room and updates the local participant selection. The constructor stores
 * the contacts, the room and the page. doInBackground builds the form, with a JSON array of
 * contact IDs from buildContactsJson, and reads a success flag from a 200 JSON response.
 * onPostExecute asks the page to refresh its occupants only when that flag is true, and success is
 * the only result passed between the two steps.
 */
package unnamed;

import android.os.AsyncTask;

import com.welsanor.hkbu.chat.xmpp.GroupDetailPage;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.linphone.HKBUService;

public class SetGroupAdminTask extends AsyncTask<Void, Void, Void> {

    /**
     * Stays false unless a 200 response parses with success true; any exception leaves it false,
     * and then the page is not refreshed.
     */
    boolean success;
    ArrayList<VCardContact> contacts;
    ChatRoom room;
    GroupDetailPage page;

    @Override
    protected Void doInBackground(Void... params) {
        return sendRequest(params);
    }

    @Override
    public void onPostExecute(Void result) {
        handleResult(result);
    }

    public SetGroupAdminTask(ArrayList<VCardContact> contacts, ChatRoom room, GroupDetailPage page) {
        this.contacts = contacts;
        this.room = room;
        this.page = page;
    }

    /**
     * Builds a JSON array string with one entry per contact, each its Jabber ID passed through
     * JidUtils.getLocalPart, so two contacts give a two-element array; returns null when
     * ValueChecks.hasItems reports no contacts.
     */
    public String buildContactsJson() {

        String result = null;
        if (ValueChecks.hasItems(contacts)) {
            JSONArray contactsArray = new JSONArray();
            for (int i = 0; i < contacts.size(); i++) {
                contactsArray.put(JidUtils.getLocalPart(contacts.get(i).vcard.getJabberId()));
            }
            FileLog.error("SetAdminMUCTask", "contacts.toString() is " + contactsArray.toString());
            result = contactsArray.toString();
        }
        return result;
    }

    protected Void sendRequest(Void... params) {

        String url = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
        try {

            HttpClient httpClient = new ApiHttpClient();
            HttpParams httpParameters = httpClient.getParams();

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 1000000;
            // 1,000,000 ms is 1,000 seconds, used for both the connect and the read timeout.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 1000000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpPost httpPost = new HttpPost(url);

            ProgressRequestBody entity = new ProgressRequestBody(new ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(long progress) {

                }
            });
            Charset chars = Charset.forName(HTTP.UTF_8);
            entity.addPart(new FormField("action", new CharsetStringBody("setGroupChatOwner", chars)));
            entity.addPart(new FormField("username", new CharsetStringBody(HKBUService.getInstance().session.getUsername(), chars)));
            entity.addPart(new FormField("password", new CharsetStringBody(HKBUService.getInstance().session.getPassword(), chars)));
            entity.addPart(new FormField("version", new CharsetStringBody(HKBUService.getInstance().session.getVersion(), chars)));
            // The jid field carries the whole JSON array string rather than a single JID, and
            // muc_room carries the room ID passed through getLocalPart.
            entity.addPart(new FormField("jid", new CharsetStringBody(buildContactsJson(), chars)));
            entity.addPart(new FormField("muc_room", new CharsetStringBody(JidUtils.getLocalPart(room.roomId), chars)));
            FileLog.verbose("SetAdminMUCTask", "cr.roomId is " + room.roomId);
            FileLog.verbose("SetAdminMUCTask", "entity is " + entity.toString());
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            FileLog.error("SetAdminMUCTask", "before posting, status is " + status);
            if (status == HttpStatus.SC_OK) {

                String result = EntityUtils.toString(response.getEntity());
                FileLog.error("SetAdminMUCTask", "json is " + result);
                JSONTokener tokener = new JSONTokener(result.toString());
                JSONObject object = new JSONObject(tokener);
                // getBoolean throws when success is absent or not a boolean; the catch below then
                // leaves success false.
                success = object.getBoolean("success");

                if (success) {
                    if (room.chat != null) {
                        // A groupchat message carrying an UPDATE_GROUP command is sent to the room
                        // ID; without a MUC chat the notice is only logged.
                        Message systemMessage = new Message(room.roomId, Message.Type.groupchat);
                        systemMessage.addExtension(new CommandExtension(CommandExtension.CommandType.UPDATE_GROUP, null));
                        room.chat.sendMessage(systemMessage);
                    } else {
                        FileLog.error("SetAdminMUCTask", "ChatRoom does not have MUC");
                    }
                    // Selection is cleared for every participant, then set again only where a
                    // participant's Jabber ID equals a chosen contact's, so choosing one of three
                    // participants leaves exactly that one selected. When room.chat is null the
                    // matching is skipped and all stay unselected.
                    for (int i = 0; i < room.participants.size(); i++) room.participants.get(i).selected = false;
                    for (int i = 0; i < contacts.size(); i++) {
                        VCardContact cc = contacts.get(i);
                        if ((room != null) && (room.chat != null)) {
                            for (int j = 0; j < room.participants.size(); j++) {
                                VCardContact currentContact = room.participants.get(j);
                                if (currentContact.vcard.getJabberId().equals(cc.vcard.getJabberId())) {
                                    currentContact.selected = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {

            // Every Throwable is logged and swallowed, so onPostExecute still runs.
            FileLog.errorWithException("SetAdminMUCTask", "Thowable occured ", e);
        }
        return null;
    }

    public void handleResult(Void result) {
        // page is used without a null check, so the constructor must be given a page.
        if (this.success) {
            this.page.refreshOccupants();
        }
    }
}
