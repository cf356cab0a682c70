/*
 * Wraps an input stream and inverts every bit of each byte it reads, so 0x0F becomes 0xF0. End of
 * stream (-1) passes through unchanged.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InvertingInputStream extends InputStream {
    private InputStream source;

    public InvertingInputStream(InputStream s) {
        source = s;
    }

    public final int read() throws IOException {
        int v = source.read();
        return v == - 1 ? -1 : (~v & 0xFF);
    }

    public final void close() throws IOException {
        source.close();
    }
}
