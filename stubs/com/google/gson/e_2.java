// Stand-in for the JSON mapper under its obfuscated name: hands on to the real library served on the class path.
package com.google.gson;

public class e_2 {

    private final Gson gson = new Gson();

    /** Reads the JSON text as the class; malformed or mismatched JSON throws u. */
    public <T> T a(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException ex) {
            throw new u(ex);
        }
    }

    /** The same as a(String, Class). */
    public <T> T fromJson(String json, Class<T> type) {
        return a(json, type);
    }
}
