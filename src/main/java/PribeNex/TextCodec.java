package PribeNex;

import java.io.ByteArrayOutputStream;

/**
 * Turns the text form of the data a page carries inline (Base64, as in an image element's
 * value) back into its bytes.
 */
final class TextCodec {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Returns the bytes of Base64 text; null gives an empty array. Decoding stops at the first
     * '=', and characters outside the alphabet are skipped.
     */
    static byte[] encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (text == null) {
            return out.toByteArray();
        }
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                break;
            }
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                continue; // line breaks and spaces
            }
            // Each character adds 6 bits and a byte is written once 8 are held. For example "TQ"
            // gives 12 bits: one byte 0x4D, with 4 bits left over and dropped. Old high bits shift
            // out of the int, and the mask keeps only the current byte.
            bits = (bits << 6) | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
