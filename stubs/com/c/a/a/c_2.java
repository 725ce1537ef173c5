// Stand-in for the network connection-class library: the connection-quality manager (plain; samples nothing).
package com.c.a.a;

public final class c_2 {

    private static final c_2 INSTANCE = new c_2();

    private c_2() {
    }

    public static c_2 a() {
        return INSTANCE;
    }
}
