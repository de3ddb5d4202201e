/*
 * Serves one authentication request on an accepted connection. service reads a request-type byte
 * and hands off to one of five handlers: password challenge-response, plain password, client
 * certificate, Kerberos or SSO. Each handler works out a user name, checks the credential, logs
 * the result and asks the master security controller for an access token tied to the client host.
 * The token, or the AuthenticationException that ended the check, is written back as a REPLY. A
 * static map shared by all instances keeps User records with failed attempts, so lockout counters
 * outlive a single connection until a successful challenge-response logon removes them.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.net.Muxer;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.realm.SecurityRealm;
import com.fensalor.server.VMOptions;
import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * Reads and writes through the in/out streams and read/write helpers inherited from Authenticator,
 * which is built on the accepted socket.
 */
final class ServerAuthenticator extends Authenticator {
	protected MasterSecurityControllerImpl msc;
	protected Logger log;
	/**
	 * Keyed by the user string exactly as the client sent it, so "bob" and "bob@corp" keep
	 * separate counters; entries are added after a wrong digest and removed after a successful
	 * one.
	 */
	private static ConcurrentHashMap<String, User> userCache = new ConcurrentHashMap<String, User>(30);

	ServerAuthenticator(MasterSecurityControllerImpl msc, Logger logger, Socket socket) throws IOException {
		super(socket);
		this.msc = msc;
		this.log = logger;
	}

