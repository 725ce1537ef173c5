// Stand-in for the outside services library: the result of a location settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class q {

    private final Status status;

    q(Status status) {
        this.status = status;
    }

    /** getStatus. */
    public Status b() {
        return status;
    }
}
