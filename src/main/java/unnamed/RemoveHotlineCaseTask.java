/*
 * Closes a hotline case. It posts removeHotlineCase to the server API with the student's and
 * agent's SSO ids, which JidUtils.toSsoId derives from their JIDs. When the server reports
 * success, it sends the case extension in two chat messages and saves a history entry to
 * ChatDatabase. On the UI thread, onPostExecute shows an error toast on failure or reloads the
 * agent's cases on success.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welsanor.hkbu.R;

import java.nio.charset.Charset;
import java.sql.Date;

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
import org.linphone.LinphoneActivity;

public class RemoveHotlineCaseTask extends AsyncTask<Void, Void, Void> {

	XMPPConnection connection;
	String hotlineId;
	String studentJid, studentSsoid;
	String agentJid, agentSsoid;
	HotlineExtension caseExtension;
	
	/**
	 * Stays false unless the server returns status 200 with "success" true. A thrown error or any
	 * other status leads showResult to the error toast.
	 */
	boolean success;

	public RemoveHotlineCaseTask(String studentJid, String agentJid, XMPPConnection connection, String hotlineId, HotlineExtension caseExtension) {
		this.connection = connection;
		this.hotlineId = hotlineId;
		this.studentJid = studentJid;
		this.studentSsoid = JidUtils.toSsoId(studentJid);
		this.agentJid = agentJid;
		this.agentSsoid = JidUtils.toSsoId(agentJid);
		this.caseExtension = caseExtension;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		String url = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
		// This local variable shadows the connection field, so both messages go out on the
		// service's current connection, not the one passed to the constructor.
		XMPPConnection connection = HKBUService.getXmppConnection();

		try {

			HttpClient httpClient = new ApiHttpClient();
			HttpParams my_httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, 1000000);
			HttpConnectionParams.setSoTimeout(my_httpParams, 1000000);
			HttpPost httppost = new HttpPost(url);

			ProgressRequestBody requestBody = new ProgressRequestBody(new ProgressRequestBody.ProgressListener() {
				public void onProgress(long progress) {

				}
			});
			Charset charset = Charset.forName("UTF-8");

			requestBody.addPart(new FormField("action", new CharsetStringBody("removeHotlineCase", charset)));
			requestBody.addPart(new FormField("username", new CharsetStringBody(HKBUService.getInstance().session.getUsername(), charset)));
			requestBody.addPart(new FormField("password", new CharsetStringBody(HKBUService.getInstance().session.getPassword(), charset)));
			requestBody.addPart(new FormField("version", new CharsetStringBody(HKBUService.getInstance().session.getVersion(), charset)));
			requestBody.addPart(new FormField("student_ssoid", new CharsetStringBody(studentSsoid, charset)));
			requestBody.addPart(new FormField("hotline_id", new CharsetStringBody(hotlineId, charset)));
			requestBody.addPart(new FormField("agent_ssoid", new CharsetStringBody(agentSsoid, charset)));

			httppost.setEntity(requestBody);

			HttpResponse response = httpClient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			FileLog.error("RemoveHotlineCaseTask", "before posting, status is " + statusCode);

			if (statusCode == 200) {
				String responseAsString = EntityUtils.toString(response.getEntity());
				FileLog.error("RemoveHotlineCaseTask", "json is " + responseAsString);
				
				JSONTokener tokener = new JSONTokener(responseAsString.toString());
				JSONObject finalResult = new JSONObject(tokener);

				success = finalResult.getBoolean("success");

				if (success) {
					
					// The first message goes to HKBUService.getBareJid() and names the student. The second
					// goes to the student JID. Both carry the same case extension.
					Message hbMessage = new Message(HKBUService.getBareJid(), Message.Type.chat);		
					hbMessage.addExtension(new OutgoingExtension(studentJid));
					hbMessage.addExtension(caseExtension);
					connection.sendPacket(hbMessage);
					
					Message groupMessage = new Message(studentJid, Message.Type.chat);		
					groupMessage.addExtension(caseExtension);
					connection.sendPacket(groupMessage);
					
					String messageId = HKBUService.generateMessageId(); 
					// The stored entry is stamped with the device clock at the moment the case is
					// closed.
					Date timestamp = new Date(System.currentTimeMillis());
					// Stored with an empty body; the case extension in groupInfo holds the
					// content, the status line what the window shows.
					MessageItem historyMi = new MessageItem(messageId, false, studentJid, timestamp, "");

					historyMi.groupInfo = caseExtension;
					// The status entry shows HKBUService.getBareJid() as its sender and carries
					// the case extension's flag.
					historyMi.attachment = new HotlineStatusMessage(HKBUService.getBareJid(), caseExtension.flag);
					ChatDatabase.getInstance(HKBUService.getInstance()).saveMessage(historyMi);
				}

			}

		} catch (Throwable e) {
			FileLog.errorWithException("RemoveHotlineCaseTask", "Thowable occured ", e);
		}

		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		showResult(result);
	}

	/**
	 * Runs on the UI thread after doInBackground. The toast uses the service as its Context, so it
	 * does not depend on an open activity.
	 */
	public void showResult(Void result) {
		if (!success){
			Toast.makeText(HKBUService.getInstance(), HKBUService.getStringResource(R.string.error_close_hotline_case),
					Toast.LENGTH_LONG).show();
		}else{
			LinphoneActivity.getInstance().reloadAgentCases();
		}
	}

}
