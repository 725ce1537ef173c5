// Stand-in for the network connection-class library: the bandwidth sampler (plain; samples nothing).
package com.c.a.a;

public final class e_2 {

    private static final e_2 INSTANCE = new e_2();

    private e_2() {
    }

    public static e_2 a() {
        return INSTANCE;
    }
}
