/*
 * Creates one shared Gson lazily on the first getInstance call and reuses it afterwards.
 */
package co.quadano.sdk.utils;

import com.google.gson.Gson;

public class GsonUtils {
    private static Gson gson = null;
    public static Gson getInstance() {
        if (gson == null)
            gson = new Gson();
        return gson;
    }
}
