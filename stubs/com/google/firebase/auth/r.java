// Stand-in for the outside sign-in service: a signed-in user.
package com.google.firebase.auth;

import com.google.android.gms.f.g;

public class r {

    private final String uid;
    private final String phoneNumber;
    private final String token;

    r(String uid, String phoneNumber, String token) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
        this.token = token;
    }

    /** getIdToken: the token given at sign-in. */
    public g<s> d(boolean forceRefresh) {
        return new g<>(true, new s(token));
    }

    /** getToken: the same token. */
    public g<s> c(boolean forceRefresh) {
        return d(forceRefresh);
    }

    /** getUid. */
    public String b() {
        return uid;
    }

    /** getPhoneNumber. */
    public String f() {
        return phoneNumber;
    }
}
