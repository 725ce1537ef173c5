// Stand-in for strongSwan's StrongSwanApplication: registers the "LocalCertificateStore" KeyStore type and keeps the application context for it.
package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import java.security.Security;

public class StrongSwanApplication extends Application {
    private static Context mContext;

    static {
        // A provider of the same name left by an earlier class loader in this JVM would be used
        // instead of this one, so it is replaced.
        Security.removeProvider("LocalCertificateKeyStoreProvider");
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
