// Stand-in for the outside sign-in screens library: builds the intent that opens the phone sign-in screen.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Intent;

import java.util.List;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    /** getInstance. */
    public static a_2 a() {
        return INSTANCE;
    }

    /** createSignInIntentBuilder. */
    public c_2 c() {
        return new c_2();
    }

    /** A sign-in provider. */
    public static class b_2 {

        final String providerId;

        b_2(String providerId) {
            this.providerId = providerId;
        }

        /** Provider builder. */
        public static class a_3 {

            private final String providerId;

            public a_3(String providerId) {
                this.providerId = providerId;
            }

            /** build. */
            public b_2 a() {
                return new b_2(providerId);
            }
        }
    }

    /** Sign-in intent builder. */
    public static class c_2 {

        private int theme;
        private int logo;

        /** setAvailableProviders: the screen signs in by phone number, the only provider here. */
        public c_2 b(List<b_2> providers) {
            return this;
        }

        /** setTheme. */
        public c_2 a(int theme) {
            this.theme = theme;
            return this;
        }

        /** setLogo. */
        public c_2 b(int logo) {
            this.logo = logo;
            return this;
        }

        /** build. */
        public Intent a() {
            return new Intent(ActivityThread.currentApplication(), PhoneSignInActivity.class)
                    .putExtra(PhoneSignInActivity.EXTRA_THEME, theme)
                    .putExtra(PhoneSignInActivity.EXTRA_LOGO, logo);
        }
    }
}
