// Stand-in for the outside I/O library: factory of sinks.
package e;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class n {

    private n() {
    }

    /** A sink writing to the file, replacing its content. */
    public static OutputStream b(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    /** A buffered sink over the stream. */
    public static d_2 a(OutputStream sink) {
        return new d_2(new BufferedOutputStream(sink));
    }
}
