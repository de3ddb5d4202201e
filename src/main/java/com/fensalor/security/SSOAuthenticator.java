/*
 * Client side of a single-sign-on exchange over the streams that Authenticator opens on the given
 * socket. It sends an SSO request with a user name and a server token, requires a REPLY marker,
 * and returns the object that follows.
 */
package com.fensalor.security;

import java.io.IOException;
import java.net.Socket;

public class SSOAuthenticator extends Authenticator {
    SSOAuthenticator(Socket socket) throws IOException {
        super(socket);
    }

    /**
     * Failures other than IOException while talking are wrapped in IOException. A returned
     * Throwable is rethrown as its own type if it is an IOException, AuthenticationException,
     * RuntimeException or Error; any other Throwable is wrapped in IOException.
     */
    Object authenticate(String user, Object serverToken) throws IOException, AuthenticationException {
        Object token = null;
        try {
            // SSO request
            out.writeByte(SSO_REQUEST);
	    writeUTF(user);
	    writeObject(serverToken);
            out.flush();
            // authentication succeeded reply
            if (in.readByte() != REPLY) {
                throw new IOException("protocol problem");
            }
            token = readObject();
        }
        catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("unexpected error: " + e); }
        if (token instanceof Throwable) {
            if (token instanceof IOException) throw (IOException)token;
            if (token instanceof AuthenticationException) throw (AuthenticationException)token;
            if (token instanceof RuntimeException) throw (RuntimeException)token;
            if (token instanceof Error) throw (Error)token;
            throw new IOException("unexpected error: " + token);
        }
        return token;
    }
}
