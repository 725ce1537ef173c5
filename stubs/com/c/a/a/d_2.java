// Stand-in for the network connection-class library: the connection quality.
package com.c.a.a;

public enum d_2 {
    UNKNOWN
}