	String getClientHost() {
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * Handles exactly one request. An IOException, including one for an unknown request byte,
	 * reaches the caller with no reply, while authentication failures are sent back as the reply
	 * object.
	 */
	void service() throws IOException {
		Object result = null;
		try {
			switch (in.readByte()) {
			case REQUEST:
				result = servicePasswordAuthenticate();
				break;
			case CERT_REQUEST:
				result = serviceCertificateAuthenticate();
				break;
			case KRB5_REQUEST:
				result = serviceKrb5Authenticate();
				break;
			case SSO_REQUEST:
				result = serviceSSOAuthenticate();
				break;
			case REQUEST2:
				result = servicePasswordAuthenticate2();
				break;
			default:
				throw new IOException("protocol problem");
			}
		} catch (AuthenticationException ex) {
			result = ex;
		}

		// A null result, from Kerberos when no principal is configured, sends no REPLY at all.
		if (result != null) {
			out.writeByte(REPLY);
			writeObject(result);
			out.flush();
		}
	}

	/**
	 * The user string must contain '@' and is split at the last one, so "a@b@corp" gives name
	 * "a@b" and realm "corp"; the token is issued for the whole string, not only the name part.
	 */
	private Object serviceSSOAuthenticate() throws IOException, AuthenticationException {
		String username = readUTF();
		Object caller;
		try {
			caller = readObject();
		} catch (ClassNotFoundException ex) {
			throw new IOException("unexpected error: " + ex);
		}
		String host = getClientHost();
		if (username.lastIndexOf("@") == -1)
			throw new IOException("protocol problem");
		String name = username.substring(0, username.lastIndexOf("@"));
		String realm = username.substring(username.lastIndexOf("@") + 1);
		PrincipalImpl principal = new PrincipalImpl(name, realm);
		// only the server itself, holding its own signed token, signs users on
		if (!(caller instanceof AccessToken) || !Security.SERVER.equals(((AccessToken) caller).getPrincipal())
				|| !((AccessToken) caller).verify(msc.getVerifyKey())) {
			log.notice(name + ": FAILED LOGON FROM " + host);
			throw new FailedAuthenticationException();
		}
		log.notice(name + ": LOGON FROM " + host);
		return msc.createAccessToken(username, principal, host);
	}
	/**
	 * Authenticates a user by a challenge-response exchange: the client has to
	 * answer a random challenge with a digest computed from the password kept
	 * in the credential store. Repeated failures may lock the account.
	 *
	 * @return the access token of the authenticated user.
	 * @throws AuthenticationException if the authentication failed.
	 */
	private Object servicePasswordAuthenticate() throws IOException, AuthenticationException {
		Password cred;
		String username = readUTF();
		String realmName = null;
		String name = null;
		String client = getClientHost();
		// Without '@' the realm is the current realm, falling back to the default realm when that
		// is null.
		if (username.lastIndexOf("@") == -1) {
			name = username;
			realmName = Security.getCurrentRealm();
			if (realmName == null)
				realmName = Security.getDefaultRealm();
		} else {
			name = username.substring(0, username.lastIndexOf("@"));
			realmName = username.substring(username.lastIndexOf("@") + 1);
		}
		PrincipalImpl principal = new PrincipalImpl(name, realmName);
		// An unknown user fails with the same log line as a wrong password.
		Object credObj = SecurityRealm.getRealm(realmName).findUser(name);
		if(credObj == null) {
			log.notice(name + ": FAILED LOGON FROM " + client);
			throw new FailedAuthenticationException();
		}
		// Only User records hold the password needed for the digest, so other realm providers are
		// refused.
		if(!(credObj instanceof User)) {
			log.notice("Not supported authentication provider.Realm[" + realmName + "]");
			throw new FailedAuthenticationException();
		} 
		
		// A cached record carries earlier failures and drives the lockout check; the password
		// itself is always taken from the realm's record, credObj.
		User credential = userCache.get(username);
		if(credential != null){
			if(isRejectedUser(credential)){
				log.notice(name + " has had " + VMOptions.lockoutThreshold() 
							+ " invalid login attempts, locking account for "+ VMOptions.lockoutDuration() +" minutes.");
				// setLocking also restarts the failure timer, so every attempt refused while
				// locked starts the lock period again.
				credential.setLocking(true);
				throw new FailedAuthenticationException();
			}
		}else
			credential = (User)credObj;

		if (credential.isDisabled()) {
			log.notice(name + ": LOGON DISABLED FROM " + client);
			throw new AccountDisabledException();
		}
		// random challenge, the first four bytes carry the current time in seconds
		byte[] server = new byte[32];
		msc.getSecureRandom().nextBytes(server);
		int time = (int) (System.currentTimeMillis() / 1000);
		// Big-endian split: a time of 0x01020304 gives bytes 01 02 03 04, and bytes 4 to 31 stay
		// random.
		server[0] = (byte) (time >> 24);
		server[1] = (byte) (time >> 16);
		server[2] = (byte) (time >> 8);
		server[3] = (byte) (time >> 0);

		out.writeByte(CHALLENGE);
		writeBytes(server);
		out.flush();

		// The client must echo the CHALLENGE byte before sending its digest.
		if (in.readByte() != CHALLENGE)
			throw new IOException("protocol problem");
		byte[] response = readBytes();

		cred = ((User)credObj).getPassword();
		// The expected digest covers the full user string as sent, the password bytes and the
		// challenge.
		if (!Arrays.equals(response, computeDigest(username, cred.getBytes(), server))) {
			log.notice(name + ": FAILED LOGON FROM " + client);
			// The record goes into the cache so the next attempt with the same user string sees
			// the higher count.
			credential.LoginFail();
			userCache.put(username, credential);
			throw new FailedAuthenticationException();
		} else if (cred.isExpired(Long.MAX_VALUE)) {
			log.notice(name + ": Credential expired");
			// An expired credential is only logged for the admin account, which still logs on; any
			// other user is refused.
			if (!username.equals(Security.ADMIN.getName()))
				throw new CredentialExpiredException();
		}
		// Success clears the lock and the counters and drops the cache entry.
		credential.setLocking(false);
		userCache.remove(username);
		log.notice(name + "[realm:" + realmName + "] : LOGON FROM " + client);
		return msc.createAccessToken(name, principal, client);
	}
	
/**
 * Unlike the challenge-response handler, it has no default-realm fallback and no lockout counting.
 * The CHALLENGE byte carries no data; the client answers with the password as a UTF string, and
 * the realm decides.
 */
private Object servicePasswordAuthenticate2() throws IOException, AuthenticationException {
		
		String username = readUTF();
		String realmName = null;
		String name = null;
		String client = getClientHost();
		if (username.lastIndexOf("@") == -1) {
			name = username;
			realmName = Security.getCurrentRealm();
		} else {
			name = username.substring(0, username.lastIndexOf("@"));
			realmName = username.substring(username.lastIndexOf("@") + 1);
		}
		PrincipalImpl principal = new PrincipalImpl(name, realmName);
		SecurityRealm realm = SecurityRealm.getRealm(realmName);
		
		String password;
		try{
			out.writeByte(CHALLENGE);
			out.flush();
			password = readUTF();
		
			if(realm.authenticate(name, new PasswordCredential(name, password.toCharArray())) == false){
				log.notice(name + ": FAILED LOGON FROM " + client);
				throw new FailedAuthenticationException();
			}
		}catch (IOException ex) {
			throw new IOException("protocol problem");
        }
		
		log.notice(name + "[realm:" + realmName + "] : LOGON FROM " + client);
		return msc.createAccessToken(name, principal, client);
	}

	/**
	 * Authenticates a user with the certificate path sent by the client. The
	 * path is validated with the server's trust manager; the user name is
	 * taken from the CN of the first certificate's subject.
	 *
	 * @return the access token of the authenticated user.
	 * @throws AuthenticationException if the certificate path is not trusted.
	 */
	private Object serviceCertificateAuthenticate() throws IOException, AuthenticationException {
		X509Certificate[] certs = null;

		String username = null;
		String client = getClientHost();
		
		try {
			CertPath certPath = (CertPath) readObject();
			List<?> list = certPath.getCertificates();
			certs = new X509Certificate[list.size()];
			list.toArray((Object[]) certs);

			String certDN = certs[0].getSubjectDN().getName();
			// For "CN=alice, O=Dev" the start is 0+3=3 and the comma is at 8, giving "alice". With
			// no CN, indexOf returns -1, so the start is 2 and the whole DN is used.
			int startIndex = certDN.indexOf("CN=")+3;
			int endIndex = certDN.indexOf(",", startIndex);
			if(endIndex < 0)
				endIndex = certDN.length();
			if(startIndex >= 3)
			   username = certDN.substring(startIndex, endIndex).trim();
			else 
			   username = certDN;
			
			X500Principal principal = new X500Principal(certDN);

			// validate the path
			if(!verifyCertPath(certs)){
				log.notice(username + ": FAILED LOGON FROM " + client);
				throw new FailedAuthenticationException();
			}
			
			log.notice(username + ": LOGON FROM " + client);
			return msc.createAccessToken(username, principal, client);

		} catch (ClassNotFoundException ex) {
			throw new IOException("unexpected error: " + ex);
		}
	}
	
	/**
	 * The auth type passed is the leaf certificate's key algorithm, such as "RSA". Only a
	 * CertificateException counts as rejection; other runtime exceptions propagate.
	 */
	private boolean verifyCertPath(X509Certificate[] certs){
		try{
			String pubKeyAlg = certs[0].getPublicKey().getAlgorithm();
			getTrustManager().checkClientTrusted(certs,pubKeyAlg);
		} catch (CertificateException e) {
			return false;
        }
		return true;
	}
	
	/**
	 * Takes the first X509TrustManager from the Muxer's factory. If there is none, the fallback
	 * rejects every chain, so certificate logon then always fails.
	 */
	private X509TrustManager getTrustManager(){
		
		//default trust manager
		TrustManager[] trustManagers = Muxer.getMuxer().getTrustManagerFactory().getTrustManagers();
		X509TrustManager trustManager = null;
		if (trustManagers != null) {
			for (int i = 0; i < trustManagers.length; i++) {
				if (trustManagers[i] instanceof X509TrustManager) {
					trustManager = (X509TrustManager) trustManagers[i];
					break;
				}
			}
		}
		if(trustManager == null)
			trustManager = new X509TrustManager(){
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					throw new CertificateException();
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					throw new CertificateException();
				}

				public X509Certificate[] getAcceptedIssuers() {
					return (new X509Certificate[0]);
				}
			};
		return trustManager;
	}

