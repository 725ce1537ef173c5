// Stand-in for the outside HTTP client library: response body, read in full (no obfuscated name is used for it).
package com.d.a;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ResponseBody {

    private final byte[] bytes;

    ResponseBody(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The body as UTF-8 text. */
    public String g() throws IOException {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The body as a stream of its bytes. */
    public InputStream c() {
        return new ByteArrayInputStream(bytes);
    }

    public void close() throws IOException {
    }
}
