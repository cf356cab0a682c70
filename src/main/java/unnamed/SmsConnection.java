package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * The connection the community client uses for an "sms" address instead of an HTTP one.
 * A text message is a phone service this program does not send: the connection takes the
 * request, sends nothing and answers 503 (Service Unavailable) with an empty body, so the
 * request ends as failed, like a message that was not sent.
 */
public class SmsConnection implements HttpConnection {

    /**
     * Only recorded, since no request is ever made.
     */
    private String method = HttpConnection.GET;

    /**
     * Kept only so that getRequestProperty returns what was set.
     */
    private Hashtable requestProperties = new Hashtable();

    /**
     * Collects what the caller writes. It is never sent, and close() empties it.
     */
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    public SmsConnection() {
    }

    public String getURL() {
        return "sms:";
    }

    public String getProtocol() {
        return "sms";
    }

    public String getHost() {
        return null;
    }

    public String getFile() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public int getPort() {
        return 0;
    }

    public String getRequestMethod() {
        return this.method;
    }

    public void setRequestMethod(String method) throws IOException {
        this.method = method;
    }

    public String getRequestProperty(String key) {
        return (String) this.requestProperties.get(key);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        // A null key or value is ignored, because Hashtable rejects null.
        if (key != null && value != null) {
            this.requestProperties.put(key, value);
        }
    }

    public int getResponseCode() throws IOException {
        // Always 503, so every request through this connection ends as failed.
        return HttpConnection.HTTP_UNAVAILABLE;
    }

    public String getResponseMessage() throws IOException {
        return "SMS not sent";
    }

    public long getExpiration() throws IOException {
        return 0;
    }

    public long getDate() throws IOException {
        return 0;
    }

    public long getLastModified() throws IOException {
        return 0;
    }

    public String getHeaderField(String name) throws IOException {
        return null;
    }

    public int getHeaderFieldInt(String name, int def) throws IOException {
        // There are no headers, so the caller's default comes back.
        return def;
    }

    public long getHeaderFieldDate(String name, long def) throws IOException {
        return def;
    }

    public String getHeaderField(int n) throws IOException {
        return null;
    }

    public String getHeaderFieldKey(int n) throws IOException {
        return null;
    }

    public String getType() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        return 0;
    }

    public InputStream openInputStream() throws IOException {
        // A new empty stream on every call, so a reader meets end of data at once.
        return new ByteArrayInputStream(new byte[0]);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        // The same buffer on every call; writes add to it until close().
        return this.body;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
        this.body.reset();
    }
}
