package PribeNex;

/**
 * One HTTP request of the client and, once done, its answer: the data read,
 * or the error code and message.
 */
final class HttpRequest {

    String url;

    /** Bytes of the answer read so far. */
    long bytesRead = 0;

    int errorCode = 0;

    private byte[] body;

    private String method;

    private ResponseHandler handler;

    /**
     * The answer's bytes; on success Reply hands them to NetworkManager.received.
     */
    private byte[] data;

    private String debugInfo;

    private String errorMessage;

    /** A POST of body to url when body is given, else a GET; handler gets the end. */
    HttpRequest(String url, byte[] body, ResponseHandler handler) {
        this.url = url;
        this.body = body;
        this.handler = handler;
        // Any non-null body, even an empty array, makes a POST. setMethod can change the method
        // later, but the body stays.
        this.method = body == null ? "GET" : "POST";
    }

    byte[] getBody() {
        return this.body;
    }

    ResponseHandler getHandler() {
        return this.handler;
    }

    String getMethod() {
        return this.method;
    }

    void setMethod(String method) {
        this.method = method;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return this.data;
    }

    /** What went wrong, for the log. */
    void setDebugInfo(String info) {
        this.debugInfo = info;
    }

    String getDebugInfo() {
        return this.debugInfo;
    }

    /** What went wrong, for the user. */
    void setErrorMessage(String message) {
        this.errorMessage = message;
    }
}
