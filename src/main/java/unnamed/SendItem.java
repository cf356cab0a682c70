package unnamed;

/**
 * One SMS of a purchase (PaySmsScreen.sendItems). PaySmsScreen sends it as
 * PayUtil.send(address, content): address carries the message text, content the number.
 */
public final class SendItem {
    public int price;
    public String address;
    public String content;
}
