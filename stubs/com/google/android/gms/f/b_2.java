// Stand-in for the outside services library's task completion listener.
package com.google.android.gms.f;

public interface b_2<T> {

    void onComplete(g<T> task);
}
