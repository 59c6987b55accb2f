/*
 * Searches contacts on the server API for a StartGroupChat screen, one page of at most 10 results
 * per run. The three-argument constructor starts a new search by clearing chat.searchResults. The
 * page constructor keeps earlier results so the new page is added to them. The background step
 * posts a searchVCard form, then turns each JSON entry into a VCardContact whose vcard is parsed
 * from XML. onPostExecute merges and sorts the results on the UI thread, updates the loading view
 * and button, and asks the screen to refresh.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;

import com.welsanor.hkbu.chat.xmpp.StartGroupChat;
import com.welsanor.hkbu.chat.xmpp.StartOneToOneChat;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.linphone.HKBUService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContactSearchTask extends AsyncTask<Void, Void, Void> {

	XMPPConnection connection;
	StartGroupChat chat;
	String query;
	int page;
	boolean paged;
	/**
	 * Set from count_total in the response. It stays 0 when the request fails or success is false,
	 * and showSearchResults copies it to chat.maxPage either way.
	 */
	int totalPages;
	long contentLength;
	int statusCode;

	boolean failed;
	// This page's contacts, built off the UI thread and merged into the shown list in onPostExecute.
	ArrayList<VCardContact> pageResults = new ArrayList<VCardContact>();

	public ContactSearchTask(String query, XMPPConnection connection, StartGroupChat chat) {
		this.connection = connection;
		this.chat = chat;
		this.chat.searchResults = new ArrayList<VCardContact>();
		this.query = query;
		this.page = 1;
		this.paged = false;

	}

	public ContactSearchTask(String query, XMPPConnection connection, StartGroupChat chat, int page) {
		this.connection = connection;
		this.chat = chat;
		this.query = query;
		this.page = page;
		this.paged = true;
	}

	@Override
	public void onPreExecute() {
		if (chat != null) {
			chat.loadingView.setVisibility(View.VISIBLE);
			chat.startSearchButton.setEnabled(false);
		}
	}

	@Override
	public Void doInBackground(Void... params) {
		if (chat != null) {
			chat.searchInProgress = true;
		}

		if (connection != null) {
			String url = "https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php";
			failed = false;
			FileLog.error("ContactSearchTask", "The uploadserver is " + url);
			try {

				HttpClient httpClient = new ApiHttpClient();
				HttpParams my_httpParams = httpClient.getParams();
				// Both timeouts are 1,000,000 ms, about 16.7 minutes, for connecting and for
				// waiting on data.
				HttpConnectionParams.setConnectionTimeout(my_httpParams, 1000000);
				HttpConnectionParams.setSoTimeout(my_httpParams, 1000000);
				HttpPost httppost = new HttpPost(url);

				ProgressRequestBody requestBody = new ProgressRequestBody(new ProgressRequestBody.ProgressListener() {
					public void onProgress(long progress) {

					}
				});
				Charset charset = Charset.forName("UTF-8");

				requestBody.addPart(new FormField("action", new CharsetStringBody("searchVCard", charset)));
				requestBody.addPart(new FormField("username", new CharsetStringBody(HKBUService.getInstance().session.getUsername(),
						charset)));
				requestBody.addPart(new FormField("password", new CharsetStringBody(HKBUService.getInstance().session.getPassword(),
						charset)));
				requestBody.addPart(new FormField("version", new CharsetStringBody(HKBUService.getInstance().session.getVersion(),
						charset)));
				requestBody.addPart(new FormField("query", new CharsetStringBody(query, charset)));
				requestBody.addPart(new FormField("page", new CharsetStringBody("" + page, charset)));
				// The page size sent is 10, and totalPages below divides by the same 10.
				requestBody.addPart(new FormField("count", new CharsetStringBody("10", charset)));

				// A StartOneToOneChat sends me=1 and any other non-null chat sends me=0. With a
				// null chat no me field is sent.
				if (chat instanceof StartOneToOneChat) {
					requestBody.addPart(new FormField("me", new CharsetStringBody("1", charset)));
				} else if (chat instanceof StartGroupChat) {
					requestBody.addPart(new FormField("me", new CharsetStringBody("0", charset)));
				}

				httppost.setEntity(requestBody);
				contentLength = requestBody.getContentLength();

				HttpResponse response = httpClient.execute(httppost);
				statusCode = response.getStatusLine().getStatusCode();
				FileLog.error("ContactSearchTask", "before posting, status is " + statusCode);

				if (statusCode == 200) {

					String responseAsString = EntityUtils.toString(response.getEntity());
					JSONTokener tokener = new JSONTokener(responseAsString);
					JSONObject finalResult = new JSONObject(tokener);

					boolean success = finalResult.getBoolean("success");

					if (success) {
						// Rounds up to whole pages of 10; count_total 25 gives ceil(2.5) = 3.
						totalPages = (int) Math.ceil(finalResult.getInt("count_total") / 10.0);

						JSONArray users = finalResult.getJSONArray("list");

						int len = users.length();

						for (int i = 0; i < len; i++) {
							JSONObject contact = users.getJSONObject(i);

							VCardContact c = new VCardContact();
							c.displayName = contact.getString("username");
							c.createdAt = contact.getString("created_at");

							String vcard = contact.getString("vcard");
							c.setEmployeeType(contact.getString("employee_type"));
							c.setDeptUnitCode(contact.getString("dept_unit_code"));
							c.setStudyYear(contact.getString("sty_year"));
							c.setSsoId(contact.getString("ssoid"));
							c.setStudyProgramme(contact.getString("sty_pgm"));
							c.setFacultyOffice(contact.getString("faculty_office_resrch_cntr"));
							c.setPosition("");
							c.setTelephone(contact.getString("tel_no"));
							c.setFullName(contact.getString("full_name"));
							XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
							parser.setInput(new StringReader(vcard));
							VCardProvider vCardProvider = new VCardProvider();
							c.vcard = vCardProvider.parse(parser, 1);
							// When the parsed vcard has no Jabber ID, one is built from the
							// username and the connection's service name, as "username@service".
							if (ValueChecks.isEmpty(c.vcard.getJabberId())) {
								c.vcard.setJabberId(c.displayName + "@" + connection.getServiceName());
							}
							pageResults.add(c);

						}

					}
				}

			} catch (Throwable e) {
				FileLog.errorWithException("ContactSearchTask", "Throwable occured", e);
			}
		}

		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		showSearchResults(result);
	}

	public void showSearchResults(Void result) {
		FileLog.error("ContactSearchTask", "In onPostExecute");
		if (chat != null) {
			chat.searchInProgress = false;
			// Adds this page to what earlier pages left in the list and re-sorts the whole list. A
			// paged run therefore mixes its rows into the existing order rather than appending
			// them at the end.
			chat.searchResults.addAll(pageResults);
			Collections.sort(chat.searchResults, new VCardContact.ContactComparator());
			chat.startSearchButton.setEnabled(true);
			chat.maxPage = totalPages;
			chat.loadingView.setVisibility(View.GONE);
			if (chat.searchResults.size() == 0) {
				chat.searchResultsList.setVisibility(View.GONE);
			} else {
				chat.searchResultsList.setVisibility(View.VISIBLE);
			}
			// Passes true only for page 1, which tells the screen whether the search started
			// afresh.
			chat.refreshSearchResults(page == 1);
		}
	}

}
