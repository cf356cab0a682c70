/*
 * Stand-in for javax.wireless.messaging.TextMessage of the Wireless Messaging API (JSR 120), which
 * MicroEmulator lacks and no registry serves. Compile-time API only: a phone supplies the real
 * one. Holds only what the game uses (PayUtil.send).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    /**
     * JSR 120 also declares getPayloadText, absent here.
     */
    void setPayloadText(String data);
}
