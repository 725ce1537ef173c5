// Stand-in for the outside page indicator library: the page indicator type.
package com.viewpagerindicator;

public interface f {
}
