// Stand-in for the outside HTTP client library: media type of a request body.
package com.d.a;

public final class u {

    private final String value;

    private u(String value) {
        this.value = value;
    }

    /** Parses a media type such as "application/json; charset=utf-8". */
    public static u a(String value) {
        return new u(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
