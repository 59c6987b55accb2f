/*
 * Implements the Apache client's execute path on top of HttpURLConnection. doExecute resolves the
 * request URI and copies the method, headers and any entity onto a fresh connection. It then reads
 * the whole reply into memory and wraps it in a Response whose entity is a byte array. Timeouts
 * come from the params object returned by getParams, so callers set them there before executing.
 * Each call opens and disconnects its own connection and nothing is pooled, which is why there is
 * no connection manager and close does nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The HttpClient the backend tasks post their forms with. It sends each request through the
 * platform's HttpURLConnection (HTTPS with the platform's trust), honouring the connection and
 * socket timeouts set on its params, and hands back the whole reply as the response entity.
 * The legacy DefaultHttpClient cannot open HTTPS where the platform's own
 * org.apache.http.conn.ssl classes shadow the library's.
 */
public class ApiHttpClient extends CloseableHttpClient {

    /**
     * Shared by getParams and doExecute. Only the two timeout keys are read, and an unset key
     * falls back to 0, which HttpURLConnection treats as no timeout.
     */
    private final HttpParams params = new BasicHttpParams();

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        // Requests built from a URI carry it directly; any other request only has its request-line
        // string, which is parsed here.
        URI uri = request instanceof HttpUriRequest ? ((HttpUriRequest) request).getURI()
                : URI.create(request.getRequestLine().getUri());
        if (!uri.isAbsolute() && target != null) {
            uri = URI.create(target.toURI() + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            connection.setConnectTimeout(params.getIntParameter("http.connection.timeout", 0));
            connection.setReadTimeout(params.getIntParameter("http.socket.timeout", 0));
            connection.setRequestMethod(request.getRequestLine().getMethod());
            // Headers are copied as they are. A repeated name keeps only the last value, because
            // setRequestProperty replaces rather than adds.
            for (Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            HttpEntity body = request instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (body != null) {
                connection.setDoOutput(true);
                // The entity's Content-Type is applied after the headers, so it overrides any
                // Content-Type header already on the request.
                if (body.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", body.getContentType().getValue());
                }
                // A known length streams with a fixed Content-Length. A negative (unknown) length
                // leaves the connection to buffer the whole body before sending.
                if (body.getContentLength() >= 0) {
                    connection.setFixedLengthStreamingMode(body.getContentLength());
                }
                // The body must be written and closed before getResponseCode, which waits for the
                // server's answer.
                OutputStream out = connection.getOutputStream();
                body.writeTo(out);
                out.close();
            }
            // Error statuses are not thrown: a 4xx or 5xx reply reaches the caller as a normal
            // response with its body.
            int status = connection.getResponseCode();
            // getInputStream throws for status 400 and above, so the error stream is used there
            // instead. It can be null when the server sent no body, which leaves the entity empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // Reads until end of stream, so the whole reply is held in memory.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
                in.close();
            }
            // The status line is always rebuilt as HTTP/1.1, with the server's status code and
            // reason.
            Response response = new Response(status, connection.getResponseMessage());
            ByteArrayEntity entity = new ByteArrayEntity(reply.toByteArray());
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
            return response;
        } finally {
            // Disconnects even when sending or reading fails. The body has already been copied out
            // by then, so the returned response does not depend on the connection.
            connection.disconnect();
        }
    }

    @Override
    public HttpParams getParams() {
        return params;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        // A caller that uses the legacy connection-manager API gets an exception here.
        throw new UnsupportedOperationException("ApiHttpClient keeps no connection manager");
    }

    /**
     * Nothing to release, since each doExecute already disconnects its own connection.
     */
    @Override
    public void close() {
    }

    /** A reply already read in full: closing it has nothing to release. */
    private static class Response extends BasicHttpResponse implements CloseableHttpResponse {

        Response(int status, String reason) {
            super(new BasicStatusLine(HttpVersion.HTTP_1_1, status, reason));
        }

        @Override
        public void close() {
        }
    }
}
