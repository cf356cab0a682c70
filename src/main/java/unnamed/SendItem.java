package unnamed;

/**
 * One SMS of a purchase (PaySmsScreen.sendItems), sent as PayUtil.send(text, number).
 */
public final class SendItem {
    public int price;
    public String text;
    /**
     * Second argument of PayUtil.send: where the text goes.
     */
    public String number;
}
