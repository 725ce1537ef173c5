// Stand-in for the outside services library: the location requests whose settings are checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class o {

    final List<LocationRequest> requests;

    o(List<LocationRequest> requests) {
        this.requests = requests;
    }

    /** Builder. */
    public static class a_2 {

        private final List<LocationRequest> requests = new ArrayList<>();

        /** addLocationRequest. */
        public a_2 a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** setAlwaysShow: the settings screen is always offered here. */
        public a_2 a(boolean alwaysShow) {
            return this;
        }

        /** build. */
        public o a() {
            return new o(requests);
        }
    }
}
