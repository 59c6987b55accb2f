/*
 * Asks the server over HTTPS to remove one block-list rule, then updates local state and the UI.
 * The constructor chooses the UI to notify: a profile activity or a block-list fragment.
 * onPreExecute shows the activity's loading view. doInBackground posts the form and, when the JSON
 * success flag is true, removes the local rule and sends an XMPP update command. onPostExecute
 * hides the loading view and then shows an error toast or refreshes the UI; the success field is
 * the only result passed between these steps, since both callbacks return Void.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatProfileActivity;

import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.linphone.HKBUService;

public class RemoveBlocklistTask extends AsyncTask<Void, Void, Void> {

    /**
     * Defaults to false and is set only from a 200 response, so any network, status or parse
     * failure ends in the error toast.
     */
    boolean success;
    String fromJid;
    String toJid;
    BlockedContact request;
    ChatProfileActivity activity;
    BlockListFragment callback;

    @Override
    protected Void doInBackground(Void... params) {
        return sendRequest(params);
    }

    @Override
    public void onPostExecute(Void result) {
        handleResult(result);
    }

    public RemoveBlocklistTask(BlockedContact request, ChatProfileActivity activity) {
        // Both IDs pass through JidUtils.getLocalPart before posting; request.name becomes the
        // from field and request.jid the to field.
        this.fromJid = JidUtils.getLocalPart(request.name);
        this.toJid = JidUtils.getLocalPart(request.jid);
        this.request = request;
        this.activity = activity;
    }

    /**
     * Fragment variant: activity stays null, so no loading view is shown and handleResult
     * refreshes the fragment on success.
     */
    public RemoveBlocklistTask(BlockedContact request, BlockListFragment callback) {
        this.fromJid = JidUtils.getLocalPart(request.name);
        this.toJid = JidUtils.getLocalPart(request.jid);
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {

        if (this.activity != null && this.activity.loadingView != null)
            this.activity.loadingView.setVisibility(View.VISIBLE);

    }

    protected Void sendRequest(Void... params) {

        // The XMPP connection is captured before the request and may be null, in which case the
        // update command below is not sent.
        String url = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
        XMPPConnection connection = HKBUService.getXmppConnection();
        try {

            HttpClient httpClient = new ApiHttpClient();
            HttpParams httpParameters = httpClient.getParams();

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 1000000;
            // 1,000,000 ms is 1,000 seconds, about 16.7 minutes, used for both the connect and the
            // read timeout.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 1000000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpPost httpPost = new HttpPost(url);

            // The progress listener does nothing; the body serves only as a container for the form
            // fields.
            ProgressRequestBody entity = new ProgressRequestBody(new ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(long progress) {

                }
            });
            Charset chars = Charset.forName(HTTP.UTF_8);
            entity.addPart(new FormField("action", new CharsetStringBody("removeBlocklist", chars)));
            entity.addPart(new FormField("username", new CharsetStringBody(HKBUService.getInstance().session.getUsername(), chars)));
            entity.addPart(new FormField("password", new CharsetStringBody(HKBUService.getInstance().session.getPassword(), chars)));
            entity.addPart(new FormField("version", new CharsetStringBody(HKBUService.getInstance().session.getVersion(), chars)));
            entity.addPart(new FormField("from", new CharsetStringBody(fromJid, chars)));
            entity.addPart(new FormField("to", new CharsetStringBody(toJid, chars)));
            // The rule type's toString is lowercased and sent as the type field, so the type must
            // still be set here; it is cleared only after the server confirms.
            entity.addPart(new FormField("type", new CharsetStringBody(request.type.toString().toLowerCase(), chars)));
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            FileLog.error("CreateHotlineCaseTask", "before posting, status is " + status);
            if (status == HttpStatus.SC_OK) {

                String result = EntityUtils.toString(response.getEntity());
                FileLog.error("CreateHotlineCaseTask", "json is " + result);
                JSONTokener tokener = new JSONTokener(result.toString());
                JSONObject object = new JSONObject(tokener);
                // getBoolean throws when the key is missing or not a boolean; the catch below then
                // leaves success false.
                success = object.getBoolean("success");
                if (success) {
                    // The local rule is removed before request.type is cleared, so removeRule
                    // still sees the rule with its type; an UPDATE_BLOCKLIST command is then sent
                    // to the user's own bare JID.
                    HKBUService.getInstance().userData.removeRule(request);
                    request.type = null;
                    if (connection != null) {
                        Message message = new Message(HKBUService.getBareJid());
                        message.addExtension(new CommandExtension(CommandExtension.CommandType.UPDATE_BLOCKLIST, null));
                        connection.sendPacket(message);
                    }
                }
            }
        } catch (Throwable e) {

            // Every Throwable is logged and swallowed, so the task still reaches onPostExecute
            // with success false.
            FileLog.errorWithException("JoinMUCTask", "Thowable occured ", e);
        }
        return null;
    }

    public void handleResult(Void result) {
        if (this.activity != null && this.activity.loadingView != null)
            this.activity.loadingView.setVisibility(View.GONE);
        if (!success) {
            Toast.makeText(HKBUService.getInstance(), HKBUService.getStringResource(R.string.error_remove_block_list),
                    Toast.LENGTH_LONG).show();
        } else {
            // On success the activity is preferred; the fragment is refreshed only when there is
            // no activity or the activity is finishing.
            if ((this.activity != null) && !this.activity.isFinishing()) {
                this.activity.updateBlockButtons();
            } else if (callback != null) {
                callback.refreshList();
            }
        }
    }
}
