// Stand-in for strongSwan's TrustedCertificateManager: the CA certificates of the "LocalCertificateStore" KeyStore, cached until reset.
package org.strongswan.android.logic;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;

public class TrustedCertificateManager {
    public enum TrustedCertificateSource {
        LOCAL
    }

    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

    private Hashtable<String, X509Certificate> mLocal;

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    /** Drops the cached certificates, so the next load reads the store again. */
    public synchronized TrustedCertificateManager reset() {
        mLocal = null;
        return this;
    }

    public synchronized TrustedCertificateManager load() {
        if (mLocal == null) {
            mLocal = new Hashtable<>();
            try {
                KeyStore store = KeyStore.getInstance("LocalCertificateStore");
                store.load(null, null);
                for (String alias : Collections.list(store.aliases())) {
                    mLocal.put(alias, (X509Certificate) store.getCertificate(alias));
                }
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /** A copy of the certificates from the given source, keyed by alias. */
    public Hashtable<String, X509Certificate> getCACertificates(TrustedCertificateSource source) {
        return new Hashtable<>(load().mLocal);
    }
}
