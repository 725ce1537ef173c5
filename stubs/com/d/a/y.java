// Stand-in for the outside HTTP client library: request (URL, method, headers, body).
package com.d.a;

import java.util.ArrayList;
import java.util.List;

public final class y {

    final String url;
    final String method;
    final List<String[]> headers;
    final z body;

    private y(a_2 builder) {
        url = builder.url;
        method = builder.method;
        headers = builder.headers;
        body = builder.body;
    }

    /** Request builder. */
    public static class a_2 {

        private String url;
        private String method = "GET";
        private final List<String[]> headers = new ArrayList<>();
        private z body;

        public a_2 a(String url) {
            this.url = url;
            return this;
        }

        /** Adds a header; one with a null value is left out. */
        public a_2 b(String name, String value) {
            if (value != null) {
                headers.add(new String[]{name, value});
            }
            return this;
        }

        /** POST with the body. */
        public a_2 a(z body) {
            return method("POST", body);
        }

        /** DELETE, with the body if not null. */
        public a_2 b(z body) {
            return method("DELETE", body);
        }

        /** PUT with the body. */
        public a_2 c(z body) {
            return method("PUT", body);
        }

        private a_2 method(String method, z body) {
            this.method = method;
            this.body = body;
            return this;
        }

        public y d() {
            return new y(this);
        }
    }
}
