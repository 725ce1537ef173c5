// Stand-in for the analytics custom event: a name with attributes.
package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class n {

    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public n(String name) {
        this.name = name;
    }

    public n a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public n a(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
