/*
 * Holds a fixed staging gateway base URL and an Android context field.
 */
package co.quadano.sdk.network;

import android.content.Context;

public class Api {
    private static final String baseUrl = "https://gateway.example/shareg_staging/v/1/api/";

    private Context context;

}
