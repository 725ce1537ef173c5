// Stand-in for the outside HTTP client library: response.
package com.d.a;

public final class aa {

    private final int code;
    private final String message;
    private final ResponseBody body;

    aa(int code, String message, ResponseBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /** Status code. */
    public int c() {
        return code;
    }

    /** True for a 2xx status. */
    public boolean d() {
        return code >= 200 && code < 300;
    }

    /** Status message. */
    public String e() {
        return message;
    }

    /** Body. */
    public ResponseBody h() {
        return body;
    }
}
