/*
 * Installs the project's security provider and sets the server root to the default domain, then
 * loads keys and certificates two ways: from the domain's PKCS #12 key store, and from PEM files
 * into empty key stores through SSLCertificateSupporter. Each private key is matched to its
 * certificate by comparing RSA moduli and by a sign-and-verify round trip.
 */
package com.fensalor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fensalor.security.provider.Provider;
import com.fensalor.server.Config;

public class SSLCertificateSupporterTest {
    /**
     * Used both for the key stores and for the key entry named "server".
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @BeforeClass
    public static void setUp() {
        // assertPair expects the SHA1withRSA Signature to come from this provider, so it has to be
        // installed before any test.
        Provider.install();
        // Config.getFile resolves config/keystore.p12 against this root.
        Config.setServerRoot("domains/default");
    }

    /** The absolute path of a PEM file of the test resources beside this class. */
    private static String pem(String name) throws Exception {
        return new File(SSLCertificateSupporterTest.class.getResource(name).toURI()).getPath();
    }

    // The key signs (through the provider's SHA1withRSA) what the certificate's key verifies.
    private static void assertPair(PrivateKey key, Certificate cert) throws Exception {
        // Equal moduli tie the private key to the certificate's public key; the signature round
        // trip below then shows the pair works.
        assertEquals(((RSAPublicKey)cert.getPublicKey()).getModulus(), ((RSAPrivateKey)key).getModulus());
        Signature s = Signature.getInstance("SHA1withRSA");
        assertEquals(Provider.NAME, s.getProvider().getName());
        s.initSign(key);
        s.update(new byte[] { 1, 2, 3 });
        byte[] sig = s.sign();
        // initVerify resets the object, so the same three bytes are fed again before verify.
        s.initVerify(cert.getPublicKey());
        s.update(new byte[] { 1, 2, 3 });
        assertTrue(s.verify(sig));
    }

    /** The domain's PKCS #12 key store loads with the provider installed. */
    @Test
    public void pkcs12KeyStoreLoads() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(Config.getFile("config/keystore.p12"));
        ks.load(in, PASSWORD);
        in.close();
        PrivateKey key = (PrivateKey)ks.getKey("server", PASSWORD);
        assertNotNull(key);
        assertPair(key, ks.getCertificate("server"));
    }

    /** A PEM (PKCS #1) key and its PEM chain load into a key store, the CA also as trusted. */
    @Test
    public void pemKeyAndChainLoad() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty store, which has to happen before entries are set.
        ks.load(null, null);
        SSLCertificateSupporter.initKeystore(ks, PASSWORD, pem("server-key.pem"),
                                             pem("server-cert.pem") + ";" + pem("ca-cert.pem"));
        Certificate[] chain = ks.getCertificateChain("server");
        assertEquals(2, chain.length);
        assertEquals("CN=localhost, O=Fensalor", ((X509Certificate)chain[0]).getSubjectX500Principal().getName("RFC1779"));
        assertEquals(((X509Certificate)chain[1]).getSubjectX500Principal(), ((X509Certificate)chain[0]).getIssuerX500Principal());
        // The chain's CA is also kept as a certificate entry under CA1.
        assertTrue(ks.isCertificateEntry("CA1"));
        assertPair((PrivateKey)ks.getKey("server", PASSWORD), chain[0]);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        SSLCertificateSupporter.initTruststore(trust, pem("ca-cert.pem"));
        // verify throws, failing the test, unless the leaf was signed by the key of the CA that
        // initTruststore stored under CA0.
        chain[0].verify(trust.getCertificate("CA0").getPublicKey());
    }
}
