package PribeNex;

/**
 * RC4 stream cipher: the same call encrypts and decrypts.
 */
final class Cipher {

    /**
     * Builds the state from key afresh on every call, so each call starts the keystream over. An
     * empty key throws, as i % key.length divides by zero.
     */
    byte[] process(byte[] data, byte[] key) {
        int[] state = new int[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
        byte[] out = new byte[data.length];
        int a = 0;
        int b = 0;
        for (int k = 0; k < data.length; k++) {
            a = (a + 1) & 0xff;
            b = (b + state[a]) & 0xff;
            int t = state[a];
            state[a] = state[b];
            state[b] = t;
            // Each byte is XORed with the next keystream byte, so running the output through again
            // with the same key gives the input back.
            out[k] = (byte) (data[k] ^ state[(state[a] + state[b]) & 0xff]);
        }
        return out;
    }
}
