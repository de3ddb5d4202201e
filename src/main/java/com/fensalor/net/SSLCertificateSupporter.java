/*
 * Builds the server's TLS key and trust material and the settings for checking client certificates
 * against revocation lists. initKeystore reads a semicolon-separated list of X.509 certificate
 * files and a base64 RSA private key, then stores the key with that certificate chain and the CA
 * certificates; initTruststore loads certificates the same way. getParameters returns PKIX builder
 * parameters whose revocation check is done by SSLCRLChecker. That checker loads CRL files when it
 * is built and re-reads changed files on Config's timer. A single certificate factory is created
 * on first use and shared by all of these calls.
 */
package com.fensalor.net;

import com.fensalor.server.Config;
import com.fensalor.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;

public class SSLCertificateSupporter {
	private static JDKX509CertificateFactory jdkX509CF = null;

	/**
	 * Synchronized so that two threads making the first call at once cannot each create a factory.
	 */
	private static synchronized JDKX509CertificateFactory getCertificateFactory() {
		if (jdkX509CF == null)
			jdkX509CF = new JDKX509CertificateFactory();

		return jdkX509CF;
	}

	public static void initKeystore(KeyStore keystore, char[] keystorePWD,
			String keyFileArg, String cacertFileArg) throws Exception {
		if (keystore == null || keystorePWD == null || keyFileArg == null
				|| cacertFileArg == null)
			throw new IllegalArgumentException(
					"All parameters are not allowed to be null");

		JDKX509CertificateFactory factory = getCertificateFactory();
		List certList = new ArrayList();
		// Blank entries are skipped, but i still counts them, so aliases follow each entry's
		// position in the string; for example "srv.pem;;ca.pem" stores ca.pem as CA2.
		String[] cacertFiles = cacertFileArg.split(";");
		InputStream in = null;
		Certificate cert;

		for (int i = 0; i < cacertFiles.length; i++) {
			String cacertFile = cacertFiles[i].trim();
			if (cacertFile.length() == 0)
				continue;

			in = new FileInputStream(Config.getFile(cacertFile));
			try {
				cert = factory.engineGenerateCertificate(in);
			} finally {
				in.close();
			}

			// Every certificate, CAs included, goes into the chain in file order, so the server's
			// own certificate must come first in the list.
			certList.add(cert);
			// the first certificate is the server's own, the rest are CAs
			if (i != 0)
				keystore.setCertificateEntry("CA" + i, cert);
		}

		// This array becomes the chain for the private key; it is empty if every entry was blank.
		Certificate[] serverCerts = (Certificate[]) certList
				.toArray(new Certificate[0]);

		in = new FileInputStream(Config.getFile(keyFileArg));
		byte[] buf;
		try {
			buf = readKey(in);
		} finally {
			in.close();
		}

		// Once the marker lines are removed, the base64 text decodes to a DER PKCS#1 RSAPrivateKey
		// sequence, which RSAPrivateKeyStructure parses into its fields.
		buf = Base64.decodeBase64(buf);
		ASN1Sequence seq = (ASN1Sequence) ASN1Sequence.fromByteArray(buf);
		RSAPrivateKeyStructure key = new RSAPrivateKeyStructure(seq);
		// All eight CRT fields are passed so that KeyFactory builds a full RSA CRT private key,
		// not just modulus and exponent.
		RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(
				key.getModulus(), key.getPublicExponent(),
				key.getPrivateExponent(), key.getPrime1(), key.getPrime2(),
				key.getExponent1(), key.getExponent2(), key.getCoefficient());

		KeyFactory kf = KeyFactory.getInstance("RSA");

		// The key is stored under the alias "server" and protected by the keystore password.
		keystore.setKeyEntry("server", kf.generatePrivate(spec),
				keystorePWD, serverCerts);
	}

