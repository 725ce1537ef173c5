// Stand-in for the outside services library: an API that a client can be built with.
package com.google.android.gms.common.api;

public final class Api {
}
