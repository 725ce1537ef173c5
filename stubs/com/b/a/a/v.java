// Stand-in for the analytics login event: method and success.
package com.b.a.a;

public class v {

    private String method;
    private boolean success;

    /** The sign-in method. */
    public v a(String method) {
        this.method = method;
        return this;
    }

    /** Whether the sign-in succeeded. */
    public v a(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "method=" + method + " success=" + success;
    }
}
