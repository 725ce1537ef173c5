// Stand-in for the outside I/O library: buffered sink (second name the code uses for it).
package e;

import java.io.OutputStream;

public class d_2 extends d {

    d_2(OutputStream out) {
        super(out);
    }
}
