// Stand-in for the outside HTTP client library: request body.
package com.d.a;

import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public abstract class z {

    /** The Content-Type header value, or null for none. */
    public abstract u contentType();

    /** Writes the body bytes to the sink. */
    public abstract void writeTo(e.d sink) throws IOException;

    /** A body of the given text, encoded as UTF-8. */
    public static z create(final u contentType, String content) {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return new z() {
            @Override
            public u contentType() {
                return contentType;
            }

            @Override
            public void writeTo(e.d sink) {
                sink.a(new ByteArrayInputStream(bytes));
            }
        };
    }
}
