// Stand-in for the outside I/O library: buffered sink over an OutputStream.
package e;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class d implements Closeable {

    private final OutputStream out;

    d(OutputStream out) {
        this.out = out;
    }

    /**
     * Copies everything from the source to this sink. An IOException reaches the caller unchanged
     * though it is not declared.
     */
    public long a(InputStream source) {
        try {
            return source.transferTo(out);
        } catch (IOException ex) {
            throw d.<RuntimeException>sneaky(ex);
        }
    }

    /** Flushes and closes the underlying stream; an IOException is passed on as in a(). */
    @Override
    public void close() {
        try {
            out.close();
        } catch (IOException ex) {
            throw d.<RuntimeException>sneaky(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
