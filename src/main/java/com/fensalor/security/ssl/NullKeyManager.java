package com.fensalor.security.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * The key manager of a context given none: it holds no key, so a server socket of that context
 * can agree on no cipher suite and a client cannot answer a certificate request.
 */
class NullKeyManager implements X509KeyManager {
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return null;
    }

    public PrivateKey getPrivateKey(String alias) {
        return null;
    }
}
