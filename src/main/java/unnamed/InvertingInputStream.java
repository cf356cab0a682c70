package unnamed;

import java.io.InputStream;

public final class InvertingInputStream extends InputStream {
    private InputStream source;

    public InvertingInputStream(InputStream s) {
        source = s;
    }

    public final int read() {
        try {
            int v = source.read();
            return v == - 1 ? -1 : (~v & 0xFF);
        } catch (Exception e) {
            return -1;
        }
    }
}
