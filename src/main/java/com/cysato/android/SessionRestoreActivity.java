/*
 * Restores a saved session at launch: when the private "cysato" preferences hold both "userid" and
 * "app", it starts CysatoCore with them, passing the user id as the device id, plus any saved
 * name, email and phone.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SessionRestoreActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check if there is a saved state
        SharedPreferences sp = getSharedPreferences("cysato", MODE_PRIVATE);
        if(sp.contains("userid") && sp.contains("app")) {
            Intent i = new Intent(this, CysatoCore.class);
            i.putExtra("com.cysato.android.KEY_APPID", sp.getString("app", ""));
            i.putExtra("com.cysato.android.KEY_DEVICEID", sp.getString("userid", ""));
            if(sp.contains("name"))
                i.putExtra("com.cysato.android.KEY_NAME", sp.getString("name", ""));
            if(sp.contains("email"))
                i.putExtra("com.cysato.android.KEY_EMAIL", sp.getString("email", ""));
            if(sp.contains("phone"))
                i.putExtra("com.cysato.android.KEY_PHONE", sp.getString("phone", ""));
            startActivity(i);
        }
        // Finishes in every case, so this activity never stays on screen.
        finish();
    }
}
