// Stand-in for strongSwan's LocalCertificateKeyStoreProvider: the security provider of the KeyStore type "LocalCertificateStore".
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore type LocalCertificateStore: certificates kept in the app's files");
        put("KeyStore.LocalCertificateStore", LocalCertificateStore.class.getName());
    }
}
