package unnamed;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shared state and helpers of the SMS payment screen (PaySmsScreen): its font, size, MIDlet and
 * soft-key labels, the bought-service flags kept in RMS, reading and decoding of the app
 * properties, and sending one SMS through the phone's messaging service (WMA).
 */
public final class PayUtil {
    public static Font font;
    public static int screenWidth;
    public static int screenHeight;
    public static MIDlet midlet;
    public static String leftLabel;
    public static String rightLabel;
    /** One byte per service: 1 once PaySmsScreen reports it paid. Kept in RMS by flush. */
    public static byte[] flags;
    /** What parse / apply read: the value as a token (numbers, lists) ... */
    public static String parsed;
    /** ... and as text (names, phone numbers to show). */
    public static String parsedText;

    private static final String FLAG_STORE = "_paysmsflags";
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** An app property: the JAD's, else the /asjad resource's (Midlet.readProperty). */
    public static String getParam(String key) {
        return Midlet.readProperty(key);
    }

    /** Reads a plain property value: parsedText is the value, parsed the value trimmed. */
    public static void parse(String value) {
        // parsedText keeps the untrimmed value.
        parsedText = value;
        parsed = value.trim();
    }

    /** Reads a Base64 value: parsed holds its bytes one char each, parsedText its UTF-8 text. */
    public static void apply(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            // Characters outside the alphabet, such as '=' padding or line breaks, are skipped.
            int digit = BASE64.indexOf(value.charAt(i));
            if (digit < 0) {
                continue;
            }
            // Only the low 16 bits are kept. At most 13 are pending at once, so no data is lost.
            bits = (bits << 6 | digit) & 0xFFFF;
            count += 6;
            if (count >= 8) {
                count -= 8;
                // After two digits, 12 bits are held: one byte comes from the top 8 and 4 bits
                // wait for the next digit.
                out.write(bits >> count & 0xFF);
            }
        }
        byte[] data = out.toByteArray();
        StringBuffer raw = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes one char from 0 to 255, so parsed holds the bytes unchanged.
            raw.append((char) (data[i] & 0xFF));
        }
        parsed = raw.toString();
        try {
            parsedText = new String(data, "UTF-8");
        } catch (Exception e) {
            // Used when UTF-8 decoding throws.
            parsedText = parsed;
        }
    }

    /**
     * Splits text into groups ended by outer (a last group without it counts too), each group
     * into the String[] of its parts between inner characters (empty parts kept).
     */
    public static Object[] split(String text, char outer, char inner) {
        if (text == null) {
            return null;
        }
        Vector groups = new Vector();
        int start = 0;
        // Empty text gives an empty array, and a trailing outer adds no group. For example,
        // split("a,b;;c", ';', ',') gives {a, b}, {""}, {c}.
        while (start < text.length()) {
            int end = text.indexOf(outer, start);
            if (end == -1) {
                end = text.length();
            }
            Vector parts = new Vector();
            int from = start;
            // i runs up to end inclusive, so the last part is added even without a trailing inner.
            for (int i = start; i <= end; i++) {
                if (i == end || text.charAt(i) == inner) {
                    parts.addElement(text.substring(from, i));
                    from = i + 1;
                }
            }
            String[] group = new String[parts.size()];
            parts.copyInto(group);
            groups.addElement(group);
            start = end + 1;
        }
        Object[] result = new Object[groups.size()];
        groups.copyInto(result);
        return result;
    }

    /** save: writes flags to RMS; else reads the stored flags into flags. */
    public static void flush(boolean save) {
        GameUtil.syncRecord(FLAG_STORE, flags, save);
    }

    /**
     * Sends one SMS of text to number through the phone's messaging service. False when it
     * cannot be sent: no WMA, no SMS service (MicroEmulator has none), refused or failed.
     */
    public static boolean send(String text, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            // The connection is closed on every path, and errors while closing are ignored.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable e) {
            }
        }
    }
}
