// Stand-in for the outside HTTP client library: builder of a form-encoded request body.
package com.d.a;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class p {

    private final StringBuilder form = new StringBuilder();

    /** Adds one name=value pair. */
    public p a(String name, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    /** The body, possibly empty, typed application/x-www-form-urlencoded. */
    public z a() {
        return z.create(u.a("application/x-www-form-urlencoded"), form.toString());
    }
}
