// Stand-in for the outside swipe layout library: its mode setting.
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode {
        Single, Multiple
    }
}
