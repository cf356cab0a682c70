/*
 * Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API (JSR 120),
 * which MicroEmulator lacks and no registry serves. Compile-time API only: a phone supplies the
 * real one, and the connection comes from Connector.open("sms://<number>"). MicroEmulator has no
 * "sms" service, so that open fails and no SMS is ever sent; only a test that registers its own
 * "sms" connection with MicroEmulator can receive one.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR 120 also declares BINARY_MESSAGE, MULTIPART_MESSAGE, a two-argument newMessage, receive,
 * setMessageListener and numberOfSegments; none are here.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
