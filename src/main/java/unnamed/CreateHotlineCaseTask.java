/*
 * Posts a createHotlineCase request in the background with the session credentials, the student's
 * bare JID and the hotline id. On a JSON success, it sends the given HotlineExtension in a chat
 * message to each member's Jabber id, then sends one more copy to the user's own bare JID. On the
 * UI thread, onHotlineCaseResult shows a toast only when success was not set.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welsanor.hkbu.R;

import java.nio.charset.Charset;
import java.util.ArrayList;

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

public class CreateHotlineCaseTask extends AsyncTask {
  XMPPConnection connection;
  String studentId;
  String encodedStudentId;
  ArrayList<VCardContact> members;
  String hotlineId;
  HotlineExtension extension;
  boolean success;

  public CreateHotlineCaseTask(ArrayList<VCardContact> members, String studentId,
                               XMPPConnection connection, String hotlineId, HotlineExtension extension) {
    this.members = members;
    this.connection = connection;
    this.hotlineId = hotlineId;
    this.studentId = studentId;
    // The bare JID form of studentId is what goes out as student_ssoid.
    encodedStudentId = JidUtils.getBareJid(studentId);
    this.extension = extension;
  }

  @Override
  protected Object doInBackground(Object[] arg0) {
    return createHotlineCase();
  }

  @Override
  public void onPostExecute(Object result) {
    // createHotlineCase always returns null, so the cast to Void cannot fail.
    onHotlineCaseResult((Void) result);
  }

  /**
   * Called with no arguments; the varargs are never read.
   */
  protected Void createHotlineCase(Void... arg0) {
    String uri = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
    HttpResponse response;
    HttpClient httpclient;

    // The packets go out through this connection fetched from HKBUService, not through the one
    // given to the constructor. If it is null, sendPacket throws into the catch below after
    // success may already be true.
    XMPPConnection connection = HKBUService.getXmppConnection();

    try {
      httpclient = new ApiHttpClient();

      HttpParams httpParams = httpclient.getParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, 1000000);
      HttpConnectionParams.setSoTimeout(httpParams, 1000000);

      HttpPost httppost = new HttpPost(uri);

      ProgressRequestBody entity = new ProgressRequestBody(new ProgressRequestBody.ProgressListener() {

        @Override
        public void onProgress(long progress) {
        }
      });
      Charset chars = Charset.forName("UTF-8");
      entity.addPart(new FormField("action", new CharsetStringBody("createHotlineCase", chars)));
      entity.addPart(new FormField("username",
              new CharsetStringBody(HKBUService.getInstance().session.getUsername(), chars)));
      entity.addPart(new FormField("password",
              new CharsetStringBody(HKBUService.getInstance().session.getPassword(), chars)));
      entity.addPart(new FormField("version",
              new CharsetStringBody(HKBUService.getInstance().session.getVersion(), chars)));
      entity.addPart(new FormField("student_ssoid",
              new CharsetStringBody(encodedStudentId, chars)));
      entity.addPart(new FormField("hotline_id",
              new CharsetStringBody(hotlineId, chars)));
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
        success = obj.getBoolean("success");

        if(success){
            // One chat message per member, sent in list order. The same extension instance is
            // attached to every message.
            for (int i=0;i<members.size(); i++) {
              VCardContact coperator = members.get(i);
              Message message = new Message(coperator.vcard.getJabberId(), Message.Type.chat);
              FileLog.error("CreateHotlineCaseTask", "addExtension is " + extension);
              message.addExtension(extension);
              connection.sendPacket(message);
            }
            // The copy sent to the user's own bare JID also carries an OutgoingExtension, which
            // the member messages do not.
            Message message = new Message(HKBUService.getBareJid(), Message.Type.chat);
            message.addExtension(extension);
            message.addExtension(new OutgoingExtension(""));
            connection.sendPacket(message);
        }
      }

      return null;
    } catch (Throwable t) {
      FileLog.errorWithException("JoinMUCTask", "Thowable occured ", t);
      return null;
    }
  }

  /**
   * Only failure is reported; a success passes silently.
   */
  public void onHotlineCaseResult(Void result) {
    if (!success) {
      // alert error if hotline case creation failed
      Toast.makeText(
              HKBUService.getInstance(),
              HKBUService.getStringResource(R.string.hotline_case_create_failed),
              Toast.LENGTH_LONG
      ).show();
    }
  }
}
