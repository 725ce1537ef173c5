// Stand-in for the outside services library: result callback.
package com.google.android.gms.common.api;

public interface r<R> {

    void onResult(R result);
}
