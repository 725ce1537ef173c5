// Stand-in for strongSwan's LocalCertificateStore: the KeyStore type "LocalCertificateStore", trusted certificates kept as X.509 DER files in the app's files dir.
package org.strongswan.android.security;

import org.strongswan.android.logic.StrongSwanApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public class LocalCertificateStore extends KeyStoreSpi {
    /** One file per entry, named by its alias, holding the certificate's DER encoding. */
    private final File mDir = new File(StrongSwanApplication.getContext().getFilesDir(), "certificates");

    /** The alias under which an equal certificate is stored, or null. */
    public String getCertificateAlias(Certificate cert) {
        for (String alias : aliases()) {
            if (cert != null && cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    private String[] aliases() {
        String[] names = mDir.list();
        return names == null ? new String[0] : names;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try (InputStream in = new FileInputStream(new File(mDir, alias))) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException | CertificateException e) {
            return null;
        }
    }

    /**
     * Here the file is named by the alias passed in, whereas strongSwan's own store ignores the
     * given alias and derives one from the certificate itself, so storing an equal certificate
     * again replaces its entry there instead of adding a second one under another alias.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        mDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(mDir, alias))) {
            out.write(cert.getEncoded());
        } catch (IOException | CertificateException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) {
        new File(mDir, alias).delete();
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(Arrays.asList(aliases()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return new File(mDir, alias).isFile();
    }

    @Override
    public int engineSize() {
        return aliases().length;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return getCertificateAlias(cert);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        File file = new File(mDir, alias);
        return file.isFile() ? new Date(file.lastModified()) : null;
    }

    // Only certificates are kept: there are no key entries.
    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("only certificates can be stored");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("only certificates can be stored");
    }

    // Entries are read from and written to the files as they are used, so loading and storing
    // have nothing left to do.
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }
}
