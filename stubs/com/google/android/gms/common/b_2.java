// Stand-in for the outside services library: the connection result under its second (obfuscated) name.
package com.google.android.gms.common;

public class b_2 extends ConnectionResult {
}
