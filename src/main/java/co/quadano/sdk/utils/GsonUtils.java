package co.quadano.sdk.utils;

import com.google.gson.e_2;

public class GsonUtils {
    private static e_2 gson = null;
    /**
     * Created on the first call and shared afterwards. The null check has no synchronization.
     */
    public static e_2 getInstance() {
        if (gson == null)
            gson = new e_2();
        return gson;
    }
}