	/**
	 * The server first sends its principal, possibly null, and stops there when it is null. Each
	 * client token must be preceded by KRB5_TOKEN, and a reply token is sent only when
	 * acceptSecContext produces one.
	 */
	private Object serviceKrb5Authenticate() throws IOException, AuthenticationException {
		String mayBePrincipal = msc.getKrb5Principal();
		out.writeByte(KRB5_REQUEST);
		writeUTF(mayBePrincipal);
		out.flush();
		if(mayBePrincipal == null)
			return null;

		GSSContext gssContext = null;
		GSSCredential cred = msc.getKrb5Credential();

		String name = null;
		KerberosPrincipal principal = null;
        String host = getClientHost();
		try {
			gssContext = GSSManager.getInstance().createContext(cred);

			byte[] token = null;
			byte[] outToken = null;
			while (!gssContext.isEstablished()) {
				if(in.readByte() != KRB5_TOKEN)
					throw new IOException("protocol problem");
				token = readBytes();
				log.debug("Read input token of size " + token.length + " for processing by acceptSecContext");
				outToken = gssContext.acceptSecContext(token, 0, token.length);
				if (outToken == null)
					continue;
				log.debug("Send token of size " + outToken.length + " from acceptSecContext");
				out.writeByte(KRB5_TOKEN);
				writeBytes(outToken);
				out.flush();
			}

	        log.debug("Context established! Client is " + gssContext.getSrcName() + " Server is " + gssContext.getTargName());
			name = gssContext.getSrcName().toString();
			
			principal  = new KerberosPrincipal(name); 

		} catch (GSSException e) {
			throw new FailedAuthenticationException(e.getMessage());
		} finally {
			if (gssContext != null) {
				try {
					gssContext.dispose();
				} catch (GSSException e) {
				}
			}
		}

		log.notice(name + ": LOGON FROM " + host);
		return msc.createAccessToken(name, principal, host);
	}
	
