/*
 * One test runs a file through the FileEncrypt and FileDecrypt main methods in a JUnit temporary
 * folder; their output sits next to the input as .enc and .dec. The other test encrypts with the
 * provider's PBE cipher (SHA with 128-bit RC2). It then decrypts the result with SunJCE using the
 * same password, salt and iteration count, so both key and IV derivations must agree.
 */
package com.fensalor.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncryptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** FileEncrypt writes file.enc, FileDecrypt gives the file back, a wrong password does not. */
    @Test
    public void encryptThenDecrypt() throws Exception {
        File f = tmp.newFile("data.txt");
        byte[] plain = "Fensalor file encryption: PBE with SHA and 128-bit RC2\n".getBytes("UTF-8");
        Files.write(f.toPath(), plain);

        FileEncrypt.main(new String[] { f.getPath(), "s3cret" });
        File enc = new File(f.getPath() + ".enc");
        // The output is 8 salt bytes plus padded blocks. The 55-byte text fills 6 blocks and
        // padding adds a seventh, since a whole extra block is added when the length is a multiple
        // of 8, giving 8 + 56 = 64 bytes.
        byte[] encrypted = Files.readAllBytes(enc.toPath());
        // 8 bytes of salt, then the RC2-CBC blocks
        assertEquals(8 + (plain.length / 8 + 1) * 8, encrypted.length);

        FileDecrypt.main(new String[] { enc.getPath(), "s3cret" });
        File dec = new File(f.getPath() + ".dec");
        assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));

        // The .dec from the right password is removed, so what is compared below is not that
        // earlier output.
        dec.delete();
        try {
            FileDecrypt.main(new String[] { enc.getPath(), "wrong" });
        } catch (Exception e) {
            // a bad padding may surface here
        }
        // A wrong password must not give the original bytes back.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(dec.toPath())));
    }

    /** The PKCS #12 key and IV derivation agrees with the JDK's own PBEWithSHA1AndRC2_128. */
    @Test
    public void pkcs12DerivationMatchesSunJCE() throws Exception {
        // Registers the provider, so getInstance with Provider.NAME can find it.
        Provider.install();
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // Both ciphers get the same salt and 1000 iterations; only the key objects differ.
        PBEParameterSpec params = new PBEParameterSpec(salt, 1000);
        char[] pw = "passw0rd".toCharArray();

        Cipher ours = Cipher.getInstance("pbeWithSHAAnd128BitRC2-CBC", Provider.NAME);
        ours.init(Cipher.ENCRYPT_MODE, new PBESecretKey(pw), params);
        byte[] c = ours.doFinal("interoperable".getBytes("UTF-8"));

        // SunJCE derives its own key and IV from the same password, salt and count, so getting the
        // text back shows the two derivations give the same values.
        Cipher jdk = Cipher.getInstance("PBEWithSHA1AndRC2_128", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE,
                 SecretKeyFactory.getInstance("PBEWithSHA1AndRC2_128", "SunJCE").generateSecret(new PBEKeySpec(pw)),
                 params);
        assertEquals("interoperable", new String(jdk.doFinal(c), "UTF-8"));
    }
}
