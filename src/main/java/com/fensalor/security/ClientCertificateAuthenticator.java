/*
 * Logs in with a certificate path. It sends CERT_REQUEST with the serialized path and expects
 * REPLY with no challenge step, and an error result is rethrown as in the password logins.
 */
package com.fensalor.security;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertPath;

final class ClientCertificateAuthenticator
    extends Authenticator
{
    ClientCertificateAuthenticator(Socket socket)
        throws IOException
    {
        super(socket);
    }

    Object authenticate(CertPath certPath)
        throws IOException, AuthenticationException
    {
        Object result;
        try {
            out.writeByte(CERT_REQUEST);
            // The serialized path must fit in the 8K block limit, or writeBytes throws.
            writeObject(certPath);
            out.flush();

            byte code = in.readByte();
            if (code != REPLY) {
                throw new IOException("protocol problem");
            }

            result = readObject();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("unexpected error: " + ex);
        }

        // A Throwable result is the server's error and is rethrown by kind.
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