	/**
	 * Keeps only the base64 body: blank lines and the BEGIN line are dropped, reading stops at the
	 * END line, and the remaining lines are joined without line breaks.
	 */
	private static byte[] readKey(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = br.readLine()) != null) {
			if ((line.indexOf("BEGIN RSA PRIVATE KEY") != -1)
					|| line.trim().length() == 0)
				continue;

			if (line.indexOf("END RSA PRIVATE KEY") != -1)
				break;

			sb.append(line);
		}

		return sb.toString().getBytes();
	}

	public static void initTruststore(KeyStore truststore,
			String trustCertFileArg) throws Exception {
		if (truststore == null || trustCertFileArg == null)
			throw new IllegalArgumentException(
					"All parameters are not allowed to be null");

		JDKX509CertificateFactory factory = getCertificateFactory();
		String[] cacertFiles = trustCertFileArg.split(";");
		Certificate cert;
		InputStream in = null;
		for (int i = 0; i < cacertFiles.length; i++) {
			String cacertFile = cacertFiles[i].trim();
			if (cacertFile.length() == 0)
				continue;

			in = new FileInputStream(Config.getFile(cacertFile));
			try {
				cert = factory.engineGenerateCertificate(in);
			} finally {
				in.close();
			}

			// Unlike initKeystore, index 0 is stored too, so the first file becomes CA0.
			truststore.setCertificateEntry("CA" + i, cert);
		}
	}

	/**
	 * Only the type "PKIX" is supported, compared without case; any other type throws
	 * CRLException.
	 */
	public static CertPathParameters getParameters(String type, String crlFiles,
			KeyStore truststore, int crlCheckInterval) throws Exception {
		if ("PKIX".equalsIgnoreCase(type)) {
			// An X509CertSelector with no criteria set matches any target certificate.
			PKIXBuilderParameters param = new PKIXBuilderParameters(truststore,
					new X509CertSelector());
			// revocation is checked by SSLCRLChecker instead
			param.setRevocationEnabled(false);
			// Each call builds a new checker, which loads the CRL files and schedules its own
			// refresh task.
			param.addCertPathChecker(new SSLCRLChecker(crlFiles, crlCheckInterval));
			return param;
		}

		throw new CRLException("CRLs not supported for type: " + type);
	}

	/**
	 * Merges the CRLs of every listed file into one collection and returns null if no file yields
	 * any, for example when the list is empty.
	 */
	private static Collection<? extends CRL> getCRLs(String crlFiles)
			throws IOException, CRLException, CertificateException {
		String[] files = crlFiles.split(";");
		Collection crls = null;
		for (int i = 0; i < files.length; i++) {
			String crlFile = files[i].trim();

			if (crlFile.length() == 0)
				continue;

			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(
						Config.getFile(crlFile)));
				CertificateFactory factory = CertificateFactory
						.getInstance("X.509");
				Collection coll = factory.generateCRLs(in);
				if (coll != null) {
					if (crls == null)
						crls = new ArrayList();

					crls.addAll(coll);
				}
			} finally {
				// A failure while closing is ignored so that an exception from reading the file is
				// the one that propagates.
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						;
					}
				}
			}
		}
		return crls;
	}

	/**
	 * Rejects certificates listed in the configured CRL files, reloading
	 * a file periodically when its modification time changes.
	 */
	static class SSLCRLChecker extends PKIXCertPathChecker {
		/**
		 * The direction passed to init, returned by isForwardCheckingSupported.
		 */
		boolean forward;
		private String[] crlLists = null;
		/**
		 * File name mapped to the modification time recorded when that file was last loaded.
		 */
		private Map<String, Long> initTimeMap = new HashMap<String, Long>();
		/**
		 * File name mapped to that file's CRLs; a reload replaces a file's whole collection.
		 */
		private Map<String, Collection<? extends CRL>> crlsMap = new HashMap<String, Collection<? extends CRL>>();
		private boolean shouldCheck;

		public SSLCRLChecker(String crlFiles, int crlCheckInterval) {
			crlLists = crlFiles.split(";");
			// If the first load throws, no refresh task is scheduled and the constructor throws,
			// so no checker is built without its CRLs.
			try {
				getCRLs();

				Runnable checkTask = new Runnable() {
					public void run() {
						checkUpdate();
					}
				};

				// The first run has no delay, and later runs follow every crlCheckInterval
				// seconds.
				Config.getTimer().scheduleAtFixedRate(checkTask, 0L,
						crlCheckInterval, TimeUnit.SECONDS);

			} catch (Exception e) {
				throw new IllegalStateException("CRL files could not be loaded", e);
			}
		}

		@Override
		public void check(Certificate paramCertificate,
				Collection<String> paramCollection)
				throws CertPathValidatorException {
			// Fails validation when any loaded CRL lists the certificate; the collection of
			// unresolved extensions is not used.
			if (checkRevoked(paramCertificate)) {
				throw new CertPathValidatorException(".....user in crl....");
			}
		}

		@Override
		public Set<String> getSupportedExtensions() {
			// Null means the checker claims no certificate extensions.
			return null;
		}

		@Override
		public void init(boolean forward) throws CertPathValidatorException {
			this.forward = forward;
		}

		@Override
		public boolean isForwardCheckingSupported() {
			return forward;
		}

		private void getCRLs() throws IOException, CRLException,
				CertificateException {
			for (int i = 0; i < crlLists.length; i++) {
				String crlFile = crlLists[i].trim();
				if (crlFile.length() == 0)
					continue;
				// No time is recorded yet on the first load, so the guard in getCRL cannot match
				// and each file is read.
				getCRL(crlFile, 0L);
			}
		}

		/**
		 * Synchronized because the constructor and the timer thread both call it. The guard skips
		 * a reload when the given time equals the recorded one.
		 */
		private synchronized void getCRL(String crlFile,
				long lastModified) throws IOException, CRLException,
				CertificateException {
			if (initTimeMap.get(crlFile) != null
					&& lastModified == initTimeMap.get(crlFile))
				return;

			InputStream in = null;
			try {
				File crlF = Config.getFile(crlFile);
				in = new BufferedInputStream(new FileInputStream(crlF));
				CertificateFactory factory = CertificateFactory
						.getInstance("X.509");
				Collection coll = factory.generateCRLs(in);

				// The map entry and time are set only after parsing succeeds, so a failed parse
				// keeps the old CRLs and the next timer run tries again.
				crlsMap.put(crlFile, coll);

				initTimeMap.put(crlFile, crlF.lastModified());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						;
					}
				}
			}
		}

		/**
		 * Runs on the timer thread. Any change in modification time, earlier or later, starts a
		 * reload; a failure is printed and the remaining files are still checked.
		 */
		private void checkUpdate() {
			for (int i = 0; i < crlLists.length; i++) {
				String crlFile = crlLists[i].trim();
				if (crlFile.length() == 0)
					continue;
				File crlF = Config.getFile(crlFile);
				Long curTime = crlF.lastModified();
				Long lastTime = initTimeMap.get(crlFile);
				if (curTime.longValue() != lastTime.longValue()) {
					try {
						getCRL(crlFile, curTime.longValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Expired CRLs only cause a warning and are still used. The break leaves one file's list,
		 * and the result stays true once it is set.
		 */
		private boolean checkRevoked(Certificate cert) {
			boolean inCRLF = false;
			for (Map.Entry<String, Collection<? extends CRL>> m : crlsMap.entrySet()) {
				Collection<? extends CRL> crls = (Collection<? extends CRL>) m
						.getValue();

				for (CRL crl : crls) {
					// The cast holds because the X.509 factory produces X509CRL objects.
					Date nextUpdate = ((X509CRL) crl).getNextUpdate();

					Date curDate = new java.util.Date(System.currentTimeMillis());

					if (nextUpdate != null && nextUpdate.before(curDate)) {
						System.err
								.println("CRL file is expired,please update...");
					}
					if (crl.isRevoked(cert)) {
						inCRLF = true;
						break;
					}

				}
			}
			return inCRLF;
		}
	}

}
