/*
 * Removes the current user from a group chat through the server's HTTP API, showing a spinner that
 * cannot be dismissed while it runs. On a 200 reply with success true, it leaves the XMPP room. It
 * then sends a LEAVE extension to the user's own bare jid and deletes the room from the service
 * and from the local database. The result is always broadcast locally with the room id and the
 * success flag, whether it succeeded or failed.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.welsanor.hkbu.chat.xmpp.GroupDetailPage;

import java.nio.charset.Charset;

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
import org.json.JSONObject;
import org.json.JSONTokener;
import org.linphone.HKBUService;

public class LeaveMucTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String roomId;
    private ProgressDialog progressDialog;
    private ChatRoom room;
    private GroupDetailPage chatPage;
    boolean success;
    public LeaveMucTask(Context context,  String roomId, GroupDetailPage chatPage) {
        this.context = context;
        this.roomId = roomId;
        this.chatPage = chatPage;
        // The room is read from the page here, so chatPage must not be null, even though
        // onPreExecute checks for null.
        this.room = chatPage.room;

    }

    @Override
    protected Void doInBackground(Void... params) {
        return leaveRoom(params);
    }

    @Override
    public void onPostExecute(Void result) {
        onLeaveFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(chatPage != null) {
            progressDialog = new ProgressDialog(chatPage);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    protected Void leaveRoom(Void... voids) {

        String apiInterface = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
        try {

            HttpClient httpClient = new ApiHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // These timeouts are in milliseconds: about 16.7 minutes each.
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
            entity.addPart(new FormField("action", new CharsetStringBody("removeGroupChatJID", utfCharset)));
            entity.addPart(new FormField("username", new CharsetStringBody(HKBUService.getInstance().session.getUsername(), utfCharset)));
            entity.addPart(new FormField("password", new CharsetStringBody(HKBUService.getInstance().session.getPassword(), utfCharset)));
            // The jid value is a one-element JSON array built by hand, for example SSO id u1 gives
            // ["u1"].
            entity.addPart(new FormField("jid", new CharsetStringBody("[\"" +HKBUService.getInstance().getSsoId() + "\"]", utfCharset)));
            entity.addPart(new FormField("muc_room", new CharsetStringBody(JidUtils.getLocalPart(roomId), utfCharset)));
            httppost.setEntity(entity);

            HttpResponse response = httpClient.execute(httppost);

            int responseCode = response.getStatusLine().getStatusCode();

            FileLog.error("LeaveMUCTask", "before posting, status is " + responseCode);
            // success starts false, so a status other than 200 or a false "success" value is
            // reported as a failure.
            if (responseCode == HttpStatus.SC_OK)
            { // 200
                HttpEntity resEntity = response.getEntity();
                String responseText = EntityUtils.toString(resEntity);
                FileLog.error("LeaveMUCTask", "json is " + responseText);

                JSONTokener tokener = new JSONTokener(responseText.toString());
                JSONObject json = new JSONObject(tokener);
                success = json.getBoolean("success");

                if(success) {
                    if (room != null && room.chat != null) {
                        // The XMPP room is left before the other sessions are notified and before
                        // local state is removed.
                        room.chat.leave();
                        // IncomingMessageListener closes an open group window whose jid matches
                        // the room named in a LEAVE extension. The empty msgId makes the extension
                        // omit its msgId element.
                        Message msg = new Message(HKBUService.getBareJid(), Message.Type.normal);
                        msg.addExtension(new MucPacketExtension(MucPacketExtension.Action.LEAVE, room.roomId, ""));
                        HKBUService.getXmppConnection().sendPacket(msg);
                        HKBUService.getInstance().removeRoom(room);
                        ChatDatabase.getInstance(HKBUService.getInstance()).deleteRoom(room);
                    }

                }

            }
        } catch (Throwable ex) {
            // An exception after some steps have run still reports failure, even if the room was
            // already left.
            success = false;
            FileLog.errorWithException("LeaveMUCTask", "Thowable occured ", ex);

        }
        return null;
    }

    public void onLeaveFinished(Void result) {

        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // The broadcast is sent on both success and failure. Listeners should read the success
        // extra.
        Intent intent = new Intent("com.welsanor.hkbu.broadcast.did.leave.room");
        intent.putExtra("com.welsanor.hkbu.broadcast.key.room.id", roomId);
        intent.putExtra("com.welsanor.hkbu.broadcast.key.success", success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


    }
}
