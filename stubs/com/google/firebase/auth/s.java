// Stand-in for the outside sign-in service: a token result.
package com.google.firebase.auth;

public class s {

    private final String token;

    s(String token) {
        this.token = token;
    }

    /** getToken. */
    public String a() {
        return token;
    }
}
