/*
 * Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (JSR 120), which
 * MicroEmulator lacks and no registry serves. Compile-time API only: a phone supplies the real
 * one. Holds only what the game uses (PayUtil.send). Nothing here sends anything: on MicroEmulator
 * Connector.open("sms://...") finds no SMS service, so PayUtil.send answers false.
 */
package javax.wireless.messaging;

/**
 * JSR 120 Message also declares getAddress, setAddress and getTimestamp, absent here.
 */
public interface Message {
}
