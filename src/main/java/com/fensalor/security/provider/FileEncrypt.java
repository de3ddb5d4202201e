package com.fensalor.security.provider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class FileEncrypt {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: java FileEncrypt < file> <password>");
			System.exit(1);
		}

		String filePath = args[0];
		String password = args[1];

		FileInputStream fis = new FileInputStream(filePath);
		FileOutputStream fos = new FileOutputStream(filePath + ".enc");

		Provider.install();

		SecureRandom random = new SecureRandom();
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
		SecretKey key = factory.generateSecret(spec);

		byte[] salt = new byte[8];
		random.nextBytes(salt);

		PBEParameterSpec algParams = new PBEParameterSpec(salt, 3);
		// The salt goes out before the cipher stream wraps fos, so it stays unencrypted and
		// FileDecrypt can read it back.
		fos.write(salt);

		Cipher cipher = Cipher.getInstance("pbeWithSHAAnd128BitRC2-CBC");
		cipher.init(Cipher.ENCRYPT_MODE, key, algParams);

		CipherOutputStream cos = new CipherOutputStream(fos, cipher);

		byte[] buffer = new byte[1024];
		int len;
		while ((len = fis.read(buffer)) != -1)
			cos.write(buffer, 0, len);

		// close() flushes the padded final block; without it the output would be cut short.
		cos.close();
		fis.close();		
	}
}
