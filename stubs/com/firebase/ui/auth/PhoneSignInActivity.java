// Stand-in for the outside sign-in screens library: the phone sign-in screen (a phone number field and a "Sign in" button).
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.r;

/**
 * "Sign in" signs the number in and finishes RESULT_OK with "extra_idp_response"; Back finishes
 * RESULT_CANCELED.
 */
public class PhoneSignInActivity extends Activity {

    static final String EXTRA_THEME = "theme";
    static final String EXTRA_LOGO = "logo";

    private EditText phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(logo);
            layout.addView(image);
        }
        phone = new EditText(this);
        phone.setHint("Phone number");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phone);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn() {
        String number = phone.getText().toString().trim();
        if (number.isEmpty()) {
            phone.setError("Enter your phone number");
            return;
        }
        // The number is signed in at once, with no code sent or checked, while the real phone
        // sign-in screen verifies the number by SMS first.
        r user = FirebaseAuth.getInstance().signIn(number);
        String token = user.d(false).c().a();
        setResult(RESULT_OK, new Intent().putExtra("extra_idp_response", new d_2("phone", number, token)));
        finish();
    }
}
