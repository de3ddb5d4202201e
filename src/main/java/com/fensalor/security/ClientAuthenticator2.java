/*
 * Runs a variant of the password login that opens with REQUEST2. When the server answers
 * CHALLENGE, no challenge bytes are read. Instead the password is sent as a length-prefixed
 * string, and the reply is handled as in the digest login.
 */
package com.fensalor.security;

import com.fensalor.security.realm.PasswordCredential2;

import java.io.IOException;
import java.net.Socket;

final class ClientAuthenticator2
    extends Authenticator
{
    ClientAuthenticator2(Socket socket)
        throws IOException
    {
        super(socket);
    }

    Object authenticate(String userid, PasswordCredential2 credential)
        throws IOException, AuthenticationException
    {
        Object result;
        try {
            out.writeByte(REQUEST2);
            writeUTF(userid);
            out.flush();

            byte code = in.readByte();
            if (code == CHALLENGE) {
                // The password leaves as text rather than as a digest.
                writeUTF(String.valueOf(credential.getPassword()));
                out.flush();
                code = in.readByte();
            }

            // The only code accepted here is REPLY, whether it comes straight after the request or
            // after the password.
            if (code != REPLY) {
                throw new IOException("protocol problem");
            }

            result = readObject();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("unexpected error: " + ex);
        }

        // A Throwable result is the server's error. It is rethrown by kind, and any other checked
        // Throwable becomes an IOException.
        if (result instanceof Throwable) {
            if (result instanceof IOException) {
                throw (IOException)result;
            } else if (result instanceof AuthenticationException) {
                throw (AuthenticationException)result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException)result;
            } else if (result instanceof Error) {
                throw (Error)result;
            } else {
                throw new IOException("unexpected error: " + result);
            }
        }

        return result;
    }
}