	/**
	 * Returns false when lockout is disabled. With threshold 3, duration 15 and reset 30 minutes,
	 * a locked user is refused until 15 minutes after firstTimeOfLoginFail and is then unlocked.
	 * An unlocked user with 3 or more failures is refused if the first failure was under 30
	 * minutes ago; otherwise the counters reset.
	 */
	private boolean isRejectedUser(User user){
		boolean isAuthedFailed = false;
		if(!VMOptions.isLockoutEnable())
			return isAuthedFailed;

		long firstTimeOfLoginFail = user.getFirstTimeOfLoginFail();
		long loginFailCount = user.getLoginFailCount();
		int threshold  = VMOptions.lockoutThreshold();
		int duration = VMOptions.lockoutDuration();
		int resetDuration = VMOptions.lockoutResetDuration();
		long currentTime = System.currentTimeMillis();
		boolean underResetDuration = currentTime - firstTimeOfLoginFail < resetDuration*60*1000;
		boolean overLockDuration = currentTime - firstTimeOfLoginFail > duration*60*1000;

		if(user.isLocking()){
			if(overLockDuration)
				user.setLocking(false);
			else
				isAuthedFailed = true;
		}else{
			if(loginFailCount >= threshold){
				if(underResetDuration) 
					isAuthedFailed = true;
				else
					user.resetDuaration();
			}
		}
		return isAuthedFailed;
	}
}
