package PribeNex;

/**
 * Receives the end of an HTTP request: the data of an answer, or the failure.
 */
interface ResponseHandler {

    /**
     * Called when the request ended with an answer; onError is called instead when it failed.
     */
    void onSuccess(HttpRequest request);

    void onError(HttpRequest request);
}
