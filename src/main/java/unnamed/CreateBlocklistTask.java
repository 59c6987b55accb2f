/*
 * Sends a createBlocklist request to the server API in the background, along with the session
 * credentials, the bare JIDs of both parties and the block type in lower case. When the JSON reply
 * says success, the BlockedContact is added to the user's privacy rules and an UPDATE_BLOCKLIST
 * command message is sent to the user's own bare JID. The profile activity's loading view is shown
 * before the request and hidden afterwards. The success field carries the outcome from the
 * background thread to onBlocklistResult, which shows a toast on failure or refreshes the block
 * buttons on success.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatProfileActivity;

import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.linphone.HKBUService;

public class CreateBlocklistTask extends AsyncTask<Void, Void, Void> {
  BlockedContact request;
  ChatProfileActivity profileActivity;
  /**
   * Stays false unless the server answers 200 with "success": true, so a thrown error or any other
   * status ends in the error toast.
   */
  boolean success;
  String from;
  String to;

  /**
   * from is the bare JID of request.name and to is the bare JID of request.jid. Both are fixed
   * here, before the task runs.
   */
  public CreateBlocklistTask(BlockedContact request,ChatProfileActivity profileActivity) {
    from = JidUtils.getBareJid(request.name);
    to = JidUtils.getBareJid(request.jid);
    this.request=request;
    this.profileActivity = profileActivity;
  }

  @Override
  protected Void doInBackground(Void... arg0) {
    return createBlocklist(arg0);
  }

  @Override
  public void onPostExecute(Void result) {
    onBlocklistResult(result);
  }

  @Override
  public void onPreExecute() {
    if(profileActivity!=null && profileActivity.loadingView!=null){
      profileActivity.loadingView.setVisibility(View.VISIBLE);
    }
  }

  protected Void createBlocklist(Void... arg0) {
    String uri = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
    HttpResponse response;
    HttpClient httpclient;

    // The connection is fetched before the request. If it is null, a successful block is still
    // added to the local rules, but no command message goes out.
    XMPPConnection connection = HKBUService.getXmppConnection();

    try {
      httpclient = new ApiHttpClient();

      HttpParams httpParams = httpclient.getParams();
      // Both timeouts are 1000000 ms, about 16.7 minutes.
      HttpConnectionParams.setConnectionTimeout(httpParams, 1000000);
      HttpConnectionParams.setSoTimeout(httpParams, 1000000);

      HttpPost httppost = new HttpPost(uri);

      // The listener does nothing, so upload progress is never reported.
      ProgressRequestBody entity = new ProgressRequestBody(new ProgressRequestBody.ProgressListener() {

        @Override
        public void onProgress(long progress) {
        }
      });
      Charset chars = Charset.forName("UTF-8");
      entity.addPart(new FormField("action", new CharsetStringBody("createBlocklist", chars)));
      entity.addPart(new FormField("username",
              new CharsetStringBody(HKBUService.getInstance().session.getUsername(), chars)));
      entity.addPart(new FormField("password",
              new CharsetStringBody(HKBUService.getInstance().session.getPassword(), chars)));
      entity.addPart(new FormField("version",
              new CharsetStringBody(HKBUService.getInstance().session.getVersion(), chars)));
      entity.addPart(new FormField("from",
              new CharsetStringBody(from, chars)));

      entity.addPart(new FormField("to",
              new CharsetStringBody(to, chars)));

      entity.addPart(new FormField("type",
              new CharsetStringBody(request.type.toString().toLowerCase(), chars)));

      httppost.setEntity(entity);

      response = httpclient.execute(httppost);
      int status = response.getStatusLine().getStatusCode();
      FileLog.error("CreateHotlineCaseTask", "before posting, status is " + status);

      if (status == 200) {
        HttpEntity resEntity = response.getEntity();
        String json = EntityUtils.toString(resEntity);
        FileLog.error("CreateHotlineCaseTask", "json is " + json);

        JSONTokener tokener = new JSONTokener(json);
        JSONObject obj = new JSONObject(tokener);
        // getBoolean throws when the key is missing or not a boolean. The catch below then leaves
        // success false.
        success = obj.getBoolean("success");

        if(success) {
          HKBUService.getInstance().userData.privacyRules.add(request);
          if(connection!=null){
            // The command is addressed to the user's own bare JID and carries a CommandExtension
            // of type UPDATE_BLOCKLIST with a null second argument.
            Message message = new Message(HKBUService.getBareJid());
            message.addExtension(new CommandExtension(CommandExtension.CommandType.UPDATE_BLOCKLIST,null));
            connection.sendPacket(message);
          }
        }
      }

      return null;
    } catch (Throwable t) {
      FileLog.errorWithException("JoinMUCTask", "Thowable occured ", t);
      return null;
    }
  }

  /**
   * Runs on the UI thread. result is always null, so only the success field decides which branch
   * is taken.
   */
  public void onBlocklistResult(Void result) {
    if(profileActivity!=null && profileActivity.loadingView!=null){
      profileActivity.loadingView.setVisibility(View.GONE);
    }

    if (!success) {
      // alert error if block list creation failed
      Toast.makeText(
              HKBUService.getInstance(),
              HKBUService.getStringResource(R.string.error_create_block_list),
              Toast.LENGTH_LONG
      ).show();
    }else{
      // The buttons are refreshed only while the activity is still open and not finishing.
      if(profileActivity!=null && !profileActivity.isFinishing()) {
        profileActivity.updateBlockButtons();
      }
    }
  }
}
