/*
 * Builds the form fields for one action, sends them as a hand-built multipart body over
 * HttpURLConnection, and parses the reply as a JSONObject. execute makes the network call on its
 * calling thread and posts the outcome to the given Handler, so the listeners run on that
 * handler's thread. executeNow returns the reply or throws instead. The static post serves both
 * paths and can also carry one file part.
 */
package unnamed;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.linphone.HKBUService;

/**
 * One backend call: a multipart POST of the action, the session's credentials and the params to
 * https://host/im/api_HTTP.php, whose JSON reply goes to the success listener.
 */
public class UChatApiRequest {

    /**
     * Each constant's wire name comes from getActionName. For example, GetUserInfo is sent as
     * "getUserInfo", and logDiagnosis stays as it is.
     */
    public enum ApiAction {
        Initialize, GetUserInfo, GetGroupChatInfo,
        CreateBlocklist, RemoveBlocklist, ChangeUserExtra, Logout, DeviceRegistration,
        UpdateHotlineCase,
        CheckSipTelNo, CheckGroupAction,
        AddGroupChatJID, RemoveGroupChatJID, UpdateMUCRoomInfo,
        logDiagnosis, AcquireAccount, ReleaseAccount
    }

    private final ApiSession session;
    private final ApiAction action;
    /**
     * May be null. These fields are merged after the session fields.
     */
    private final Map<String, String> params;
    private final ApiCallbacks.ApiSuccessListener<JSONObject> successListener;
    private final ApiCallbacks.ApiErrorListener errorListener;

    public UChatApiRequest(ApiSession session, ApiAction action, Map<String, String> params,
                           ApiCallbacks.ApiSuccessListener<JSONObject> successListener,
                           ApiCallbacks.ApiErrorListener errorListener) {
        this.session = session;
        this.action = action;
        this.params = params;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }

    /** The wire name: the action's name with its first letter in lower case. */
    public String getActionName() {
        String name = action.name();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Blocks for the whole request, so it must not run on the main thread. Exactly one listener
     * callback is posted per call, and a null listener is skipped.
     */
    void execute(Handler handler) {
        try {
            final JSONObject reply = post();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (successListener != null) {
                        successListener.onResponse(reply);
                    }
                }
            });
        } catch (final Exception e) {
            FileLog.error("UChatApiRequest", getActionName() + " failed: " + e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        // String.valueOf turns a null exception message into the text "null".
                        errorListener.onError(new ApiError(String.valueOf(e.getMessage())));
                    }
                }
            });
        }
    }

    private JSONObject post() throws Exception {
        // LinkedHashMap keeps the body in insertion order: action, username, password, version,
        // then params. A param with one of these keys replaces that value but keeps the earlier
        // position.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", getActionName());
        fields.put("username", session.getUsername());
        fields.put("password", session.getPassword());
        fields.put("version", session.getVersion());
        if (params != null) {
            fields.putAll(params);
        }
        return post(fields, null, null, null, null);
    }

    /**
     * A multipart POST to the backend: the text fields, then one file part when fileField is not
     * null. Returns the JSON reply.
     */
    static JSONObject post(Map<String, String> fields, String fileField, String fileName, String mimeType, byte[] file)
            throws Exception {
        // The boundary is built from the current time. It is not checked against the field values
        // or the file bytes.
        String boundary = "----uchat" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // A null value is sent as an empty part, so the field name still appears.
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                    + (field.getValue() == null ? "" : field.getValue()) + "\r\n").getBytes("UTF-8"));
        }
        if (fileField != null) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                    + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
            // Raw bytes are written unencoded. file must be non-null whenever fileField is.
            body.write(file);
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter carries the extra trailing dashes that end the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

        URL url = new URL("https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are in milliseconds: 30 s to connect and 60 s for each read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            OutputStream out = connection.getOutputStream();
            // The whole body is already in memory, so it is written in one go.
            body.writeTo(out);
            out.close();
            // For an HTTP error status getInputStream throws, and the exception passes to the
            // caller unchanged.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // A reply that is not a JSON object, such as an array or an HTML page, fails here with
            // a JSONException.
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            // Runs on success and on every failure after the connection is opened.
            connection.disconnect();
        }
    }

    /** Sends the request on the calling thread (not the main thread) and returns the reply. */
    public JSONObject executeNow() throws Exception {
        return post();
    }
}
