// Stand-in for the crash-reporting kit (plain; nothing is reported).
package com.b.a;

public class b_2 {
}
