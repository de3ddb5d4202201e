/*
 * The provider is registered once for the class, and its algorithms are reached through JCE
 * getInstance calls. Most results are compared with SunJCE or SunRsaSign on the same keys and
 * inputs. Keys, IVs and messages all come from bytes(n, seed), so both sides see identical values.
 * Several tests use one Cipher or Signature for a second message after doFinal or sign, which
 * checks that the provider resets its state as the JDK does. Two tests call engine methods
 * directly, the second through reflection.
 */
package com.fensalor.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProviderTest {
    private static final String P = Provider.NAME;

    @BeforeClass
    public static void install() {
        // Runs before any test; the lookups without a provider name in algorithmsThroughJce expect
        // to get this provider.
        Provider.install();
    }

    /**
     * Gives a fixed pattern, b[i] = seed + 7i cut to a byte, so it wraps past 255. For example,
     * bytes(4, 9) is 9, 16, 23, 30, and bytes(2, 250) is 250 then 257, which is stored as 1.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte)(seed + i * 7);
        return b;
    }

    /**
     * Encrypts a fixed sentence with whichever provider the JCE picks for the transformation and
     * asserts that it is this one. It then re-initialises the same Cipher with the same key and
     * decrypts. ivLen 0 means init with the key alone; otherwise the IV is rebuilt from the same
     * seed, so both directions use equal IVs.
     */
    private static void roundTrip(String transformation, String alg, int keyLen, int ivLen) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        assertEquals(transformation, P, c.getProvider().getName());
        SecretKeySpec key = new SecretKeySpec(bytes(keyLen, 3), alg);
        byte[] plain = "The quick brown fox jumps over the lazy dog".getBytes("UTF-8");
        if (ivLen > 0)
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(bytes(ivLen, 9)));
        else
            c.init(Cipher.ENCRYPT_MODE, key);
        byte[] enc = c.doFinal(plain);
        // For padded modes the lengths already differ; for RC4 the output has the same length, so
        // this is the check that the bytes changed.
        assertFalse(transformation, java.util.Arrays.equals(plain, enc));
        if (ivLen > 0)
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes(ivLen, 9)));
        else
            c.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(transformation, plain, c.doFinal(enc));
    }

    /** The ciphers, RSA, DH and HMAC of the provider through the JCE. */
    @Test
    public void algorithmsThroughJce() throws Exception {
        // Key and IV sizes follow each algorithm: the IV is 8 bytes for RC5, IDEA and DESede and
        // 16 for RC6, and DESede takes a 24-byte key.
        roundTrip("RC4", "RC4", 16, 0);
        roundTrip("RC5/CBC/PKCS5Padding", "RC5", 16, 8);
        roundTrip("RC6/CBC/PKCS5Padding", "RC6", 16, 16);
        roundTrip("IDEA/CBC/PKCS5Padding", "IDEA", 16, 8);
        roundTrip("DESede/CBC/PKCS5Padding", "DESede", 24, 8);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        assertEquals(P, kpg.getProvider().getName());
        kpg.initialize(1024);
        KeyPair rsa = kpg.generateKeyPair();
        Signature s = Signature.getInstance("SHA1withRSA");
        assertEquals(P, s.getProvider().getName());
        s.initSign(rsa.getPrivate());
        s.update("signed text".getBytes("UTF-8"));
        byte[] sig = s.sign();
        s.initVerify(rsa.getPublic());
        s.update("signed text".getBytes("UTF-8"));
        assertTrue(s.verify(sig));
        // initVerify resets the Signature, so this verify hashes only "other text" and must reject
        // the signature.
        s.initVerify(rsa.getPublic());
        s.update("other text".getBytes("UTF-8"));
        assertFalse(s.verify(sig));
        // the JDK verifies it as well: the DigestInfo and the X.509 encoding are standard
        Signature jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        // The provider's public key is re-encoded as X.509 and decoded by SunRsaSign, so the JDK
        // verifies with a key object of its own.
        jdk.initVerify(KeyFactory.getInstance("RSA", "SunRsaSign")
                       .generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded())));
        jdk.update("signed text".getBytes("UTF-8"));
        assertTrue(jdk.verify(sig));

        KeyPairGenerator dhg = KeyPairGenerator.getInstance("DH");
        assertEquals(P, dhg.getProvider().getName());
        dhg.initialize(512);
        KeyPair a = dhg.generateKeyPair();
        DHParameterSpec params = ((javax.crypto.interfaces.DHPublicKey)a.getPublic()).getParams();
        // The second pair must use the first pair's p and g, or the two shared secrets would not
        // match.
        dhg.initialize(params);
        KeyPair b = dhg.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        assertEquals(P, ka.getProvider().getName());
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        byte[] s1 = ka.generateSecret();
        // The same KeyAgreement is re-initialised for the other side, so equal secrets also show
        // that init clears the first phase.
        ka.init(b.getPrivate());
        ka.doPhase(a.getPublic(), true);
        assertArrayEquals(s1, ka.generateSecret());

        // RFC 2202 test case 2
        Mac mac = Mac.getInstance("HmacSHA1");
        assertEquals(P, mac.getProvider().getName());
        mac.init(new SecretKeySpec("Jefe".getBytes("US-ASCII"), "HmacSHA1"));
        // %040x writes the unsigned value of the 20-byte MAC as 40 hex digits, keeping any leading
        // zero bytes.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                     String.format("%040x", new BigInteger(1, mac.doFinal("what do ya want for nothing?".getBytes("US-ASCII")))));
        mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec("Jefe".getBytes("US-ASCII"), "HmacMD5"));
        // The same key and data with MD5, whose 16-byte MAC gives 32 hex digits.
        assertEquals("750c783e6ab0b503eaa86e310a5db738",
                     String.format("%032x", new BigInteger(1, mac.doFinal("what do ya want for nothing?".getBytes("US-ASCII")))));
    }

    /** DESede gives the known answer of the JDK's own DESede (the DES rounds are right). */
    @Test
    public void desedeMatchesSunJCE() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(24, 11), "DESede");
        // Two whole 8-byte blocks, as NoPadding requires; in ECB each block is encrypted alone, so
        // both ciphers must match block by block.
        byte[] block = bytes(16, 5);
        Cipher ours = Cipher.getInstance("DESede/ECB/NoPadding", P);
        ours.init(Cipher.ENCRYPT_MODE, key);
        Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(jdk.doFinal(block), ours.doFinal(block));
    }

    /** DESede in CFB mode, a two-key DESede key and a cipher used for a second message give the JDK's results. */
    @Test
    public void desedeModesAndReuseMatchSunJCE() throws Exception {
        // Each mode encrypts 13 bytes and then 21 bytes with the same Cipher. After doFinal a JCE
        // cipher starts again from its init state with the same IV, so the second output matches
        // SunJCE only if the provider also goes back to that state.
        String[] transformations = { "DESede/CFB/PKCS5Padding", "DESede/CBC/PKCS5Padding" };
        SecretKeySpec key = new SecretKeySpec(bytes(24, 11), "DESede");
        IvParameterSpec iv = new IvParameterSpec(bytes(8, 9));
        for (int i = 0; i < transformations.length; i++) {
            Cipher ours = Cipher.getInstance(transformations[i], P);
            ours.init(Cipher.ENCRYPT_MODE, key, iv);
            Cipher jdk = Cipher.getInstance(transformations[i], "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, key, iv);
            assertArrayEquals(transformations[i], jdk.doFinal(bytes(13, 5)), ours.doFinal(bytes(13, 5)));
            assertArrayEquals(transformations[i], jdk.doFinal(bytes(21, 6)), ours.doFinal(bytes(21, 6)));
        }
        // a 16-byte key is K1 K2 K1
        byte[] k3 = new byte[24];
        // k3 is the 16 bytes followed by their first 8 again, which is K1 K2 K1.
        System.arraycopy(bytes(16, 21), 0, k3, 0, 16);
        System.arraycopy(bytes(16, 21), 0, k3, 16, 8);
        Cipher ours = Cipher.getInstance("DESede/ECB/NoPadding", P);
        // The provider's SecretKeyFactory is given the 16-byte key to expand, while SunJCE gets
        // the 24-byte form built by hand.
        ours.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede", P)
                  .generateSecret(new SecretKeySpec(bytes(16, 21), "DESede")));
        Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
        assertArrayEquals(jdk.doFinal(bytes(16, 4)), ours.doFinal(bytes(16, 4)));
    }

    /** RC4 and RSA ciphers and a NONEwithRSA signature used for a second message give the JDK's results. */
    @Test
    public void reusedCiphersMatchSunJCE() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(16, 3), "RC4");
        Cipher ours = Cipher.getInstance("RC4", P);
        ours.init(Cipher.ENCRYPT_MODE, key);
        // ARCFOUR is SunJCE's name for RC4.
        Cipher jdk = Cipher.getInstance("ARCFOUR", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(jdk.doFinal(bytes(30, 1)), ours.doFinal(bytes(30, 1)));
        // After doFinal both ciphers restart the keystream from the key, so the second message
        // matches only if the provider restarts too rather than carrying on.
        assertArrayEquals(jdk.doFinal(bytes(20, 2)), ours.doFinal(bytes(20, 2)));

        // The key pair comes from SunRsaSign, so the provider's "RSA" cipher has to undo the PKCS
        // #1 padding of SunJCE's ciphertext.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        // PKCS #1 encryption padding is random, so ciphertexts cannot be compared; what the
        // provider decrypts from them is compared instead.
        byte[] c1 = jdk.doFinal(bytes(20, 1));
        byte[] c2 = jdk.doFinal(bytes(30, 2));
        ours = Cipher.getInstance("RSA", P);
        ours.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertArrayEquals(bytes(20, 1), ours.doFinal(c1));
        assertArrayEquals(bytes(30, 2), ours.doFinal(c2));

        // Each pass signs 20 raw bytes with no digest. sign resets the Signature, so the second
        // pass signs only bytes(20, 1), and the provider must reset the same way for its signature
        // to match.
        Signature s = Signature.getInstance("NONEwithRSA", P);
        Signature js = Signature.getInstance("NONEwithRSA", "SunJCE");
        s.initSign(kp.getPrivate());
        js.initSign(kp.getPrivate());
        for (int i = 0; i < 2; i++) {
            s.update(bytes(20, i));
            js.update(bytes(20, i));
            assertArrayEquals(js.sign(), s.sign());
        }
    }

    /** RSA keys of the JDK decode into the provider's key classes (X.509 and PKCS #8 encodings). */
    @Test
    public void rsaKeyFactoryReadsJdkEncodings() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        // The JDK's X.509 and PKCS #8 encodings go into the provider's KeyFactory. The casts show
        // the results implement the standard interfaces, including the CRT form of the private
        // key.
        KeyFactory kf = KeyFactory.getInstance("RSA", P);
        java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey)
            kf.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        java.security.interfaces.RSAPrivateCrtKey priv = (java.security.interfaces.RSAPrivateCrtKey)
            kf.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        assertEquals(((java.security.interfaces.RSAPublicKey)kp.getPublic()).getModulus(), pub.getModulus());
        // Re-encoding the decoded public key must give back the JDK's bytes exactly.
        assertArrayEquals(kp.getPublic().getEncoded(), pub.getEncoded());
        assertEquals(((java.security.interfaces.RSAPrivateCrtKey)kp.getPrivate()).getPrivateExponent(),
                     priv.getPrivateExponent());
    }

    /** A password key gives its password back as a PBEKeySpec, one char for each two key bytes. */
    @Test
    public void pbeKeyFactoryGivesThePasswordBack() throws Exception {
        // Called directly on a new factory, not through SecretKeyFactory.getInstance. "s3cret" is
        // 6 chars, held as 12 key bytes and read back as 6 chars.
        javax.crypto.spec.PBEKeySpec spec = (javax.crypto.spec.PBEKeySpec) new PBESecretKeyFactory()
            .engineGetKeySpec(new PBESecretKey("s3cret".toCharArray()), javax.crypto.spec.PBEKeySpec.class);
        assertEquals("s3cret", new String(spec.getPassword()));
    }

    /** A cipher that only a platform provider has is found for the crypto wrappers and gives the JDK's result. */
    @Test
    public void cryptoHelperFindsAPlatformCipher() throws Exception {
        // getImpl is reached by reflection. It returns the SPI object in impl[0] and its provider
        // in impl[1]; for AES that provider must be SunJCE. impl[0] must be a
        // com.fensalor.security.crypto.CipherSpi for the invoke calls below to work.
        java.lang.reflect.Method getImpl = Class.forName("com.fensalor.security.crypto.Helper")
            .getDeclaredMethod("getImpl", String.class, String.class);
        getImpl.setAccessible(true);
        Object[] impl = (Object[]) getImpl.invoke(null, "AES", "Cipher");
        assertEquals("SunJCE", ((java.security.Provider) impl[1]).getName());
        Class<?> spi = com.fensalor.security.crypto.CipherSpi.class;
        java.lang.reflect.Method setMode = spi.getDeclaredMethod("engineSetMode", String.class);
        java.lang.reflect.Method setPadding = spi.getDeclaredMethod("engineSetPadding", String.class);
        java.lang.reflect.Method init = spi.getDeclaredMethod("engineInit", int.class, java.security.Key.class,
            java.security.spec.AlgorithmParameterSpec.class, java.security.SecureRandom.class);
        java.lang.reflect.Method doFinal = spi.getDeclaredMethod("engineDoFinal", byte[].class, int.class, int.class);
        setMode.setAccessible(true);
        setPadding.setAccessible(true);
        init.setAccessible(true);
        doFinal.setAccessible(true);
        SecretKeySpec key = new SecretKeySpec(bytes(16, 3), "AES");
        // Mode and padding are set before init, in the same order the JCE uses for an
        // "AES/CBC/PKCS5Padding" transformation; the null SecureRandom is passed as the last init
        // argument.
        setMode.invoke(impl[0], "CBC");
        setPadding.invoke(impl[0], "PKCS5Padding");
        init.invoke(impl[0], Cipher.ENCRYPT_MODE, key, new IvParameterSpec(bytes(16, 9)), null);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(bytes(16, 9)));
        // The 21 bytes pad to 32, two AES blocks, and the wrapper's output must equal SunJCE's.
        assertArrayEquals(jdk.doFinal(bytes(21, 5)), (byte[]) doFinal.invoke(impl[0], bytes(21, 5), 0, 21));
    }
}
